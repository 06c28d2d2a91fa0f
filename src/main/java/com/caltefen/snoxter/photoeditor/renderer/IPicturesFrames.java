/*
 * Declares counting frames, showing a frame by index and deleting a frame.
 */
package com.caltefen.snoxter.photoeditor.renderer;

public interface IPicturesFrames 
{
	public int getFramesCount();
	public void showFrame(int frameIndex);
	public void deleteFrame();
}
