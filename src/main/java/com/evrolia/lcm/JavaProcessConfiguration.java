/*
 * Holds, unchanged, how a language-server child process is launched and supervised. The Builder
 * copies each setting into the final object and checks nothing, so unset references stay null and
 * the ping count stays 0. getCommandLine assembles the launch argv, while the remaining getters
 * are read by the process manager. That manager waits up to the initialization time-out for a
 * start-up report. It doubles the restart base delay per restart in a row, capped at the maximum
 * restart time. It also polls the process every minute divided by the ping count.
 */
package com.evrolia.lcm;

import com.google.common.collect.ImmutableList;

import java.time.Duration;

/**
 * How a Java process is started and watched. Built with {@link Builder}.
 */
public class JavaProcessConfiguration {
	private final String javaCommand;
	private final String classpath;
	private final String mainClassName;
	private final ImmutableList<String> vmArgs;
	private final ImmutableList<String> mainArgs;
	private final Duration initializationTimeOut;
	private final Duration restartBaseTimeOut;
	private final Duration maxRestartTime;
	/**
	 * Must be positive: the manager divides 60000 ms by it, so 0 fails there, and 4 gives a 15000
	 * ms watchdog period.
	 */
	private final int watchdogPingsPerMinute;

	private JavaProcessConfiguration(Builder builder) {
		this.javaCommand = builder.javaCommand;
		this.classpath = builder.classpath;
		this.mainClassName = builder.mainClassName;
		this.vmArgs = builder.vmArgs;
		this.mainArgs = builder.mainArgs;
		this.initializationTimeOut = builder.initializationTimeOut;
		this.restartBaseTimeOut = builder.restartBaseTimeOut;
		this.maxRestartTime = builder.maxRestartTime;
		this.watchdogPingsPerMinute = builder.watchdogPingsPerMinute;
	}

	/**
	 * The command line: java command, VM arguments, classpath, main class, main arguments.
	 */
	public ImmutableList<String> getCommandLine() {
		// Example: java "/usr/bin/java", VM args [-Xmx1g], classpath "a.jar", main class "M", main
		// args [x] gives [/usr/bin/java, -Xmx1g, -classpath, a.jar, M, x]. An unset list or string
		// makes Guava's builder throw a NullPointerException here.
		return ImmutableList.<String>builder()
			.add(javaCommand)
			.addAll(vmArgs)
			.add("-classpath", classpath, mainClassName)
			.addAll(mainArgs)
			.build();
	}

	public Duration getInitializationTimeOut() {
		return initializationTimeOut;
	}

	/**
	 * Example: a 1 s base gives restart delays of 1, 2, 4 and 8 s in a row, each limited by
	 * getMaxRestartTime.
	 */
	public Duration getRestartBaseTimeOut() {
		return restartBaseTimeOut;
	}

	public Duration getMaxRestartTime() {
		return maxRestartTime;
	}

	public int getWatchdogPingsPerMinute() {
		return watchdogPingsPerMinute;
	}

	public static class Builder {
		private String javaCommand;
		private String classpath;
		private String mainClassName;
		private ImmutableList<String> vmArgs;
		private ImmutableList<String> mainArgs;
		private Duration initializationTimeOut;
		private Duration restartBaseTimeOut;
		private Duration maxRestartTime;
		private int watchdogPingsPerMinute;

		public Builder javaCommand(String javaCommand) {
			this.javaCommand = javaCommand;
			return this;
		}

		public Builder classpath(String classpath) {
			this.classpath = classpath;
			return this;
		}

		public Builder mainClassName(String mainClassName) {
			this.mainClassName = mainClassName;
			return this;
		}

		public Builder vmArgs(ImmutableList<String> vmArgs) {
			this.vmArgs = vmArgs;
			return this;
		}

		public Builder mainArgs(ImmutableList<String> mainArgs) {
			this.mainArgs = mainArgs;
			return this;
		}

		public Builder initializationTimeOut(Duration initializationTimeOut) {
			this.initializationTimeOut = initializationTimeOut;
			return this;
		}

		public Builder restartBaseTimeOut(Duration restartBaseTimeOut) {
			this.restartBaseTimeOut = restartBaseTimeOut;
			return this;
		}

		public Builder maxRestartTime(Duration maxRestartTime) {
			this.maxRestartTime = maxRestartTime;
			return this;
		}

		public Builder watchdogPingsPerMinute(int watchdogPingsPerMinute) {
			this.watchdogPingsPerMinute = watchdogPingsPerMinute;
			return this;
		}

		/**
		 * No required setting is enforced here; gaps surface later, in getCommandLine or in the
		 * manager.
		 */
		public JavaProcessConfiguration build() {
			return new JavaProcessConfiguration(this);
		}
	}
}
