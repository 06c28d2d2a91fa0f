/*
 * Declares undo and redo, plus checks for whether a next or previous operation exists.
 */
package com.caltefen.snoxter.photoeditor.renderer;

public interface IUndoRedoOperations
{
	public void undoOperation();
	public void redoOperation();
	public boolean isNexOperation();
	public boolean isPrevOperation();
}
