package com.evrolia.hdt.project.marshalling;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

public final class Marshalling {
	private Marshalling() {
		// Don't instantiate
	}

	/**
	 * A relative URI resolves against the workspace folder; an absolute file URI is its own path.
	 */
	public static Path uriToPath(File workspaceFolder, URI uri) {
		return uri.isAbsolute() ? Path.of(uri) : workspaceFolder.toPath().resolve(uri.getPath());
	}
}
