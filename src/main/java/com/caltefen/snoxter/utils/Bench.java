/*
 * Times a stretch of code in wall-clock milliseconds and logs the result under a method label, or
 * "default" if none is set, then resets; call startBench before stopBench.
 */
package com.caltefen.snoxter.utils;

public class Bench {
	
	private static Bench instance; 
	
	private long m_startTime;
	private long m_stopTime;
	private String m_method;

	public void setCurrentMethod (String method){
		m_method = method;
	}
	
	public void startBench (){
		m_startTime = System.currentTimeMillis();
	}
	
	public void stopBench (){
		m_stopTime = System.currentTimeMillis();
		if (m_method == null)
			m_method = "default";
		// Output appears only when Logger.DEBUG is true.
		Logger.log(this, 'c', "BENCH: " + m_method + ": " + (m_stopTime - m_startTime) + " millis");
		exit();
	}
	
	
	public void exit (){
		m_method = null;
		m_startTime = m_stopTime = 0;
	}

	
}
