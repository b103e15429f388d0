package com.evrolia.sdk.client;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.services.LanguageClient;

/**
 * This is the factory class of the {@link LanguageServiceProvider}s.  This instance can already exist without any active
 * language server instance.  The {@link LanguageServiceProvider} however need an established connection to a language
 * server to be useful.  As language server instances may die, they need to be restart.  The language server restart
 * time can be configured through this factory class.
 */
public interface ILanguageServiceProviderProvider extends ILifeCycleManaged {
	/**
	 * Each call builds a new provider bound to the given client. The future waits until the server
	 * has reported its port, so it may stay pending while the server starts.
	 */
	public CompletableFuture<LanguageServiceProvider> getLanguageServiceProvider(LanguageClient languageClient);
}
