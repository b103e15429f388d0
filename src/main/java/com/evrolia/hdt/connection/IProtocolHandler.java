package com.evrolia.hdt.connection;

import java.io.IOException;
import java.net.Socket;

/**
 * Takes over a connected socket and runs a protocol on it.
 */
@FunctionalInterface
public interface IProtocolHandler {
	public void handleProtocol(Socket socket) throws IOException;
}
