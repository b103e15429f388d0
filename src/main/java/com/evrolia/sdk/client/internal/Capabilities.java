/*
 * Builds the Language Server Protocol capability set that this SDK's client advertises to a server
 * during initialization, using LSP4J's capability model. defaultClientCapabilities is the entry
 * point: it combines a workspace section and a text-document section, and each of those is filled
 * by calling one small factory per feature. Every factory creates new objects on each call, so a
 * caller can adjust the returned tree without affecting later calls. Unless a factory sets a value
 * explicitly, LSP4J leaves it null, which means the capability is not declared. No state is
 * shared, and the factories can be called in any order.
 */
package com.evrolia.sdk.client.internal;

import com.google.common.collect.ImmutableList;
import com.evrolia.hdt.epl.syntaxcoloring.SemanticTokenModifier;
import com.evrolia.hdt.epl.syntaxcoloring.SemanticTokenType;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;

/**
 * Holds only static factories; the private constructor prevents instances.
 */
public final class Capabilities {
	private Capabilities() {
		// Don't instantiate
	}

	/**
	 * The third constructor argument is LSP4J's experimental capabilities slot, which is left null
	 * so that nothing non-standard is advertised.
	 */
	public static ClientCapabilities defaultClientCapabilities() {
		final WorkspaceClientCapabilities workspaceCap = defaultWorkspaceClientCapabilities();
		final TextDocumentClientCapabilities textDocCap = defaultTextDocumentCapabilities();
		return new ClientCapabilities(workspaceCap, textDocCap, null);
	}

	/**
	 * Package-private unlike the other factories, so code outside this package can reach it only
	 * through defaultClientCapabilities. Each setter fills an independent field, so their order
	 * does not matter. dynamicRegistration is turned off in almost every sub-capability, which
	 * means the server has to declare those features statically in its initialize result instead
	 * of registering them later.
	 */
	static TextDocumentClientCapabilities defaultTextDocumentCapabilities() {
		TextDocumentClientCapabilities textDocCap = new TextDocumentClientCapabilities();
		textDocCap.setCodeAction(defaultCodeActionCapabilities());
		textDocCap.setCodeLens(defaultCodeLensCapabilities());
		textDocCap.setColorProvider(defaultColorProviderCapabilities());
		textDocCap.setCompletion(defaultCompletionCapabilities());
		textDocCap.setDefinition(defaultDefinitionCapabilities());
		textDocCap.setDocumentHighlight(defaultDocumentHighlightCapabilities());
		textDocCap.setDocumentLink(defaultDocumentLinkCap());
		textDocCap.setDocumentSymbol(defaultDocumentSymbolCapabilities());
		textDocCap.setFoldingRange(defaultFoldingRangeCapabilities());
		textDocCap.setFormatting(defaultFormattingCapabilities());
		textDocCap.setHover(defaultHoverCapabilities());
		textDocCap.setImplementation(defaultImplementationCapabilities());
		textDocCap.setOnTypeFormatting(defaultOnTypeFormattingCapabilities());
		textDocCap.setPublishDiagnostics(defaultPublishDiagnosticsCapabilities());
		textDocCap.setRangeFormatting(defaultRangeFormattingCapabilities());
		textDocCap.setReferences(defaultReferencesCapabilities());
		textDocCap.setRename(defaultRenameCapabilities());
		textDocCap.setSemanticTokens(defaultSemanticHighlightingCapabilities());
		textDocCap.setSignatureHelp(defaultSignatureHelpCapabilities());
		textDocCap.setSynchronization(defaultSynchronizationCapabilities());
		textDocCap.setTypeDefinition(defaultTypeDefinitionCapabilities());
		return textDocCap;
	}

	public static TypeDefinitionCapabilities defaultTypeDefinitionCapabilities() {
		TypeDefinitionCapabilities typeDefinitionCap = new TypeDefinitionCapabilities();

		// Only dynamic registration is set; link support is left undeclared.
		typeDefinitionCap.setDynamicRegistration(false);
		return typeDefinitionCap;
	}

