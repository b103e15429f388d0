package com.evrolia.lcm;

/**
 * Hears how the start of a managed process ended: with its start-up report, with a time-out, or
 * with an interrupted wait.
 */
public interface ProcessInitializationListener<T> {
	public void initializationPerformed(T result);

	public void initializationTimedout();

	public void initializationInterrupted(InterruptedException e);
}
