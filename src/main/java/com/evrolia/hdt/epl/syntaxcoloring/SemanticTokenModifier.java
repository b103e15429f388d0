package com.evrolia.hdt.epl.syntaxcoloring;

/**
 * The semantic token modifiers the client understands: the protocol's standard modifiers whose
 * names are one word. Lowercased, a constant's name is the modifier's name.
 */
public enum SemanticTokenModifier {
	DECLARATION,
	DEFINITION,
	READONLY,
	STATIC,
	DEPRECATED,
	ABSTRACT,
	ASYNC,
	MODIFICATION,
	DOCUMENTATION
}
