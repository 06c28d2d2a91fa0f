/*
 * One call both saves the picture and closes the editor.
 */
package com.caltefen.snoxter.photoeditor;

/**
 * Saves the edited picture and ends the editor.
 */
public interface IPictureManager {
	public void savePicture();
}
