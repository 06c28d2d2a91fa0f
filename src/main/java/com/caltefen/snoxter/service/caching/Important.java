/*
 * Lets a task expose a priority number that can be read and changed.
 */
package com.caltefen.snoxter.service.caching;

public interface Important {
	public int getPriority();
	public void setPriority(int priority);
}
