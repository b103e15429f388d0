/*
 * Wraps an ILanguageServer so that the standard LSP lifecycle and service calls pass straight to
 * it, and adds project-aware entry points on top. The initialize overloads build InitializeParams
 * from default client capabilities, a trace flag and workspace folder URIs. The Map-based overload
 * first checks every folder and every referenced Verilog/VHDL file and include path, and sends
 * nothing if any check fails. Extra features such as the build wait, the profiler and the log
 * level are reached through workspace/executeCommand with named commands. Settings changes after
 * startup are pushed with didChangeConfiguration.
 */
package com.evrolia.sdk.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrolia.hdt.project.marshalling.Marshalling;
import com.evrolia.hdt.project.schema.PreprocessorSetting;
import com.evrolia.hdt.project.schema.Project;
import com.evrolia.hdt.project.schema.VerilogFile;
import com.evrolia.hdt.project.schema.VerilogProjectInfo;
import com.evrolia.hdt.project.schema.VerilogSequence;
import com.evrolia.hdt.project.schema.VhdlFile;
import com.evrolia.hdt.project.schema.VhdlProjectInfo;
import com.evrolia.hdt.project.schema.VhdlSequence;
import com.evrolia.hdt.project.util.FileUtil;
import com.evrolia.hdt.project.util.ProjectConfigurationUtil;
import com.evrolia.sdk.client.internal.Capabilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import org.eclipse.xtext.util.UriExtensions;
import org.eclipse.xtext.util.UriUtil;
import org.leadpony.justify.api.JsonValidatingException;

/**
 * <p>
 * This class encapsulates a {@link ILanguageServer} implementation
 * and provides additional custom API.
 * </p>
 */
public class ProjectAwareLanguageServerProxy implements LanguageServer {

	/**
	 * Each constant's name is sent unchanged, via toString, as the profiler command argument by
	 * enableProfiler, so renaming a constant changes what the server receives.
	 */
	public enum RunningMode {
		CALL_COUNTING,

		ASYNC_SAMPLING,

		SAMPLING,

		TRACING
	}

	private final static UriExtensions URI_UTILS = new UriExtensions();

	private final static Logger logger = Logger.getLogger(ProjectAwareLanguageServerProxy.class);

	/**
	 * Receives every LSP call this proxy forwards, including the custom executeCommand requests.
	 */
	private final ILanguageServer delegate;

    /**
     * Used only by exit, to announce the exit.
     */
    private final ILanguageServiceProviderProvider lifecycleManager;

    public ProjectAwareLanguageServerProxy(ILanguageServiceProviderProvider lifecycleManager, ILanguageServer languageServer) {
        this.lifecycleManager = lifecycleManager;
        this.delegate = languageServer;
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        return delegate.initialize(params);
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        return delegate.shutdown();
    }

    @Override
    public void exit() {
        // The manager is told before the delegate is asked to exit, so it learns of the exit even
        // if the delegate's exit does not return normally.
        this.lifecycleManager.announceExit();
        delegate.exit();
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return delegate.getTextDocumentService();
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return delegate.getWorkspaceService();
    }

    public CompletableFuture<InitializeResult> initialize(List<File> projects, String licensePath, boolean trace) {
        InitializeParams initializeParams = new InitializeParams();
        initializeParams.setCapabilities(Capabilities.defaultClientCapabilities());
        initializeParams.setTrace(Boolean.toString(trace));

        List<WorkspaceFolder> workspaceFolders = projects.stream()
                .map(File::getAbsolutePath)
                .map(URI::createFileURI) // Ecore URIs!
                .map(URI_UTILS::withEmptyAuthority)

                .map(UriUtil::toFolderURI)
                .map(Object::toString)
                .map(WorkspaceFolder::new)
                .collect(Collectors.toUnmodifiableList());

        JsonObject jo = new JsonObject();
        // useUPD is always sent as true; pathToLicense is added only when a path was given, so a
        // null license path leaves the key out entirely.
        jo.addProperty("useUPD", true);
        if(licensePath != null) {
            jo.addProperty("pathToLicense", licensePath);
        }
        initializeParams.setInitializationOptions(jo);

        initializeParams.setWorkspaceFolders(workspaceFolders);

        logger.debug("Initializing project with parameters: " + initializeParams.toString());
        return delegate.initialize(initializeParams);
    }

    /**
     * Every entry is checked before any params are built. The first folder that is not a directory
     * throws IllegalArgumentException, and the first project with bad paths throws IOException, in
     * both cases before the delegate is contacted. The checks use the normalized folder, while the
     * params are built from each original File value.
     */
    public CompletableFuture<InitializeResult> initialize(Map<Project, File> projects,
            boolean trace) throws IOException {
        for (Map.Entry<Project, File> projectDescription : projects.entrySet()) {
            File workspaceFolder = projectDescription.getValue().toPath()
                    .normalize().toFile();
            assertIsValidWorkspaceFolder(workspaceFolder);
            validateSemantically(workspaceFolder, projectDescription.getKey());
        }
        InitializeParams initializationParams = createInitializationParams(projects, trace);
        return delegate.initialize(initializationParams);
    }

