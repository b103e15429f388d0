/*
 * Starts the language server in a child JVM through the client's providers and process manager,
 * then checks first start, restart after a kill, restart back-off, an orderly exit, the deadman's
 * trigger, the start-up time-out and the order of main arguments. Listener callbacks run on other
 * threads, so the tests hand their results over through futures, latches and semaphores, and every
 * wait on these is bounded at 30 seconds, well under the class-wide limit. Servers.onlyChild fails
 * when two live children exist, so each test closes its provider or destroys its manager before it
 * ends.
 */
package com.evrolia.sdk.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.evrolia.lcm.JavaProcessConfiguration;
import com.evrolia.lcm.LifeSupport;
import com.evrolia.lcm.LspServerJavaProcessManager;
import com.evrolia.lcm.LspServerStartupResult;
import com.evrolia.lcm.ProcessInitializationListener;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(120)
class ServerLifecycleTest {
	/**
	 * Main class the hand-built process manager launches; the providers choose their own main
	 * class.
	 */
	private static final String SERVER = "com.evrolia.lsp.server.BootstrappedLspServer";

	@Test
	void startedServerAnswersOnTheRawSocketOnceLifeSupportRuns() throws Exception {
		// The three durations match what the other tests expect of these positions: the
		// initialization time-out (exceeded in serverThatNeverReportsTimesOut), the restart base
		// delay (reported in killedServerIsRestartedAndANewProviderReachesIt) and the restart
		// maximum (the cap in restartDelayDoublesUpToTheMaximum).
		try (LanguageServerSocketProvider provider = new LanguageServerSocketProvider(Servers.JAVA, Servers.CLASSPATH,
			ImmutableList.of(), Duration.ofSeconds(30), Duration.ofSeconds(1), Duration.ofSeconds(5),
			(exitValue, delay) -> {}, Optional.empty(), true, Optional.empty(), false);
			Socket socket = provider.getLanguageServerSocket().get(30, SECONDS)) {
			Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(Servers.client(),
				socket.getInputStream(), socket.getOutputStream());
			// Listening must start before the request is sent, or the response is never read and
			// the get below times out.
			launcher.startListening();
			// Bare InitializeParams with no client capabilities; the test passes only if getGitSha
			// is among the commands the server advertises.
			assertTrue(launcher.getRemoteProxy().initialize(new InitializeParams()).get(30, SECONDS)
				.getCapabilities().getExecuteCommandProvider().getCommands().contains("getGitSha"));
		}
	}

	@Test
	void killedServerIsRestartedAndANewProviderReachesIt() throws Exception {
		// Starts with no permits and gains one for each initialization report, so the second
		// tryAcquire succeeds only after a second start.
		Semaphore reports = new Semaphore(0);
		CompletableFuture<Duration> heard = new CompletableFuture<Duration>();
		try (LanguageServiceProviderProvider provider = new LanguageServiceProviderProvider(Servers.JAVA,
			Servers.CLASSPATH, ImmutableList.of(), Duration.ofSeconds(30), Duration.ofMillis(200), Duration.ofSeconds(5),
			(exitValue, delay) -> heard.complete(delay), Optional.empty(), false, Optional.empty(), false) {
			@Override
			public void initializationPerformed(LspServerStartupResult result) {
				// Calling super first keeps the provider's own handling of the report; the
				// subclass only adds the count.
				super.initializationPerformed(result);
				reports.release();
			}
		}) {
			assertTrue(reports.tryAcquire(30, SECONDS));
			ProcessHandle killed = Servers.onlyChild();
			killed.destroyForcibly();
			// The first restart after the kill uses the 200 ms base delay unchanged, not a doubled
			// one.
			assertEquals(Duration.ofMillis(200), heard.get(30, SECONDS));
			assertTrue(reports.tryAcquire(30, SECONDS));

			LanguageServiceProvider session = provider.getLanguageServiceProvider(Servers.client()).get(30, SECONDS);
			session.getLanguageServer().initialize(List.of(), null, false).get(30, SECONDS);
			// A different pid proves the session reached the restarted process rather than the
			// killed one.
			assertNotEquals(killed.pid(), Servers.onlyChild().pid());
			session.close();
		}
	}

	@Test
	void restartDelayDoublesUpToTheMaximum() throws Exception {
		// The listener adds from another thread while the test reads, so a thread-safe list is
		// used.
		List<Duration> delays = new CopyOnWriteArrayList<Duration>();
		CountDownLatch fourRestarts = new CountDownLatch(4);
		// Without the server on its classpath, the process ends at once, every time.
		try (LanguageServiceProviderProvider provider = new LanguageServiceProviderProvider(Servers.JAVA,
			"no-server-here", ImmutableList.of(), Duration.ofSeconds(30), Duration.ofMillis(100), Duration.ofMillis(300),
			(exitValue, delay) -> {
				delays.add(delay);
				fourRestarts.countDown();
			}, Optional.empty(), false, Optional.empty(), false)) {
			assertTrue(fourRestarts.await(30, SECONDS));
			// Worked back-off: 100 ms, doubled to 200 ms, doubled to 400 ms and capped at 300 ms,
			// then 300 ms again. Only the first four entries are compared, because more restarts
			// can be reported before this line runs.
			assertEquals(List.of(Duration.ofMillis(100), Duration.ofMillis(200), Duration.ofMillis(300),
				Duration.ofMillis(300)), delays.subList(0, 4));
		}
	}

