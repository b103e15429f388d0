/*
 * One server is started for all tests of the class, with its trace file in the shared temporary
 * folder, and closed after them. Each test takes its own session from the provider and closes it
 * itself. initializedSession runs initialize followed by the initialized notification. The tests
 * check that a licence path is refused while none is accepted, that the custom commands answer
 * from the server, and that a closed session cannot send.
 */
package com.evrolia.sdk.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrolia.sdk.client.ProjectAwareLanguageServerProxy.RunningMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(120)
class SessionTest {
	@TempDir
	static Path folder;
	private static LanguageServiceProviderProvider providers;

	@BeforeAll
	static void startServer() throws Exception {
		providers = Servers.start((exitValue, delay) -> {}, Optional.of(folder.resolve("trace.log").toFile()));
	}

	@AfterAll
	static void closeServer() {
		providers.close();
	}

	private static LanguageServiceProvider initializedSession() throws Exception {
		LanguageServiceProvider session = providers.getLanguageServiceProvider(Servers.client()).get(30, SECONDS);
		session.getLanguageServer().initialize(List.of(folder.toFile()), null, true).get(30, SECONDS);
		// The initialized notification is sent only after the initialize response has arrived, as
		// LSP requires.
		session.getLanguageServer().initialized(new InitializedParams());
		return session;
	}

	@Test
	void licencePathIsRefusedAndNoneIsAccepted() throws Exception {
		LanguageServiceProvider session = providers.getLanguageServiceProvider(Servers.client()).get(30, SECONDS);
		// The refusal arrives as a failed future, so get throws an ExecutionException whose cause
		// is the JSON-RPC error.
		ExecutionException refused = assertThrows(ExecutionException.class, () -> session.getLanguageServer()
			.initialize(List.of(folder.toFile()), "/opt/licence.lic", false).get(30, SECONDS));
		assertTrue(refused.getCause() instanceof ResponseErrorException);
		// The refused session is closed before a new one is taken from the same provider.
		session.close();

		LanguageServiceProvider accepted = initializedSession();
		// Checked after a successful initialize, so the trace file already holds the line lsp4j's
		// tracing wrote for the incoming initialize request.
		assertTrue(Files.readString(folder.resolve("trace.log")).contains("Received request 'initialize"));
		accepted.close();
	}

	@Test
	void commandsAnswerFromTheServer() throws Exception {
		LanguageServiceProvider session = initializedSession();
		ProjectAwareLanguageServerProxy server = session.getLanguageServer();
		String uri = new File(folder.toFile(), "top.v").toURI().toString();
		// Opened through the session's own text document service but changed through the proxy's;
		// both must reach the same server.
		session.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
			new TextDocumentItem(uri, "verilog", 1, "module top;\nendmodule\n")));
		server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
			new VersionedTextDocumentIdentifier(uri, 2),
			List.of(new TextDocumentContentChangeEvent("module top;\nwire w;\nendmodule\n"))));

		// Three lines and version 2 come from the changed text, not the two-line original, so the
		// change must have been applied.
		assertEquals("verilog document, version 2, 3 lines", server.getDocumentState(uri).get(30, SECONDS));
		// Forty lowercase hex digits: a full commit hash.
		assertTrue(server.getGitSha().get(30, SECONDS).matches("[0-9a-f]{40}"));
		assertEquals("Log level set to WARN", server.getChangeLogLevel(Level.WARN).get(30, SECONDS));
		// No project descriptions were passed at initialize, hence zero projects and zero files.
		assertEquals("Built 0 projects with 0 files", server.waitForBuild().get(30, SECONDS));
		assertEquals("Reconciled 1 open documents", server.waitForReconciliation().get(30, SECONDS));
		assertTrue(server.enableProfiler(RunningMode.TRACING).get(30, SECONDS));
		// The profiler must report stopping in the mode it was started with.
		assertTrue(server.disableProfiler().get(30, SECONDS).endsWith("in mode TRACING"));
		session.close();
	}

	@Test
	void closedSessionSendsNothingMore() throws Exception {
		LanguageServiceProvider session = initializedSession();
		session.close();
		// Any failure passes; the test only demands that a call after close does not succeed.
		assertThrows(Exception.class, () -> session.getLanguageServer().getGitSha().get(30, SECONDS));
	}
}