	public static SynchronizationCapabilities defaultSynchronizationCapabilities() {
		// All four flags are false, so the client declares that it sends no didSave, willSave or
		// willSaveWaitUntil notifications, only the basic open, change and close events.
		SynchronizationCapabilities synchronizationCap = new SynchronizationCapabilities();
		synchronizationCap.setDidSave(false);
		synchronizationCap.setDynamicRegistration(false);
		synchronizationCap.setWillSave(false);
		synchronizationCap.setWillSaveWaitUntil(false);
		return synchronizationCap;
	}

	public static SignatureHelpCapabilities defaultSignatureHelpCapabilities() {
		SignatureHelpCapabilities signatureHelpCap = new SignatureHelpCapabilities();

		signatureHelpCap.setDynamicRegistration(false);
		signatureHelpCap.setSignatureInformation(defaultSignatureInformationCapabilities());
		return signatureHelpCap;
	}

	/**
	 * Documentation formats are listed in order of preference: markdown is preferred and plaintext
	 * is the fallback.
	 */
	public static SignatureInformationCapabilities defaultSignatureInformationCapabilities() {
		SignatureInformationCapabilities signatureInformationCap = new SignatureInformationCapabilities();
		signatureInformationCap.setDocumentationFormat(ImmutableList.of("markdown", "plaintext"));
		return signatureInformationCap;
	}

	/**
	 * Semantic-token support is derived from the EPL syntax-colouring enums, so adding a constant
	 * there automatically adds a legend entry here.
	 */
	public static SemanticTokensCapabilities defaultSemanticHighlightingCapabilities() {
		// The boolean constructor argument declares support for full-document token requests;
		// range and delta requests are left undeclared.
		SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests(true);

		// Each name comes from the enum constant's toString(), not from name(), and is lowercased
		// with Locale.ROOT so that the result does not depend on the JVM's default locale. For
		// example, a constant whose toString() is FOO_BAR becomes "foo_bar".
		List<String> tokenTypes = Stream.of(SemanticTokenType.values())
			.map(it -> it.toString().toLowerCase(Locale.ROOT))
			.collect(Collectors.toList());
		List<String> tokenModifiers = Stream.of(SemanticTokenModifier.values())
			.map(it -> it.toString().toLowerCase(Locale.ROOT))
			.collect(Collectors.toList());
		// "relative" is the token format defined by LSP, in which positions are encoded as deltas
		// from the previous token.
		List<String> formats = List.of("relative");

		return new SemanticTokensCapabilities(requests, tokenTypes, tokenModifiers, formats);
	}

	public static RenameCapabilities defaultRenameCapabilities() {
		// prepareSupport is false, so the server should expect plain rename requests and no
		// prepareRename round trip.
		RenameCapabilities renameCap = new RenameCapabilities();
		renameCap.setDynamicRegistration(false);
		renameCap.setPrepareSupport(false);
		return renameCap;
	}

	public static ReferencesCapabilities defaultReferencesCapabilities() {
		ReferencesCapabilities referencesCap = new ReferencesCapabilities();
		referencesCap.setDynamicRegistration(false);
		return referencesCap;
	}

	public static RangeFormattingCapabilities defaultRangeFormattingCapabilities() {
		RangeFormattingCapabilities rangeFormattingCap = new RangeFormattingCapabilities();
		rangeFormattingCap.setDynamicRegistration(false);

		return rangeFormattingCap;
	}

	public static PublishDiagnosticsCapabilities defaultPublishDiagnosticsCapabilities() {
		PublishDiagnosticsCapabilities publishDiagnosticsCap = new PublishDiagnosticsCapabilities();
		// Declares that diagnostics may carry related-information locations pointing to other
		// places in the code.
		publishDiagnosticsCap.setRelatedInformation(true);
		return publishDiagnosticsCap;
	}

	public static OnTypeFormattingCapabilities defaultOnTypeFormattingCapabilities() {
		OnTypeFormattingCapabilities onTypeFormattingCap = new OnTypeFormattingCapabilities();
		onTypeFormattingCap.setDynamicRegistration(false);
		return onTypeFormattingCap;
	}

	public static ImplementationCapabilities defaultImplementationCapabilities() {
		ImplementationCapabilities implementationCap = new ImplementationCapabilities();
		implementationCap.setDynamicRegistration(false);
		return implementationCap;
	}

