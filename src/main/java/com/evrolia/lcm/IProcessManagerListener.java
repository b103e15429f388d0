package com.evrolia.lcm;

import java.time.Duration;

/**
 * Handed in by the caller to hear of a managed process that ended without an announced exit.
 */
public interface IProcessManagerListener {
	/**
	 * The process ended with the given exit value and is started again after the given delay.
	 */
	public void processTerminatedUnexpectedly(int exitValue, Duration restartDelay);
}
