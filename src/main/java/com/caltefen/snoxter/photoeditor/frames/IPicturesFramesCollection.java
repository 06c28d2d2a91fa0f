/*
 * Set of frame tools that can be looked up by tool ID or by list position, and rebuilt with
 * updateFrames.
 */
package com.caltefen.snoxter.photoeditor.frames;

import com.caltefen.snoxter.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFramesCollection extends IPicturesToolsCollection {

	public IPicturesFrame getFrameByID(int toolID);

	public IPicturesFrame getFrameByNum(int frameNum);

	public void updateFrames();
}