	public static HoverCapabilities defaultHoverCapabilities() {
		HoverCapabilities hoverCap = new HoverCapabilities();
		// Hover content is accepted in the same preference order as signature help: markdown
		// first, plaintext second.
		hoverCap.setContentFormat(ImmutableList.of("markdown", "plaintext"));
		hoverCap.setDynamicRegistration(false);
		return hoverCap;
	}

	public static FormattingCapabilities defaultFormattingCapabilities() {
		FormattingCapabilities formattingCap = new FormattingCapabilities();
		formattingCap.setDynamicRegistration(false);
		return formattingCap;
	}

	public static FoldingRangeCapabilities defaultFoldingRangeCapabilities() {
		FoldingRangeCapabilities foldingRangeCap = new FoldingRangeCapabilities();
		foldingRangeCap.setDynamicRegistration(false);
		// lineFoldingOnly is false, so ranges may start and end partway through a line and not
		// only at whole lines.
		foldingRangeCap.setLineFoldingOnly(false);
		// Tells the server that the client prefers at most 1000 folding ranges per document; the
		// limit is a hint to the server, and nothing here enforces it.
		foldingRangeCap.setRangeLimit(1000);
		return foldingRangeCap;
	}

	public static DocumentSymbolCapabilities defaultDocumentSymbolCapabilities() {
		DocumentSymbolCapabilities documentSymbolCap = new DocumentSymbolCapabilities();
		documentSymbolCap.setDynamicRegistration(false);
		// Allows the server to return nested DocumentSymbol trees instead of a flat list of symbol
		// entries.
		documentSymbolCap.setHierarchicalDocumentSymbolSupport(true);
		SymbolKindCapabilities symbolKindCap = defaultSymbolKindCapabilities();
		documentSymbolCap.setSymbolKind(symbolKindCap);
		return documentSymbolCap;
	}

	/**
	 * Advertises every SymbolKind that LSP4J defines. Document symbols use this full set, while
	 * workspace symbols in defaultSymbolCapabilities use an empty list.
	 */
	public static SymbolKindCapabilities defaultSymbolKindCapabilities() {
		SymbolKindCapabilities symbolKindCap = new SymbolKindCapabilities();
		symbolKindCap.setValueSet(ImmutableList.copyOf(SymbolKind.values()));
		return symbolKindCap;
	}

	public static DocumentLinkCapabilities defaultDocumentLinkCap() {
		DocumentLinkCapabilities documentLinkCap = new DocumentLinkCapabilities();
		documentLinkCap.setDynamicRegistration(false);
		return documentLinkCap;
	}

	public static DocumentHighlightCapabilities defaultDocumentHighlightCapabilities() {
		DocumentHighlightCapabilities documentHighlightCap = new DocumentHighlightCapabilities();
		documentHighlightCap.setDynamicRegistration(false);
		return documentHighlightCap;
	}

	public static DefinitionCapabilities defaultDefinitionCapabilities() {
		DefinitionCapabilities definitionCap = new DefinitionCapabilities();
		definitionCap.setDynamicRegistration(false);
		return definitionCap;
	}

	public static CompletionCapabilities defaultCompletionCapabilities() {
		CompletionCapabilities completionCap = new CompletionCapabilities();
		completionCap.setCompletionItem(defaultCompletionItemCapabilities());
		completionCap.setCompletionItemKind(defaultCompletionItemKindCapabilities());
		// contextSupport makes the client send the completion trigger kind and trigger character
		// with each request.
		completionCap.setContextSupport(true);
		completionCap.setDynamicRegistration(false);
		return completionCap;
	}

	public static CompletionItemKindCapabilities defaultCompletionItemKindCapabilities() {
		CompletionItemKindCapabilities completionItemKindCap = new CompletionItemKindCapabilities();
		// As with symbol kinds, the value set is every CompletionItemKind constant known to LSP4J.
		completionItemKindCap.setValueSet(ImmutableList.copyOf(CompletionItemKind.values()));
		return completionItemKindCap;
	}

	public static CompletionItemCapabilities defaultCompletionItemCapabilities() {
		CompletionItemCapabilities completionItemCap = new CompletionItemCapabilities();
		// Declares commit characters, deprecated flags, preselection and snippet insert text as
		// supported in completion items. Documentation formats follow the same
		// markdown-then-plaintext preference used elsewhere.
		completionItemCap.setCommitCharactersSupport(true);
		completionItemCap.setDeprecatedSupport(true);
		completionItemCap.setDocumentationFormat(ImmutableList.of("markdown", "plaintext"));
		completionItemCap.setPreselectSupport(true);
		completionItemCap.setSnippetSupport(true);
		return completionItemCap;
	}

