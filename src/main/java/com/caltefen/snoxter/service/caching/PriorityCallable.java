package com.caltefen.snoxter.service.caching;

import java.util.concurrent.Callable;

/**
 *<p> Callable with functionality to be prioritized</p>
 */
	/**
	 * Main class to be subclassed for priority tasks
	 */
	public abstract class PriorityCallable<T> implements Callable<T>, Important, IPriorityCallable, Comparable<PriorityCallable<T>>{
		
		/**
		 * T is the call's result type, which the hash shares; the executor reads
		 * priority through getPriority, not this field.
		 */
		public int m_priority;
		public T m_hash;
		
		public PriorityCallable (T hash){
			this.m_hash = hash;
		}
	}
