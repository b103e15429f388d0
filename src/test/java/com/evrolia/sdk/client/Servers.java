/*
 * Test helpers that launch the server in a child JVM with the java command and classpath of the
 * running JVM, supply an LSP client that ignores all server traffic, and find the single live
 * server process.
 */
package com.evrolia.sdk.client;

import com.google.common.collect.ImmutableList;
import com.evrolia.lcm.IProcessManagerListener;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Starts the stand-in server from stubs/ in a child JVM as a caller would, with this JVM's java
 * command and classpath.
 */
final class Servers {
	/**
	 * If the platform cannot report the current JVM's executable, orElseThrow fails class
	 * initialization and every test that uses this class fails.
	 */
	static final String JAVA = ProcessHandle.current().info().command().orElseThrow();
	static final String CLASSPATH = System.getProperty("java.class.path");

	private Servers() {
	}

	static LanguageServiceProviderProvider start(IProcessManagerListener listener, Optional<File> traceFile)
		throws IOException {
		// A 30-second initialization time-out, a 200 ms restart base and a 5-second restart
		// maximum, with no deadman's trigger, data location or on-disk caching.
		return new LanguageServiceProviderProvider(JAVA, CLASSPATH, ImmutableList.of(), Duration.ofSeconds(30),
			Duration.ofMillis(200), Duration.ofSeconds(5), listener, traceFile, false, Optional.empty(), false);
	}

	/** A client that ignores what the server sends. */
	static LanguageClient client() {
		return new LanguageClient() {
			public void telemetryEvent(Object object) {
			}

			public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
			}

			public void showMessage(MessageParams messageParams) {
			}

			public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
				// Answers every message request with no action chosen.
				return CompletableFuture.completedFuture(null);
			}

			public void logMessage(MessageParams message) {
			}
		};
	}

	static ProcessHandle onlyChild() {
		// reduce calls the lambda only when a second live child exists, so it throws there.
		// orElseThrow fails when no live child exists, so exactly one must be alive.
		return ProcessHandle.current().children().filter(ProcessHandle::isAlive).reduce((a, b) -> {
			throw new AssertionError("More than one server runs");
		}).orElseThrow();
	}
}