    public CompletableFuture<InitializeResult> initialize(
            File workspaceFolder, Project project, boolean trace) throws IOException {
        // Wraps the single pair in a one-entry map so it goes through the same validation path.
        return initialize(ImmutableMap.of(project, workspaceFolder), trace);
    }

    @Override
    public void initialized() {
        delegate.initialized();
    }

    @Override
    public void initialized(InitializedParams params) {
        delegate.initialized(params);
    }

    /**
     * isDirectory is false for a missing path as well as for a regular file, so both cases fail
     * with IllegalArgumentException carrying the message below.
     */
    public static void assertIsValidWorkspaceFolder(File workspaceFolder) {
        String msg = String.format("'%s' should be a folder name",
                workspaceFolder.toString());
        Preconditions.checkArgument(workspaceFolder.isDirectory(), msg);
    }

    /**
     * The folder URI comes from serializeUri rather than the folder-URI path used at
     * initialization. Validation failures in building the configurations are thrown to the caller
     * before any notification is sent.
     */
    public void updateProject(Project project, File workspaceFolder) throws JsonValidatingException, JsonProcessingException {
        String projectUri = serializeUri(workspaceFolder);
        JsonElement configurations = ProjectConfigurationUtil.getProjectConfigurations(project, projectUri);

        DidChangeConfigurationParams params = new DidChangeConfigurationParams(configurations);
        this.getWorkspaceService().didChangeConfiguration(params);
    }

    private String serializeUri(File file) {
        java.net.URI normalizedProjectUri = file.toURI().normalize();
        URI emfUri = URI.createURI(normalizedProjectUri.toString());
        return URI_UTILS.withEmptyAuthority(emfUri).toString();
    }

    public CompletableFuture<String> getDocumentState(String uri) {
        return executeCommandWithStringResult("getDocumentState",  Collections.singletonList(uri));
    }

    public CompletableFuture<String> getGitSha() {
        return executeCommandWithStringResult("getGitSha", Collections.emptyList());
    }

    public CompletableFuture<String> getProjectDescription(String projectName) {
        return executeCommandWithStringResult("getProjectDescription", Collections.singletonList(projectName));
    }

    /**
     * The level's toString, for example DEBUG, is the single argument of the changeLogLevel
     * command.
     */
    public CompletableFuture<String> getChangeLogLevel(Level logLevel) {
        return executeCommandWithStringResult("changeLogLevel", Collections.singletonList(logLevel.toString()));
    }

    /**
     * STOP is not a RunningMode constant, so stopping uses this separate command argument, and the
     * reply is read as a string rather than a Boolean.
     */
    public CompletableFuture<String> disableProfiler() {
		return executeCommandWithStringResult("profiler", Collections.singletonList("STOP"));
	}

	public CompletableFuture<Boolean> enableProfiler(RunningMode mode) {
		// The raw result is cast to Boolean, so any other non-null type makes the returned future
		// complete exceptionally with ClassCastException.
		return delegate.executeCommand(new ExecuteCommandParams("profiler", Collections.singletonList(mode.toString())))
				.thenApply(Boolean.class::cast);
	}

	/**
	 * Waits for the build to finish.
	 */
	public CompletableFuture<String> waitForBuild() {
		return executeCommandWithStringResult("waitForBuild", List.of());
	}

	/**
	 * Waits for the reconciliation to finish.
	 */
	public CompletableFuture<String> waitForReconciliation() {
		return executeCommandWithStringResult("waitForReconciliation", List.of());
	}

	/**
	 * A non-String result becomes an error message string instead of failing the future. A null
	 * result reaches getClass, so the future then completes exceptionally with
	 * NullPointerException.
	 */
	private CompletableFuture<String> executeCommandWithStringResult(String command, List<Object> params) {
		ExecuteCommandParams commandParams = new ExecuteCommandParams(command, params);
		return delegate.executeCommand(commandParams)
				.thenApply(it -> (it instanceof String) ? (String) it
						: "Error: Expected <String> but was " + it.getClass().getSimpleName());
    }

