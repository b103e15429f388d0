package com.evrolia.lcm;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Starts a language server as a child Java process at once, hands its start-up report to the
 * initialization listener and restarts it when it ends without an announced exit.
 */
public class LspServerJavaProcessManager {
	private static final Logger logger = Logger.getLogger(LspServerJavaProcessManager.class);

	private final IProcessManagerListener managerListener;
	private final ProcessInitializationListener<LspServerStartupResult> initializationListener;
	private final JavaProcessConfiguration configuration;
	/** Looks at the process and runs the delayed restarts. Shut down once destroyed. */
	private final ScheduledExecutorService watchdog;
	/** Reads the processes' output and waits for their reports; shutting it down interrupts a wait. */
	private final ExecutorService processThreads;
	/** Null while a restart is pending, after an announced exit and once destroyed. */
	private Process process;
	private int restartsInARow;
	private volatile boolean exitAnnounced;

	public LspServerJavaProcessManager(
		IProcessManagerListener managerListener,
		ProcessInitializationListener<LspServerStartupResult> initializationListener,
		JavaProcessConfiguration configuration
	) throws IOException {
		this.managerListener = managerListener;
		this.initializationListener = initializationListener;
		this.configuration = configuration;
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("LSP server process manager %d")
			.setDaemon(true)
			.build();
		watchdog = Executors.newSingleThreadScheduledExecutor(threadFactory);
		processThreads = Executors.newCachedThreadPool(threadFactory);
		start();
		long period = TimeUnit.MINUTES.toMillis(1) / configuration.getWatchdogPingsPerMinute();
		watchdog.scheduleAtFixedRate(this::watch, period, period, TimeUnit.MILLISECONDS);
	}

	private synchronized void start() throws IOException {
		logger.info("Starting the LSP server: " + Joiner.on(' ').join(configuration.getCommandLine()));
		Process started = new ProcessBuilder(configuration.getCommandLine()).redirectErrorStream(true).start();
		process = started;
		CompletableFuture<LspServerStartupResult> report = new CompletableFuture<LspServerStartupResult>();
		processThreads.execute(() -> readOutput(started, report));
		processThreads.execute(() -> awaitInitialization(started, report));
	}

	/**
	 * The first start-up report completes the future; every other line goes to the log.
	 */
	private void readOutput(Process started, CompletableFuture<LspServerStartupResult> report) {
		try (BufferedReader output = new BufferedReader(
			new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = output.readLine(); line != null; line = output.readLine()) {
				Optional<LspServerStartupResult> result = LspServerStartupResult.parse(line);
				if (result.isPresent() && !report.isDone()) {
					report.complete(result.get());
				} else {
					logger.info("LSP server: " + line);
				}
			}
		} catch (IOException e) {
			logger.debug("Reading the LSP server's output stopped", e);
		}
		report.completeExceptionally(new IOException("The LSP server ended before it reported its ports"));
	}

	private void awaitInitialization(Process started, CompletableFuture<LspServerStartupResult> report) {
		LspServerStartupResult result;
		try {
			result = report.get(configuration.getInitializationTimeOut().toMillis(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			initializationListener.initializationInterrupted(e);
			return;
		} catch (TimeoutException e) {
			initializationListener.initializationTimedout();
			replaceTimedOut(started);
			return;
		} catch (ExecutionException e) {
			// The watchdog restarts a process that ended before it reported.
			logger.warn(e.getCause().getMessage());
			return;
		}
		synchronized (this) {
			restartsInARow = 0;
		}
		try {
			initializationListener.initializationPerformed(result);
		} catch (RuntimeException e) {
			// The watchdog restarts the process ended here.
			logger.error("Initialization of the LSP server failed; ending it", e);
			started.destroy();
		}
	}

	private synchronized void replaceTimedOut(Process timedOut) {
		if (process != timedOut || watchdog.isShutdown()) {
			return;
		}
		timedOut.destroyForcibly();
		restart();
	}

	private synchronized void watch() {
		if (process == null || process.isAlive()) {
			return;
		}
		int exitValue = process.exitValue();
		process = null;
		if (exitAnnounced) {
			logger.info("The LSP server exited as announced, with exit value " + exitValue);
			return;
		}
		// The delay doubles with each restart in a row, until a restarted server reports again.
		Duration delay = configuration.getRestartBaseTimeOut().multipliedBy(1L << Math.min(restartsInARow, 20));
		if (delay.compareTo(configuration.getMaxRestartTime()) > 0) {
			delay = configuration.getMaxRestartTime();
		}
		restartsInARow++;
		logger.warn("The LSP server ended unexpectedly with exit value " + exitValue + "; restarting it in " + delay);
		watchdog.schedule(this::restart, delay.toMillis(), TimeUnit.MILLISECONDS);
		managerListener.processTerminatedUnexpectedly(exitValue, delay);
	}

	private synchronized void restart() {
		if (watchdog.isShutdown()) {
			return;
		}
		try {
			start();
		} catch (IOException e) {
			logger.error("Restarting the LSP server failed", e);
		}
	}

	/**
	 * The next end of the process is expected: it is neither restarted nor reported.
	 */
	public void announceExit() {
		exitAnnounced = true;
	}

	/**
	 * Stops watching and ends the process, waiting up to five seconds for its end.
	 */
	public synchronized void destroy() {
		watchdog.shutdownNow();
		processThreads.shutdownNow();
		if (process != null) {
			process.destroy();
			try {
				process.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}
}
