package com.evrolia.hdt.epl.lsp4j;

import org.eclipse.lsp4j.jsonrpc.Launcher;

/**
 * The start of a {@link Launcher.Builder} chain that needs no type argument: the remote interface
 * given to {@link #setRemoteInterface(Class)} fixes the type of the launcher. lsp4j's builder does
 * the rest of the work.
 */
public class PatchedLauncherBuilder {
	private Object localService;

	public PatchedLauncherBuilder setLocalService(Object localService) {
		this.localService = localService;
		return this;
	}

	public <T> Launcher.Builder<T> setRemoteInterface(Class<? extends T> remoteInterface) {
		return new Launcher.Builder<T>().setLocalService(localService).setRemoteInterface(remoteInterface);
	}
}
