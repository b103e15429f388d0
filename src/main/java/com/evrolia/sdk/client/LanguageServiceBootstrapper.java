/*
 * Starts the language server as a supervised Java process and tracks the port that each started
 * instance reports. The process manager calls back into initializationPerformed or the timeout and
 * interrupt hooks. These complete or replace the volatile port and life-support futures that
 * subclasses chain their connections onto. When the server reports a deadman's port, a
 * life-support link is connected before the main port is published. close destroys the process,
 * cancels pending futures and ends any connected life support.
 */
package com.evrolia.sdk.client;

import com.google.common.collect.ImmutableList;
import com.evrolia.lcm.IProcessManagerListener;
import com.evrolia.lcm.JavaProcessConfiguration;
import com.evrolia.lcm.LifeSupport;
import com.evrolia.lcm.LspServerJavaProcessManager;
import com.evrolia.lcm.LspServerStartupResult;
import com.evrolia.lcm.ProcessInitializationListener;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/*
 * Base to support bootstrapping on the client side.
 */
abstract class LanguageServiceBootstrapper implements ProcessInitializationListener<LspServerStartupResult>,
	ILifeCycleManaged {
	private static final Logger logger = Logger.getLogger(LanguageServiceBootstrapper.class);

	protected final LspServerJavaProcessManager manager;
	/**
	 * Completed with the server's main port by initializationPerformed. It is volatile because a
	 * timeout, interrupt or restart replaces it from another thread; each caller chains on
	 * whichever future is current at call time.
	 */
	protected volatile CompletableFuture<Integer> portNumFut;
	/**
	 * Completed only when the server reports a deadman's port; it is replaced together with
	 * portNumFut so both describe the same server instance.
	 */
	private volatile CompletableFuture<LifeSupport> lifeSupportFut = new CompletableFuture<LifeSupport>();

	public LanguageServiceBootstrapper(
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
		portNumFut = new CompletableFuture<Integer>();
		JavaProcessConfiguration processConfiguration = new JavaProcessConfiguration.Builder()
			.initializationTimeOut(initTimeOut)
			.watchdogPingsPerMinute(600) // 10 times a second
			.javaCommand(javaCommand)
			.mainClassName("com.evrolia.lsp.server.BootstrappedLspServer")
			.classpath(classpath)
			.vmArgs(vmArgs)
			.mainArgs(initMainArgs(traceFile, allowSuicide, dataLocationOpt, enableOnDiskCaching))
			.maxRestartTime(maxRestartTime)
			.restartBaseTimeOut(restartBaseTimeOut)
			.build();
		// Passes this bootstrapper as the manager's initialization listener.
		manager = new LspServerJavaProcessManager(managerListener, this, processConfiguration);
	}

	/**
	 * Builds the server's command-line flags in a fixed order: trace file, deadman's trigger,
	 * on-disk caching, then data location. For example, no trace file, allowSuicide true, caching
	 * off and data location /srv/d give [--enable-deadmans-trigger, --data-location=/srv/d].
	 */
	public static ImmutableList<String> initMainArgs(
		Optional<File> traceFile,
		boolean allowSuicide,
		Optional<File> dataLocationOpt,
		boolean enableOnDiskCaching
	) {
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		if (traceFile.isPresent()) {
			builder.add("-t");
			builder.add(traceFile.get().toString());
		}
		if (allowSuicide) {
			builder.add("--enable-deadmans-trigger");
		}
		if (enableOnDiskCaching) {
			builder.add("--enable-on-disk-caching");
		}
		dataLocationOpt.ifPresent(dataLocation -> builder.add("--data-location=" + dataLocation.getAbsolutePath()));
		return builder.build();
	}

	@Override
	public void initializationPerformed(LspServerStartupResult result) {
		// A restarted server reports again; later callers get its port instead of the dead one's.
		if (portNumFut.isDone()) {
			portNumFut = new CompletableFuture<Integer>();
			lifeSupportFut = new CompletableFuture<LifeSupport>();
		}
		// The port future is completed only after life support is connected, so no client connects
		// before the link is up.
		if (result.getDeadmansPort().isPresent()) {
			logger.info("The LSP server was started with an enabled deadman's trigger.  Starting life support. ");
			LifeSupport lifeSupport = new LifeSupport(result.getDeadmansPort().getAsInt());
			lifeSupport.startLifeSupport();
			try {
				lifeSupport.getLifeSupportConnected().get(5, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				logger.error("Connecting life support to the server failed", e);
				lifeSupport.end();
				// Cancelling fails any callers already chained on this port, rather than leaving
				// them waiting on a server whose life support did not connect.
				portNumFut.cancel(true);
				throw new RuntimeException(e);
			}

			lifeSupportFut.complete(lifeSupport);
		} else {
			logger.info("The LSP server was started without the deadman's trigger.");
		}
		logger.info("Connection was established with the server over port number : " + result.getMainPort());
		portNumFut.complete(result.getMainPort());
	}

	public void initializationTimedout() {
		logger.warn("Initialization timed out.");
		// Fresh futures make later callers wait for the next successful start; futures already
		// handed out are not completed here.
		portNumFut = new CompletableFuture<Integer>();
		lifeSupportFut = new CompletableFuture<LifeSupport>();
	}

	public void initializationInterrupted(InterruptedException e) {
		logger.warn("Initialization got interrupted.");
		portNumFut = new CompletableFuture<Integer>();
		lifeSupportFut = new CompletableFuture<LifeSupport>();
	}

	/**
	 * Returns a dependent future that ends the life support once lifeSupportFut completes
	 * normally; on cancellation or failure ls is null and nothing is ended.
	 */
	private CompletableFuture<LifeSupport> endOfLifeSupportRequested() {
		return lifeSupportFut.whenComplete((ls, exc) -> {
			if (ls != null)
				ls.end();
		});
	}

	@Override
	public void close() {
		manager.destroy();
		// Cancel has no effect on a future that has already completed, so a connected life support
		// stays until endOfLifeSupportRequested ends it below. A life support that never connected
		// surfaces as a CancellationException instead.
		portNumFut.cancel(true);
		lifeSupportFut.cancel(true);
		try {
			endOfLifeSupportRequested().get(5, TimeUnit.SECONDS);
		} catch (CancellationException e) {
			logger.debug("Life support was not initialized and now got canceled");
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			logger.info("Requested that life support for server be terminated failed: ", e);
		}
	}

	@Override
	public void announceExit() {
		manager.announceExit();
	}
}
