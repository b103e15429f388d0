/*
 * Lifecycle-managed source of raw sockets connected to a running language server.
 */
package com.evrolia.sdk.client;

import java.net.Socket;
import java.util.concurrent.CompletableFuture;

public interface ILanguageServerSocketProvider extends ILifeCycleManaged {
	public CompletableFuture<Socket> getLanguageServerSocket();
}
