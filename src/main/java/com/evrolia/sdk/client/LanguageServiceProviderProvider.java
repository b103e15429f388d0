/*
 * Creates LSP4J-backed service providers for the bootstrapped language server, each over its own
 * new socket. It inherits process startup, restart and life-support handling from its base class.
 * It also passes itself to each provider as that provider's lifecycle manager.
 */
package com.evrolia.sdk.client;

import com.google.common.collect.ImmutableList;
import com.evrolia.hdt.connection.Client;
import com.evrolia.lcm.IProcessManagerListener;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;
import org.eclipse.lsp4j.services.LanguageClient;

/*
 * Creates language service providers connected to the bootstrapped language server.
 */
public class LanguageServiceProviderProvider extends LanguageServiceBootstrapper
	implements ILanguageServiceProviderProvider {
	private static final Logger logger = Logger.getLogger(LanguageServiceProviderProvider.class);

	public LanguageServiceProviderProvider(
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
	public CompletableFuture<LanguageServiceProvider> getLanguageServiceProvider(LanguageClient languageClient) {
		// Chains on the port future current at call time, so callers before the first successful
		// start wait and callers after a restart get the new port. The work runs on the default
		// async executor.
		return portNumFut.thenApplyAsync(portNum -> {
			logger.info("Started creating a new language service provider");
			LanguageServiceProvider languageServiceProvider = new LanguageServiceProvider(this, languageClient);
			try {
				// The new provider is passed in as the protocol handler for this connection; its
				// handleProtocol sets up the LSP4J launcher.
				Client.connectSocketToProtocolHandler(languageServiceProvider, portNum);
			} catch (
				UnrecoverableKeyException
				| KeyManagementException
				| NoSuchAlgorithmException
				| KeyStoreException
				| CertificateException
				| IOException e
			) {
				// Wrapping lets checked exceptions leave the lambda, and the returned future then
				// completes exceptionally.
				throw new RuntimeException("Could not create a language client", e);
			}
			logger.info("Successfully created a new language service provider");
			return languageServiceProvider;
		});
	}
}
