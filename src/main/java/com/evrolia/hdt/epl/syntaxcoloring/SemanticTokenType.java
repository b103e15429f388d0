package com.evrolia.hdt.epl.syntaxcoloring;

/**
 * The semantic token types the client understands: the protocol's standard types whose names are
 * one word. Lowercased, a constant's name is the type's name.
 */
public enum SemanticTokenType {
	NAMESPACE,
	TYPE,
	CLASS,
	ENUM,
	INTERFACE,
	STRUCT,
	PARAMETER,
	VARIABLE,
	PROPERTY,
	EVENT,
	FUNCTION,
	METHOD,
	MACRO,
	KEYWORD,
	MODIFIER,
	COMMENT,
	STRING,
	NUMBER,
	REGEXP,
	OPERATOR
}
