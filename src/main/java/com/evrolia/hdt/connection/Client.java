package com.evrolia.hdt.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

/**
 * Connects to a server on this machine.
 */
public final class Client {
	private static final Logger logger = Logger.getLogger(Client.class);

	private Client() {
		// Don't instantiate
	}

	/**
	 * Connects to the port on the loopback address and hands the socket to the handler before
	 * returning. The handler owns the socket from then on; it is closed here only when the handler
	 * fails. The key and certificate exceptions belong to the signature its callers handle; a plain
	 * loopback connection throws none of them.
	 */
	public static void connectSocketToProtocolHandler(IProtocolHandler protocolHandler, int port)
		throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
		CertificateException, IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		logger.debug("Connected to port " + port);
		try {
			protocolHandler.handleProtocol(socket);
		} catch (IOException | RuntimeException e) {
			socket.close();
			throw e;
		}
	}
}
