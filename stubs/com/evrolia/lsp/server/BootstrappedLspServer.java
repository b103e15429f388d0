/*
 * STAND-IN for the Evrolia language server, which can't be had here. It is started the same way
 * and speaks the same start-up protocol and LSP on loopback, keeps what it is sent and computes
 * its answers from that, but it neither parses nor builds Verilog or VHDL, and it checks no
 * licence: every licence it is given is refused. Compiled with the tests and the example only.
 */
package com.evrolia.lsp.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.ExecuteCommandOptions;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * One instance serves one LSP session; the profiler and the log level belong to the process.
 */
public class BootstrappedLspServer implements LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
	private static final Logger logger = Logger.getLogger(BootstrappedLspServer.class);
	private static final List<String> COMMANDS = List.of("getDocumentState", "getGitSha", "getProjectDescription",
		"changeLogLevel", "profiler", "waitForBuild", "waitForReconciliation");

	/** The profiler's running mode, null while it is stopped. */
	private static String profilerMode;
	private static long profilerStartNanos;

	private final Map<String, TextDocumentItem> documents = new ConcurrentHashMap<>();
	/** Project descriptions under their workspace folder URIs. */
	private final Map<String, JsonElement> projects = new ConcurrentHashMap<>();
	private final Set<String> workspaceFolders = ConcurrentHashMap.newKeySet();
	private LanguageClient client;

	public static void main(String[] args) throws IOException {
		logger.info("Started with arguments: " + String.join(" ", args));
		PrintWriter trace = null;
		boolean deadmansTrigger = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-t")) {
				trace = new PrintWriter(new FileWriter(args[++i], StandardCharsets.UTF_8, true), true);
			} else if (args[i].equals("--enable-deadmans-trigger")) {
				deadmansTrigger = true;
			}
		}
		ServerSocket mainSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String report = "LSP-SERVER-STARTED main-port=" + mainSocket.getLocalPort();
		if (deadmansTrigger) {
			ServerSocket deadmansSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			report += " deadmans-port=" + deadmansSocket.getLocalPort();
			new Thread(() -> awaitEndOfLifeSupport(deadmansSocket), "Deadman's trigger").start();
		}
		// The start-up report, read by the client's process manager.
		System.out.println(report);
		PrintWriter sessionTrace = trace;
		while (true) {
			Socket socket = mainSocket.accept();
			new Thread(() -> serve(socket, sessionTrace), "LSP session").start();
		}
	}

	private static void awaitEndOfLifeSupport(ServerSocket deadmansSocket) {
		try (Socket lifeSupport = deadmansSocket.accept()) {
			logger.info("Life support connected");
			while (lifeSupport.getInputStream().read() != -1) {
				// Life support sends nothing.
			}
		} catch (IOException e) {
			logger.warn("Life support failed", e);
		}
		logger.info("Life support ended; the deadman's trigger ends the server");
		System.exit(0);
	}

	private static void serve(Socket socket, PrintWriter trace) {
		try (socket) {
			BootstrappedLspServer server = new BootstrappedLspServer();
			Launcher<LanguageClient> launcher = LSPLauncher
				.createServerLauncher(server, socket.getInputStream(), socket.getOutputStream(), false, trace);
			server.connect(launcher.getRemoteProxy());
			launcher.startListening().get();
		} catch (IOException | InterruptedException | ExecutionException e) {
			logger.warn("The LSP session failed", e);
		}
		logger.info("LSP session ended");
	}

	@Override
	public void connect(LanguageClient client) {
		this.client = client;
	}

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		JsonObject options = params.getInitializationOptions() instanceof JsonObject
			? (JsonObject) params.getInitializationOptions() : new JsonObject();
		if (options.has("pathToLicense")) {
			return CompletableFuture.failedFuture(new ResponseErrorException(new ResponseError(
				ResponseErrorCode.InvalidParams,
				"The licence " + options.get("pathToLicense").getAsString() + " can't be checked", null)));
		}
		if (params.getWorkspaceFolders() != null) {
			params.getWorkspaceFolders().forEach(folder -> workspaceFolders.add(folder.getUri()));
		}
		storeProjects(options);
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
		capabilities.setExecuteCommandProvider(new ExecuteCommandOptions(COMMANDS));
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	@Override
	public void initialized(InitializedParams params) {
		client.logMessage(new MessageParams(MessageType.Info, "Initialized with " + workspaceFolders.size()
			+ " workspace folders and " + projects.size() + " project descriptions"));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		logger.info("Exit requested");
		System.exit(0);
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return this;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return this;
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		documents.put(params.getTextDocument().getUri(), params.getTextDocument());
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		TextDocumentItem document = documents.get(params.getTextDocument().getUri());
		if (document != null) {
			document.setVersion(params.getTextDocument().getVersion());
			// Full synchronization: each change holds the whole text.
			params.getContentChanges().forEach(change -> document.setText(change.getText()));
		}
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		documents.remove(params.getTextDocument().getUri());
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		storeProjects(params.getSettings());
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
	}

	/**
	 * Settings of the form {"projects": [{"uri": workspace folder URI, "project": description}]}.
	 */
	private void storeProjects(Object settings) {
		if (settings instanceof JsonObject && ((JsonObject) settings).has("projects")) {
			for (JsonElement entry : ((JsonObject) settings).getAsJsonArray("projects")) {
				String uri = entry.getAsJsonObject().get("uri").getAsString();
				workspaceFolders.add(uri);
				projects.put(uri, entry.getAsJsonObject().get("project"));
			}
		}
	}

	@Override
	public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
		String argument = params.getArguments().isEmpty() ? null : asString(params.getArguments().get(0));
		Object answer = switch (params.getCommand()) {
			case "getDocumentState" -> documentState(argument);
			case "getGitSha" -> gitSha();
			case "getProjectDescription" -> projectDescription(argument);
			case "changeLogLevel" -> changeLogLevel(argument);
			case "profiler" -> profiler(argument);
			case "waitForBuild" -> build();
			case "waitForReconciliation" -> "Reconciled " + documents.size() + " open documents";
			default -> "Error: unknown command " + params.getCommand();
		};
		return CompletableFuture.completedFuture(answer);
	}

	private static String asString(Object argument) {
		return argument instanceof JsonPrimitive ? ((JsonPrimitive) argument).getAsString() : String.valueOf(argument);
	}

	private String documentState(String uri) {
		TextDocumentItem document = documents.get(uri);
		if (document == null) {
			return "Error: " + uri + " is not open";
		}
		return document.getLanguageId() + " document, version " + document.getVersion() + ", "
			+ document.getText().lines().count() + " lines";
	}

	private static String gitSha() {
		try {
			File location = new File(BootstrappedLspServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Process git = new ProcessBuilder("git", "rev-parse", "HEAD")
				.directory(location.isDirectory() ? location : location.getParentFile())
				.redirectErrorStream(true)
				.start();
			String output = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			return git.waitFor() == 0 ? output : "Error: " + output;
		} catch (IOException | InterruptedException | URISyntaxException e) {
			return "Error: " + e;
		}
	}

	private String projectDescription(String name) {
		for (String folder : workspaceFolders) {
			if (Path.of(URI.create(folder)).getFileName().toString().equals(name)) {
				JsonElement project = projects.get(folder);
				return project == null ? "Error: project " + name + " has no description" : project.toString();
			}
		}
		return "Error: unknown project " + name;
	}

	private static String changeLogLevel(String name) {
		Level level = Level.toLevel(name, null);
		if (level == null) {
			return "Error: unknown log level " + name;
		}
		Logger.getRootLogger().setLevel(level);
		logger.warn("Log level set to " + level);
		return "Log level set to " + level;
	}

	private static synchronized Object profiler(String mode) {
		if (!"STOP".equals(mode)) {
			profilerMode = mode;
			profilerStartNanos = System.nanoTime();
			logger.info("Profiler started in mode " + mode);
			return Boolean.TRUE;
		}
		if (profilerMode == null) {
			return "Error: the profiler is not running";
		}
		String answer = "Profiler stopped after " + (System.nanoTime() - profilerStartNanos) / 1_000_000 + " ms in mode "
			+ profilerMode;
		profilerMode = null;
		return answer;
	}

	private String build() {
		int files = 0;
		for (JsonElement project : projects.values()) {
			files += countFiles(project, "verilogProjectInfo", "verilogSequences", "verilogFiles")
				+ countFiles(project, "vhdlProjectInfo", "vhdlSequences", "vhdlFiles");
		}
		return "Built " + projects.size() + " projects with " + files + " files";
	}

	private static int countFiles(JsonElement project, String info, String sequences, String files) {
		JsonObject projectInfo = project.getAsJsonObject().getAsJsonObject(info);
		int count = 0;
		if (projectInfo != null && projectInfo.has(sequences)) {
			for (JsonElement sequence : projectInfo.getAsJsonArray(sequences)) {
				if (sequence.getAsJsonObject().has(files)) {
					count += sequence.getAsJsonObject().getAsJsonArray(files).size();
				}
			}
		}
		return count;
	}
}
