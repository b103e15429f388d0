package com.evrolia.sdk.client;

/**
 * Closing stops the managed language server; announceExit is only a notice that precedes an
 * expected exit.
 */
public interface ILifeCycleManaged extends AutoCloseable {
	/**
	 * Announce to the language server that an exit will happen.  This method can be called to indicate that an exit of the language server
	 * managed by this object is anticipated.  No exception will be thrown upon death of the language server managed by this object.
	 */
	public void announceExit();
}
