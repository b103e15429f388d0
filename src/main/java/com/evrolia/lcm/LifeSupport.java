package com.evrolia.lcm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

/**
 * Keeps a language server with a deadman's trigger alive: it holds a connection to the server's
 * deadman's port on this machine until {@link #end()}, and the server ends itself once the
 * connection closes. Nothing is sent over it.
 */
public class LifeSupport {
	private static final Logger logger = Logger.getLogger(LifeSupport.class);

	private final int port;
	private final CompletableFuture<Void> lifeSupportConnected = new CompletableFuture<Void>();
	private volatile Socket socket;
	private volatile boolean ended;

	public LifeSupport(int port) {
		this.port = port;
	}

	public void startLifeSupport() {
		Thread thread = new Thread(this::support, "Life support for port " + port);
		// A daemon thread, so the connection closes with the client's JVM.
		thread.setDaemon(true);
		thread.start();
	}

	private void support() {
		try (Socket connection = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket = connection;
			if (ended) {
				return;
			}
			lifeSupportConnected.complete(null);
			// Returns when either side closes the connection.
			while (connection.getInputStream().read() != -1) {
				// The server sends nothing.
			}
		} catch (IOException e) {
			if (!lifeSupportConnected.completeExceptionally(e) && !ended) {
				logger.warn("The life support connection failed", e);
			}
		}
		logger.info("Life support for port " + port + " ended");
	}

	/**
	 * Completes once connected, exceptionally when the connection can't be made.
	 */
	public CompletableFuture<Void> getLifeSupportConnected() {
		return lifeSupportConnected;
	}

	public void end() {
		ended = true;
		Socket connection = socket;
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				logger.debug("Closing the life support connection failed", e);
			}
		}
	}
}
