package com.caltefen.snoxter.service.caching;

/**
 * Caching task identified by a hash-based id
 */
interface IPriorityCallable {
	/**
	 * The executor copies this id into the queued wrapper when the task is submitted.
	 */
	public String getHashAsId();
}
