package com.evrolia.lcm;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start-up report of a language server: the line it writes to its standard output once its
 * sockets listen, "LSP-SERVER-STARTED main-port=N", followed by " deadmans-port=M" when the
 * deadman's trigger is on.
 */
public class LspServerStartupResult {
	private static final Pattern REPORT = Pattern.compile("LSP-SERVER-STARTED main-port=(\\d+)(?: deadmans-port=(\\d+))?");

	private final int mainPort;
	private final OptionalInt deadmansPort;

	public LspServerStartupResult(int mainPort, OptionalInt deadmansPort) {
		this.mainPort = mainPort;
		this.deadmansPort = deadmansPort;
	}

	/**
	 * Empty for any line that is not a start-up report.
	 */
	public static Optional<LspServerStartupResult> parse(String line) {
		Matcher matcher = REPORT.matcher(line.trim());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		OptionalInt deadmansPort = matcher.group(2) == null ? OptionalInt.empty()
			: OptionalInt.of(Integer.parseInt(matcher.group(2)));
		return Optional.of(new LspServerStartupResult(Integer.parseInt(matcher.group(1)), deadmansPort));
	}

	public int getMainPort() {
		return mainPort;
	}

	public OptionalInt getDeadmansPort() {
		return deadmansPort;
	}
}
