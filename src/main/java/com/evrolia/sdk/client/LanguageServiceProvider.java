package com.evrolia.sdk.client;

import com.google.common.io.Closeables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evrolia.hdt.connection.IProtocolHandler;
import com.evrolia.hdt.epl.gson.GsonUtils;
import com.evrolia.hdt.epl.lsp4j.PatchedLauncherBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/*
 * This is the language service provider that can be reused for as long as the language server it used has not been
 * terminated.  This classes forms the endpoint of an ended connection.  As the connection can error which will result
 * in the termination of the connection. A new instance is required for each connection attempt if something bad
 * happens in a connection.
 */
public class LanguageServiceProvider implements IProtocolHandler, Closeable, AutoCloseable {
	private static final Logger logger = Logger.getLogger(LanguageServiceProvider.class);

	private final LanguageClient languageClient;
	private final ILanguageServiceProviderProvider lifecycleManager;
	private ILanguageServer languageServerProxy;
	private Socket socket;
	private Future<Void> listenerThreadTerminated;
	private ProjectAwareLanguageServerProxy projectAwareLanguageServer;

	public LanguageServiceProvider(ILanguageServiceProviderProvider lifecycleManager, LanguageClient languageClient) {
		this.lifecycleManager = lifecycleManager;
		this.languageClient = languageClient;
	}

	/*
	 * This is a language server proxy that is project aware.
	 */
	public ProjectAwareLanguageServerProxy getLanguageServer() {
		// Null until handleProtocol succeeds, and again after it fails.
		return projectAwareLanguageServer;
	}

	public WorkspaceService getWorkspaceService() {
		return languageServerProxy;
	}

	public TextDocumentService getTextDocumentService() {
		return languageServerProxy;
	}

	@Override
	public void handleProtocol(Socket socket) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("Protocol translation thread %d")
				.build();
			// Each connection gets its own pool for lsp4j message handling and request callbacks.
			ExecutorService threadPool = Executors.newCachedThreadPool(threadFactory);
			Launcher<ILanguageServer> launcher = new PatchedLauncherBuilder()
				.setLocalService(languageClient)
				.setRemoteInterface(ILanguageServer.class)
				.setInput(in)
				.setOutput(out)
				.setExecutorService(threadPool)
				.configureGson(GsonUtils::configureGsonWithAutoValueSupport)
				.create();

			languageServerProxy = launcher.getRemoteProxy();
			projectAwareLanguageServer = new ProjectAwareLanguageServerProxy(lifecycleManager, languageServerProxy);
			listenerThreadTerminated = launcher.startListening();
			this.socket = socket;
		} catch (Throwable t) {
			// If the proxy already exists, the server is asked to shut down while the streams are
			// still open. The streams are then closed without further errors, and the original
			// failure is rethrown.
			if (projectAwareLanguageServer != null) {
				projectAwareLanguageServer.shutdown().join();
				projectAwareLanguageServer = null;
			}
			Closeables.closeQuietly(in);
			Closeables.close(out, true);
			throw t;
		}
	}

	@Override
	public void close() throws IOException {
		// The shutdown request travels over the socket, so it must finish before the socket is
		// closed. Closing the socket ends the input stream, which lets the listener stop.
		if (projectAwareLanguageServer != null)
			projectAwareLanguageServer.shutdown().join();
		Closeables.close(socket, true);
		// Without a successful handleProtocol no listener was started.
		if (listenerThreadTerminated == null)
			return;
		try {
			// Waits at most 10 seconds. Failures are only logged, so close still returns normally.
			listenerThreadTerminated.get(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.warn(
				"Waiting for termination of the language server proxy got interrupted.  "
					+ "Continuing without guarantee that the proxy is terminated.",
				e
			);
		} catch (ExecutionException | TimeoutException e) {
			logger.warn("Waiting for termination of the language server proxy failed.", e);
		}
	}
}
