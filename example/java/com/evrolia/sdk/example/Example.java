/*
 * Builds a project description from the command line, then drives one language-server session
 * through its whole life. The session runs in this order: start the process, initialize, open a
 * document, query each command, update the project, shut down, exit. The folder and file arguments
 * feed both the project and the opened document. The Verilog sequence object stays referenced
 * after it is added to the project, so the later change to its include paths reaches the server
 * through updateProject.
 */
package com.evrolia.sdk.example;

import com.google.common.collect.ImmutableList;
import com.evrolia.hdt.project.schema.PreprocessorSetting;
import com.evrolia.hdt.project.schema.Project;
import com.evrolia.hdt.project.schema.VerilogFile;
import com.evrolia.hdt.project.schema.VerilogProjectInfo;
import com.evrolia.hdt.project.schema.VerilogSequence;
import com.evrolia.hdt.project.schema.VhdlFile;
import com.evrolia.hdt.project.schema.VhdlProjectInfo;
import com.evrolia.hdt.project.schema.VhdlSequence;
import com.evrolia.sdk.client.LanguageServiceProvider;
import com.evrolia.sdk.client.LanguageServiceProviderProvider;
import com.evrolia.sdk.client.ProjectAwareLanguageServerProxy;
import com.evrolia.sdk.client.ProjectAwareLanguageServerProxy.RunningMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Does what a caller of the library does: starts the language server (the stand-in from stubs/
 * when run as the README says), initializes one project, opens its first file, calls each command
 * and ends everything. Arguments: the project folder, then its Verilog and VHDL (.vhd, .vhdl) files.
 */
public class Example {
	/** Prints what the server sends. */
	static class PrintingClient implements LanguageClient {
		@Override
		public void telemetryEvent(Object object) {
			System.out.println("Server telemetry: " + object);
		}

		@Override
		public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
			System.out.println("Server diagnostics: " + diagnostics);
		}

		@Override
		public void showMessage(MessageParams message) {
			System.out.println("Server message: " + message.getMessage());
		}

		@Override
		public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams request) {
			System.out.println("Server asks: " + request.getMessage());
			// A completed null answers the request with no chosen action, so the server is never
			// left waiting on this client.
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void logMessage(MessageParams message) {
			System.out.println("Server log: " + message.getMessage());
		}
	}

	/**
	 * The match is case-sensitive, so "top.VHD" counts as Verilog.
	 */
	private static boolean isVhdl(String fileName) {
		return fileName.endsWith(".vhd") || fileName.endsWith(".vhdl");
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]).getAbsoluteFile();
		VerilogSequence verilogSequence = new VerilogSequence();
		verilogSequence.setPreprocessorSettings(new PreprocessorSetting());
		VhdlSequence vhdlSequence = new VhdlSequence();
		for (int i = 1; i < args.length; i++) {
			// URI.relativize gives a path relative to the folder, for example "rtl/top.v" for
			// folder/rtl/top.v. A file outside the folder keeps its absolute file URI, because
			// relativize returns the given URI unchanged when the folder is not a prefix of it.
			String uri = folder.toURI().relativize(new File(args[i]).getAbsoluteFile().toURI()).toString();
			if (isVhdl(args[i])) {
				VhdlFile vhdlFile = new VhdlFile();
				vhdlFile.setUri(uri);
				vhdlSequence.getVhdlFiles().add(vhdlFile);
			} else {
				VerilogFile verilogFile = new VerilogFile();
				verilogFile.setUri(uri);
				verilogSequence.getVerilogFiles().add(verilogFile);
			}
		}
		Project project = new Project();
		project.setVerilogProjectInfo(new VerilogProjectInfo());
		project.getVerilogProjectInfo().getVerilogSequences().add(verilogSequence);
		project.setVhdlProjectInfo(new VhdlProjectInfo());
		project.getVhdlProjectInfo().getVhdlSequences().add(vhdlSequence);

		// The server is launched with the same Java executable as this process, falling back to
		// "java" on the PATH when the JVM can't report its command.
		String javaCommand = ProcessHandle.current().info().command().orElse("java");
		try (LanguageServiceProviderProvider providers = new LanguageServiceProviderProvider(javaCommand,
			System.getProperty("java.class.path"), ImmutableList.of(), Duration.ofSeconds(30), Duration.ofSeconds(1),
			Duration.ofSeconds(30),
			(exitValue, delay) -> System.out.println("The server ended with " + exitValue + "; restart in " + delay),
			Optional.empty(), true, Optional.empty(), false)) {
			// Waits at most 30 seconds for a session whose server messages go to the printing
			// client; a slower start ends main with a TimeoutException.
			LanguageServiceProvider provider = providers.getLanguageServiceProvider(new PrintingClient())
				.get(30, TimeUnit.SECONDS);
			ProjectAwareLanguageServerProxy server = provider.getLanguageServer();
			// initialize must complete before any other request; its result lists the commands
			// that the calls below rely on.
			System.out.println("initialize: commands " + server.initialize(folder, project, false).get()
				.getCapabilities().getExecuteCommandProvider().getCommands());
			// The LSP requires the initialized notification after the initialize response and
			// before other traffic.
			server.initialized(new InitializedParams());

			// At least one file argument is required, because args[1] is read here unguarded; that
			// first file is the one opened.
			File document = new File(args[1]).getAbsoluteFile();
			String documentUri = document.toURI().toString();
			String languageId = isVhdl(args[1]) ? "vhdl" : "verilog";
			// Version 1 and the full file text make up the first state the server sees of this
			// document.
			provider.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
				new TextDocumentItem(documentUri, languageId, 1, Files.readString(document.toPath()))));
			System.out.println("getDocumentState: " + server.getDocumentState(documentUri).get());
			System.out.println("getGitSha: " + server.getGitSha().get());
			System.out.println("getProjectDescription: " + server.getProjectDescription(folder.getName()).get());
			System.out.println("changeLogLevel: " + server.getChangeLogLevel(Level.DEBUG).get());
			System.out.println("enableProfiler: " + server.enableProfiler(RunningMode.SAMPLING).get());
			System.out.println("waitForBuild: " + server.waitForBuild().get());
			System.out.println("waitForReconciliation: " + server.waitForReconciliation().get());
			System.out.println("disableProfiler: " + server.disableProfiler().get());

			// This changes the sequence already held by project; nothing reaches the server until
			// updateProject resends the whole project.
			verilogSequence.getPreprocessorSettings().getIncludePaths().add(".");
			server.updateProject(project, folder);
			System.out.println("getProjectDescription after the update: "
				+ server.getProjectDescription(folder.getName()).get());

			// The provider is not closed after exit: its close sends another shutdown, which no server
			// would answer. Closing the bootstrapper ends the process and life support.
			server.shutdown().get();
			// exit is sent only after the shutdown answer arrives, the order the LSP prescribes.
			server.exit();
		}
		// The session's protocol threads are no daemons and linger for a minute once idle, so a
		// command-line caller exits by itself.
		System.exit(0);
	}
}
