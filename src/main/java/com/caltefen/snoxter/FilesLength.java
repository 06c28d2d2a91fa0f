/*
 * Holds a single mutable long size, set through the constructor.
 */
package com.caltefen.snoxter;

public class FilesLength
{
	public long size;
	
	public FilesLength(long length) 
	{
		size = length;
	}
}
