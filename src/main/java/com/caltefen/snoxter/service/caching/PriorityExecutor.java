package com.caltefen.snoxter.service.caching;

import com.caltefen.snoxter.utils.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {
	
	private static final String ON_COMPLETED = "ON COMPLETED: ";
		
	private static final int POOL_SIZE = 4; //TODO: figure out ideal max size
	private static final long TIMEOUT = 5; 

	private PriorityBlockingQueue<Callable> m_priorBlockingQueue; //TODO: remove? it's also in constructor
	private OnCompletedTaskListener m_completedTaskListener;
	
	public PriorityExecutor(PriorityBlockingQueue priorityQueue) {
		// The queue is unbounded, so the pool stays at POOL_SIZE threads and the maximum and
		// TIMEOUT never apply; a rejected task, e.g. after shutdown, is only logged and dropped.
		super(POOL_SIZE, Integer.MAX_VALUE, TIMEOUT, TimeUnit.SECONDS, priorityQueue, new RejectedExecutionHandler() {			
		@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				Logger.log("REJECTED: ");
			}
		});
	}
	
	public void setOnCompletedTaskListener (OnCompletedTaskListener taskListener){
		m_completedTaskListener = taskListener;
	}
	
	/**
	 * Every submitted Callable must be a PriorityCallable, or newTaskFor throws
	 * ClassCastException.
	 */
	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return super.submit(task);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// r is the ImportantFutureTask that just ran, so get() returns at once without blocking.
		if (t == null && r instanceof Future<?>) {
			try {
				Future<?> f = (Future<?>) r;
				Object result = f.get();
				System.currentTimeMillis();
				// The listener must be set before the first task completes, because it is called
				// without a null check on the worker thread. A null result arrives as "null".
				m_completedTaskListener.onCompleted(String.valueOf(result));
			} catch (CancellationException ce) {
				t = ce;
			} catch (ExecutionException ee) {
				// Unwrapped so that the task's own exception is the one printed.
				t = ee.getCause();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt(); // ignore/reset
			}
		}
		if (t != null) {
			//TODO: reason error, remove from queue (now weather there or someone outside did it), reattach? check when and how many times I have to get second md5 too...
			System.out.println (t);
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}

	/**
	 * Used to endow task's compatible wrapper with priority value
	 */
	@Override
	protected <T> RunnableFuture<T> newTaskFor(
			Callable<T> callable) {
		// The priority is copied when the task is wrapped; later setPriority calls on the callable
		// do not change queue order.
		PriorityCallable<T> pq = (PriorityCallable) callable;
		return new ImportantFutureTask<T>(callable, pq.getPriority(), (T) pq.getHashAsId());
	}
	
	/**
	 * Comparer is in the here used FutureTask class, from which priority wrapper is subclassed
	 * @param runnable
	 * @param value
	 * @return
	 */
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		//unwrapping back to priority future task
		return (ImportantFutureTask<T>) runnable;
	}
	
	public class ImportantFutureTask<T> extends FutureTask<T> implements Important, IPriorityCallable, Comparable<ImportantFutureTask<T>>{

		private int m_priority;
		private T m_hashAsId;

		public ImportantFutureTask(Callable<T> callable, int priority, T md5AsId) {
			this(callable);
			this.m_priority = priority;
			m_hashAsId = md5AsId;
		}

		public ImportantFutureTask(Callable<T> callable) {
			super(callable);
		}

		@Override
		public int getPriority() {
			return m_priority;
		}

		@Override
		public int compareTo(ImportantFutureTask<T> other) {
			// Descending order: with this at 5 and other at 2, diff is -3, so the result is -1 and
			// this leaves the queue first.
			int diff = other.getPriority() - this.getPriority();
			return (diff == 0) ? 0 : (diff < 0) ? -1 : 1;
		}

		@Override
		public void setPriority(int priority) {
			this.m_priority = priority;
			
		}

		@Override
		public String getHashAsId() {
			return (String) m_hashAsId;
		}
	}
	
	public interface OnCompletedTaskListener {
		public void onCompleted (String objHash);
	}

}
