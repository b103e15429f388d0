/*
 * Checks that the default client capabilities advertise exactly these semantic token types and
 * modifiers.
 */
package com.evrolia.sdk.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.junit.jupiter.api.Test;

class CapabilitiesTest {
	@Test
	void semanticTokensAdvertiseTheOneWordStandardTypesAndModifiers() {
		// Lists are compared with equals, so the order and the count of entries must both match.
		SemanticTokensCapabilities tokens = Capabilities.defaultClientCapabilities().getTextDocument().getSemanticTokens();
		assertEquals(List.of("namespace", "type", "class", "enum", "interface", "struct", "parameter", "variable",
			"property", "event", "function", "method", "macro", "keyword", "modifier", "comment", "string", "number",
			"regexp", "operator"), tokens.getTokenTypes());
		assertEquals(List.of("declaration", "definition", "readonly", "static", "deprecated", "abstract", "async",
			"modification", "documentation"), tokens.getTokenModifiers());
	}
}
