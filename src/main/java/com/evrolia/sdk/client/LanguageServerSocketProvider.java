/*
 * Hands out raw sockets to the bootstrapped language server instead of wrapping them in an LSP4J
 * launcher. It inherits process startup, restart and life-support handling from its base class.
 * Each socket request waits on the base's port future before it connects.
 */
package com.evrolia.sdk.client;

import com.google.common.collect.ImmutableList;
import com.evrolia.hdt.connection.Client;
import com.evrolia.hdt.connection.IProtocolHandler;
import com.evrolia.lcm.IProcessManagerListener;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

public class LanguageServerSocketProvider extends LanguageServiceBootstrapper
	implements ILanguageServerSocketProvider {
	private static final Logger logger = Logger.getLogger(LanguageServerSocketProvider.class);

	public LanguageServerSocketProvider(
		String javaCommand,
		String classpath,
		ImmutableList<String> vmArgs,
		Duration initTimeOut,
		Duration restartBaseTimeOut,
		Duration maxRestartTime,
		IProcessManagerListener managerListener,
		Optional<File> traceFile,
		boolean allowSuicide,
		Optional<File> dataLocationOpt,
		boolean enableOnDiskCaching
	) throws IOException {
		super(
			javaCommand,
			classpath,
			vmArgs,
			initTimeOut,
			restartBaseTimeOut,
			maxRestartTime,
			managerListener,
			traceFile,
			allowSuicide,
			dataLocationOpt,
			enableOnDiskCaching
		);
	}

	@Override
	public CompletableFuture<Socket> getLanguageServerSocket() {
		// Reads the port future that is current at call time, so if close cancels it or startup
		// fails, the returned future completes exceptionally. The connect step runs on the default
		// async executor, off the caller's thread.
		return portNumFut.thenComposeAsync(portNum -> {
			logger.info("Started creating a new language server socket");
			CompletableFuture<Socket> socket = new CompletableFuture<Socket>();
			// The handler completes the returned future with whichever socket the client passes to
			// it.
			IProtocolHandler protocolIgnorer = sock -> {
				socket.complete(sock);
			};
			try {
				Client.connectSocketToProtocolHandler(protocolIgnorer, portNum);
			} catch (
				UnrecoverableKeyException
				| KeyManagementException
				| NoSuchAlgorithmException
				| KeyStoreException
				| CertificateException
				| IOException e
			) {
				// Wrapping the checked exceptions lets them leave the lambda, and the returned
				// future then completes exceptionally.
				throw new RuntimeException("Could not create a language client", e);
			}
			logger.info("Successfully created a new language server socket");
			return socket;
		});
	}
}
