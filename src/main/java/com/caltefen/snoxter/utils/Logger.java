package com.caltefen.snoxter.utils;

import android.util.Log;

import com.caltefen.snoxter.Storage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Centralized class to hold logging suff, easy to enable/disable
 */
public class Logger {
	
	/**
	 * Adjust size to make stroke format equal for different classes
	 */
	private static final int MAX_CLASSNAME_LENGTH = 40;
	
	/**
	 * Every log overload does nothing until this is set to true; appendLog writes regardless.
	 */
	public static boolean DEBUG = false;
	
	public static final String GALLERY_ATTACHED = "============GALLERY ATTACHED";
	public static final String GALLERY_DETACHED = "============GALLERY DETACHED";
	public static final String GALLERY_CREATE = "============GALLERY CREATE";
	public static final String GALLERY_CREATE_ACTIVITY_CREATED = "============GALLERY ACTIVITY CREATED";
	public static final String GALLERY_START = "============GALLERY START";
	public static final String GALLERY_STOP = "============GALLERY STOP";
	public static final String GALLERY_PAUSE = "============GALLERY PAUSE";
	public static final String GALLERY_RESUME = "============GALLERY RESUME";
	public static final String GALLERY_CREATE_VIEW = "============GALLERY CREATE VIEW";
	public static final String GALLERY_DESTROY_VIEW = "============GALLERY DESTROY VIEW";
	public static final String GALLERY_SAVE_STATE = "============GALLERY SAVE STATE";
	public static final String GALLERY_RESTORE_CACHED_STATE = "GALLERY RESTORE CACHED STATE ";
	public static final String GALLERY_RESTORE_CACHED_STATE_SHARED_PREF = "GALLERY RESTORE CACHED STATE (SHARED PREF) ";
	public static final String GALLERY_SERVICE_CONNECTED = "Gallery service connected";
	
	/**
	 * Opens the file in append mode on every call and writes one line; I/O errors are printed and
	 * swallowed.
	 */
	public static void appendLog(String text)
	{
	   File logFile = Storage.LOG;
	   if (!logFile.exists())
	   {
	      try
	      {
	         // A failed create is only printed; the FileWriter below tries to create the file
	         // again.
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	      //BufferedWriter for performance, true to set append to file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      buf.close();
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	}
	
	/**
	 * Produces log stroke of type [Object.getClass.getSimpleName id | stroke message]
	 * @param o object 
	 * @param messageSegs various textual messages to be appended as one string with id tags
	 */
	public static void log (Object o, String ... messageSegs) {
		// Each segment becomes its own Log.d line, numbered from 0; a null o throws only when
		// DEBUG is on and there is at least one segment.
		if (DEBUG){
			int id = 0;
			for (String s : messageSegs){
				StringBuffer buffName = new StringBuffer(o.getClass().getSimpleName());
				// The name is padded or cut to exactly 40 characters so the columns line up, e.g.
				// PriorityExecutor (16 chars) gets 24 spaces.
				if (buffName.length() <= MAX_CLASSNAME_LENGTH){
					while (buffName.length() < MAX_CLASSNAME_LENGTH)
						buffName.append(" ");
				} else {
					buffName.setLength(MAX_CLASSNAME_LENGTH);
				}
			
				Log.d("DEBUG", buffName.toString() + " " + id++ + " | " + s);
			}
		}
	}
	
	/**
	 * Produces log stroke of type [padding id | stroke message]
	 * @param messageSegs various textual messages to be appended as one string with id tags
	 */
	public static void log (String ... messageSegs) {
		if (DEBUG){
			int id = 0;
			for (String s : messageSegs){
				// With an empty name the prefix is always 40 spaces.
				StringBuffer buffName = new StringBuffer("");
				if (buffName.length() <= MAX_CLASSNAME_LENGTH){
					while (buffName.length() < MAX_CLASSNAME_LENGTH)
						buffName.append(" ");
				} else {
					buffName.subSequence(0, MAX_CLASSNAME_LENGTH);
				}
			
				Log.d("DEBUG", buffName.toString() + " " + id++ + " | " + s);
			}
		}
	}

	/**
	 * Produces log stroke of type [padding id | stroke message]
	 * @param message textual message
	 */
	public static void log (String message) {
		// A single String argument resolves to this overload rather than the varargs one; its id
		// is always 0.
		if (DEBUG){
			int id = 0;
			StringBuffer buffName = new StringBuffer("");
			if (buffName.length() <= MAX_CLASSNAME_LENGTH){
				while (buffName.length() < MAX_CLASSNAME_LENGTH)
					buffName.append(" ");
			} else {
				buffName.subSequence(0, MAX_CLASSNAME_LENGTH);
			}
		
			Log.d("DEBUG", buffName.toString() + " " + id++ + " | " + message);
		}
	}
	
	public static void log (Object o, char c, String ... messageSegs) {
		// Same format as log(Object, String...), but logged under the CONC tag.
		if (DEBUG){
			int id = 0;
			for (String s : messageSegs){
				StringBuffer buffName = new StringBuffer(o.getClass().getSimpleName());
				if (buffName.length() <= MAX_CLASSNAME_LENGTH){
					while (buffName.length() < MAX_CLASSNAME_LENGTH)
						buffName.append(" ");
				} else {
					buffName.setLength(MAX_CLASSNAME_LENGTH);
				}
			
				Log.d("CONC", buffName.toString() + " " + id++ + " | " + s);
			}
		}
	}
}
