// Stand-in for the Skript API (not served): what the parser tells an element about its match.
package ch.njol.skript.lang;

public class SkriptParser {
	public static class ParseResult {
	}
}
