// Stand-in for the Skript API (not served): what every effect and expression is given and answers.
package ch.njol.skript.lang;

import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public interface SyntaxElement {
	boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult);

	String toString(Event event, boolean debug);
}
