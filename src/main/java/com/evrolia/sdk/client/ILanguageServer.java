/*
 * One type joining LSP4J's server, workspace and text document service interfaces.
 */
package com.evrolia.sdk.client;

import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

public interface ILanguageServer extends LanguageServer, WorkspaceService, TextDocumentService {}
