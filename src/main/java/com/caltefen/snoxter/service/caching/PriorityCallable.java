package com.caltefen.snoxter.service.caching;

import java.util.concurrent.Callable;

/**
 *<p> Callable with functionality to be prioritized</p>
 */
	/**
	 * Main class to be subclassed for priority tasks
	 */
	public abstract class PriorityCallable<String> implements Callable<String>, Important, IPriorityCallable, Comparable<PriorityCallable<String>>{
		
		/**
		 * String here is a type parameter that shadows java.lang.String; the executor reads
		 * priority through getPriority, not this field.
		 */
		public int m_priority;
		public String m_hash;
		
		public PriorityCallable (String hash){
			this.m_hash = hash;
		}
	}