	public static ColorProviderCapabilities defaultColorProviderCapabilities() {
		ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
		colorProvider.setDynamicRegistration(false);
		return colorProvider;
	}

	public static CodeLensCapabilities defaultCodeLensCapabilities() {
		CodeLensCapabilities codeLensCap = new CodeLensCapabilities();
		codeLensCap.setDynamicRegistration(false);
		return codeLensCap;
	}

	public static CodeActionCapabilities defaultCodeActionCapabilities() {
		CodeActionCapabilities codeActionCap = new CodeActionCapabilities();
		// The literal-support object is attached without a code-action kind value set.
		CodeActionLiteralSupportCapabilities codeActionLiteralSupportCap = new CodeActionLiteralSupportCapabilities();
		codeActionCap.setCodeActionLiteralSupport(codeActionLiteralSupportCap);
		return codeActionCap;
	}

	public static WorkspaceClientCapabilities defaultWorkspaceClientCapabilities() {
		// applyEdit and configuration are false, so the client does not accept server-initiated
		// workspace/applyEdit or workspace/configuration requests. workspaceFolders is true, so
		// the server may rely on multi-root folder information.
		WorkspaceClientCapabilities workspaceCap = new WorkspaceClientCapabilities();
		workspaceCap.setApplyEdit(false);
		workspaceCap.setConfiguration(false);
		workspaceCap.setDidChangeConfiguration(defaultDidChangeConfigurationCapabilities());
		workspaceCap.setDidChangeWatchedFiles(defaultDidChangeWatchedFilesCapabilities());
		workspaceCap.setExecuteCommand(defaultExecuteCommandCapabilities());
		workspaceCap.setSymbol(defaultSymbolCapabilities());
		workspaceCap.setWorkspaceEdit(defaultWorkspaceEditCapabilities());
		workspaceCap.setWorkspaceFolders(true);
		return workspaceCap;
	}

	public static WorkspaceEditCapabilities defaultWorkspaceEditCapabilities() {
		WorkspaceEditCapabilities workspaceEditCap = new WorkspaceEditCapabilities();
		workspaceEditCap.setDocumentChanges(false);
		// Under the "abort" failure mode, applying an edit stops at the first change that fails.
		// Changes already applied before that point are not rolled back.
		workspaceEditCap.setFailureHandling("abort");
		// Declares that the client can create, delete and rename files as part of a workspace
		// edit, while documentChanges is set to false.
		workspaceEditCap.setResourceOperations(ImmutableList.of("create", "delete", "rename"));
		return workspaceEditCap;
	}

	public static SymbolCapabilities defaultSymbolCapabilities() {
		SymbolCapabilities symbolCap = new SymbolCapabilities();
		symbolCap.setDynamicRegistration(false);
		// Workspace symbols get an explicitly empty kind list, unlike document symbols, which
		// receive the full set from defaultSymbolKindCapabilities.
		SymbolKindCapabilities symbolKindCap = new SymbolKindCapabilities(ImmutableList.of());
		symbolCap.setSymbolKind(symbolKindCap);
		return symbolCap;
	}

	public static ExecuteCommandCapabilities defaultExecuteCommandCapabilities() {
		ExecuteCommandCapabilities executeCommandCap = new ExecuteCommandCapabilities();
		executeCommandCap.setDynamicRegistration(false);
		return executeCommandCap;
	}

	public static DidChangeWatchedFilesCapabilities defaultDidChangeWatchedFilesCapabilities() {
		DidChangeWatchedFilesCapabilities didChangeWatchedFilesCap = new DidChangeWatchedFilesCapabilities();
		didChangeWatchedFilesCap.setDynamicRegistration(false);
		return didChangeWatchedFilesCap;
	}

	public static DidChangeConfigurationCapabilities defaultDidChangeConfigurationCapabilities() {
		DidChangeConfigurationCapabilities didChangeCap = new DidChangeConfigurationCapabilities();
		didChangeCap.setDynamicRegistration(false);
		return didChangeCap;
	}
}
