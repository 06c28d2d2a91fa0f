/*
 * Wraps a File as a node of a directory tree that is built on demand, together with a checked
 * flag. getChilds lists a directory once, keeps readable entries whose names do not start with
 * '.', and sorts them so directories come before files. The result is cached in childs, so later
 * changes on disk are not seen unless childs is set back to null. getChilds does not set parent
 * links; callers set them through setParent.
 */
package com.caltefen.snoxter.content.fileman;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FileItem {
	private File file;
	private FileItem parent;
	/**
	 * Cache of the children; null means the directory has not been listed yet.
	 */
	public List<FileItem> childs;
	private boolean checked = false;
	private final String DIR_FILE_TYPE = "dir";
	private final String FILE_FILE_TYPE = "file";

	public FileItem(File fl) {
		this.file = fl;	
	}
	public FileItem(File fl, boolean checked) {
		this.file = fl;
		this.checked = checked;
	}

	public String getType() {
		return file.isDirectory() ? DIR_FILE_TYPE : FILE_FILE_TYPE;
	}

	public List<FileItem> getChilds() {
		if (childs == null) {
			childs = new ArrayList<FileItem>();
			// listFiles runs only on first access, and later calls reuse the cached list.
			List<File> flsLs = Arrays.asList(this.getFile().listFiles());
			for (File ff : flsLs) {
				if (ff.canRead()) {
					if (ff.getName().charAt(0)!= '.')childs.add(new FileItem(ff));
				}
			}
			// "dir" sorts before "file" because 'd' < 'f'. Collections.sort is stable, so within
			// each type the order from listFiles is kept.
			Collections.sort(childs, new SortByFileType());
		}
		return childs;
	}

	public FileItem getParent() {
		return parent;
	}

	public void setParent(FileItem parent) {
		this.parent = parent;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public void toggleChecked() {
		this.checked = !checked;
	}


	class SortByFileType implements Comparator<FileItem> {
		@Override
		public int compare(FileItem first, FileItem second) {
			// getType calls isDirectory on each comparison, so every compare queries the
			// filesystem.
			return first.getType().compareTo(second.getType());
		}
	}
}