    /**
     * Folders and configurations are collected in the map's iteration order.
     */
    private static InitializeParams createInitializationParams(Map<Project, File> projects, boolean trace) {
        InitializeParams initializeParams = new InitializeParams();

        initializeParams.setCapabilities(Capabilities.defaultClientCapabilities());

        initializeParams.setTrace(Boolean.toString(trace));

        List<ProjectConfigurationUtil.ProjectConfiguration> configurations = new ArrayList<>();
        List<WorkspaceFolder> workspaceFolders = new ArrayList<>();

        for (Map.Entry<Project, File> projectDescription : projects.entrySet()) {
            File workspaceFolder = projectDescription.getValue();
            Project project = projectDescription.getKey();

            URI workspaceUri = URI_UTILS.withEmptyAuthority(URI.createFileURI(workspaceFolder.getAbsolutePath()));
            String workspaceFolderUri = UriUtil.toFolderURI(workspaceUri).toString();

            try {
                // A project whose configuration fails JSON validation is logged and skipped, but
                // its folder is still added below. Initialization then goes ahead with fewer
                // configurations than workspace folders.
                configurations.add(ProjectConfigurationUtil.getProjectConfiguration(project, workspaceFolderUri));
            } catch (JsonValidatingException | JsonProcessingException e) {
                logger.error("Invalid project configuration found for project " + workspaceFolderUri, e);
            }
            workspaceFolders.add(new WorkspaceFolder(workspaceFolderUri));
        }

        initializeParams.setInitializationOptions(ProjectConfigurationUtil.getProjectConfigurations(configurations));
        initializeParams.setWorkspaceFolders(workspaceFolders);

        logger.debug("Initializing project with parameters: " + initializeParams.toString());
        return initializeParams;
    }

    /**
     * Errors from all files and include paths are gathered first, so one IOException reports every
     * problem, joined by newlines, instead of stopping at the first. With no errors the method
     * simply returns.
     */
    public static void validateSemantically(File workspaceFolder, Project project) throws IOException {
        ImmutableList.Builder<String> errorAccumulator = ImmutableList.builder();

        validateUris(workspaceFolder, project, errorAccumulator);

        ImmutableList<String> errors = errorAccumulator.build();
        if (errors.isEmpty()) {
            return;
        }

        throw new IOException("There were validation errors for the project: "
                + Joiner.on("\n").join(errors));
    }

    /**
     * Verilog sequences have their files checked for existence and their include paths checked as
     * directories. VHDL sequences only have their files checked.
     */
    private static void validateUris(File workspaceFolder, Project project, ImmutableList.Builder<String> errorAccumulator) {
        VerilogProjectInfo verilogProjectInfo = project.getVerilogProjectInfo();
        // Null project infos, sequences, file lists and preprocessor settings are skipped rather than
        // treated as errors.
        if (verilogProjectInfo != null && verilogProjectInfo.getVerilogSequences() != null) {
	        for (VerilogSequence verilogSequence : verilogProjectInfo.getVerilogSequences()) {
	            if(verilogSequence.getVerilogFiles() != null) {
	            	for (VerilogFile verilogFile : verilogSequence.getVerilogFiles()) {
	            		validateFile(workspaceFolder, errorAccumulator, verilogFile);
	            	}
	            }
	            PreprocessorSetting preprocessorSettings = verilogSequence.getPreprocessorSettings();
	            List<String> includePaths = preprocessorSettings == null ? null : preprocessorSettings.getIncludePaths();
	            if (includePaths != null) {
	                for(String includePath : includePaths) {
	                    validateIncludePath(workspaceFolder, errorAccumulator, includePath);
	                }
	            }
	        }
        }

        VhdlProjectInfo vhdlProjectInfo = project.getVhdlProjectInfo();
        if(vhdlProjectInfo != null && vhdlProjectInfo.getVhdlSequences() != null) {
	        for (VhdlSequence vhdlSequence : vhdlProjectInfo.getVhdlSequences()) {
	            if(vhdlSequence.getVhdlFiles() != null) {
	            	for (VhdlFile vhdlFile : vhdlSequence.getVhdlFiles()) {
	            		validateFile(workspaceFolder, errorAccumulator, vhdlFile);
	            	}
	            }
	        }
        }
    }

    private static void validateIncludePath(File workspaceFolder,
            ImmutableList.Builder<String> errorAccumulator, String includePath) {
        // java.net.URI.create throws IllegalArgumentException on a malformed string, and that
        // exception escapes instead of being added to the accumulator.
        Path path = Marshalling.uriToPath(workspaceFolder, java.net.URI.create(includePath));
        if (!path.toFile().isDirectory()) {
            errorAccumulator.add(String.format("Include path directory \"%s\" is not a directory", path.toString()));
        }
    }

    private static void validateFile(File workspaceFolder, ImmutableList.Builder<String> errorAccumulator, Object file) {
        
        // The parameter is Object so one method serves both VerilogFile and VhdlFile, with
        // FileUtil.getUri extracting the URI. Only existence is tested, so a directory at that
        // path also passes.
        String uri = FileUtil.getUri(file);
        Path path = Marshalling.uriToPath(workspaceFolder, java.net.URI.create(uri));
        if (!path.toFile().exists()) {
            errorAccumulator.add(String.format("File \"%s\" does not exist", path.toString()));
        }
    }

}