	@Test
	void announcedExitIsNotRestarted() throws Exception {
		// Completes only if the listener is told of an exit, which would mean a restart was
		// scheduled.
		CompletableFuture<Duration> heard = new CompletableFuture<Duration>();
		try (LanguageServiceProviderProvider provider = Servers.start((exitValue, delay) -> heard.complete(delay),
			Optional.empty())) {
			LanguageServiceProvider session = provider.getLanguageServiceProvider(Servers.client()).get(30, SECONDS);
			// Taken before the exit, since afterwards onlyChild would find no live child.
			ProcessHandle server = Servers.onlyChild();
			// LSP order: shutdown must be answered before exit is sent.
			session.getLanguageServer().shutdown().get(30, SECONDS);
			session.getLanguageServer().exit();
			server.onExit().get(30, SECONDS);
			// Five times the restart base time-out.
			Thread.sleep(1000);
			assertFalse(heard.isDone());
			// Besides no restart being reported, no live child process may remain.
			assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
		}
	}

	@Test
	void serverWithDeadmansTriggerEndsOnceLifeSupportEnds() throws Exception {
		CompletableFuture<LspServerStartupResult> report = new CompletableFuture<LspServerStartupResult>();
		// Built by hand so the test can call announceExit and destroy directly. Its main arguments
		// ask for the deadman's trigger, and 600 watchdog pings per minute is one every 100 ms.
		LspServerJavaProcessManager manager = new LspServerJavaProcessManager((exitValue, delay) -> {},
			new ProcessInitializationListener<LspServerStartupResult>() {
				@Override
				public void initializationPerformed(LspServerStartupResult result) {
					report.complete(result);
				}

				// Time-out and interruption are ignored here; either one then shows only as
				// report.get timing out below.
				@Override
				public void initializationTimedout() {
				}

				@Override
				public void initializationInterrupted(InterruptedException e) {
				}
			},
			new JavaProcessConfiguration.Builder().javaCommand(Servers.JAVA)
				.classpath(Servers.CLASSPATH)
				.vmArgs(ImmutableList.of())
				.mainClassName(SERVER)
				.mainArgs(LanguageServiceBootstrapper.initMainArgs(Optional.empty(), true, Optional.empty(), false))
				.initializationTimeOut(Duration.ofSeconds(30))
				.restartBaseTimeOut(Duration.ofSeconds(1))
				.maxRestartTime(Duration.ofSeconds(1))
				.watchdogPingsPerMinute(600)
				.build());
		try {
			// getAsInt throws when the report carries no deadman's port, which fails the test.
			LifeSupport lifeSupport = new LifeSupport(report.get(30, SECONDS).getDeadmansPort().getAsInt());
			lifeSupport.startLifeSupport();
			lifeSupport.getLifeSupportConnected().get(30, SECONDS);
			ProcessHandle server = Servers.onlyChild();
			// Half a second of life support, five watchdog intervals at 600 pings per minute, must
			// leave the server running.
			Thread.sleep(500);
			assertTrue(server.isAlive());

			// The exit is announced before life support ends, so it is announced before the server
			// can exit. The onExit wait below is the real check: if the server outlives life
			// support, it times out.
			manager.announceExit();
			lifeSupport.end();
			server.onExit().get(30, SECONDS);
		} finally {
			// In finally, so the child is ended even when an assertion or wait fails above.
			manager.destroy();
		}
	}

	@Test
	void serverThatNeverReportsTimesOut() throws Exception {
		// A JVM started with suspend=y waits for a debugger before main runs. Address port 0 picks
		// a free port.
		CountDownLatch timedOut = new CountDownLatch(1);
		// Suspended until a debugger attaches, the server never reports its ports.
		ImmutableList<String> suspended = ImmutableList.of("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:0");
		try (LanguageServiceProviderProvider provider = new LanguageServiceProviderProvider(Servers.JAVA,
			Servers.CLASSPATH, suspended, Duration.ofSeconds(1), Duration.ofSeconds(1), Duration.ofSeconds(5),
			(exitValue, delay) -> {}, Optional.empty(), false, Optional.empty(), false) {
			@Override
			public void initializationTimedout() {
				super.initializationTimedout();
				timedOut.countDown();
			}
		}) {
			assertTrue(timedOut.await(30, SECONDS));
			// After the time-out, the session future must stay incomplete.
			assertFalse(provider.getLanguageServiceProvider(Servers.client()).isDone());
		}
	}

	@Test
	void mainArgsComeInTheirFixedOrder() {
		File dataLocation = new File("data");
		// The data location is made absolute, but the trace file path is passed as given. The
		// on-disk-caching flag comes before --data-location, even though it is the later
		// parameter.
		assertEquals(List.of("-t", "trace.log", "--enable-deadmans-trigger", "--enable-on-disk-caching",
			"--data-location=" + dataLocation.getAbsolutePath()),
			LanguageServiceBootstrapper.initMainArgs(Optional.of(new File("trace.log")), true, Optional.of(dataLocation), true));
	}
}
