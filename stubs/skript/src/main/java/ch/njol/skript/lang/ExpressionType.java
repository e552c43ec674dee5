// Stand-in for the Skript API (not served): how an expression's pattern is matched.
package ch.njol.skript.lang;

public enum ExpressionType {
	SIMPLE
}
