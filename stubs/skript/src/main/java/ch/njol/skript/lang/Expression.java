// Stand-in for the Skript API (not served): a script value.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public interface Expression<T> extends SyntaxElement {
	T getSingle(Event event);

	T[] getAll(Event event);

	Class<? extends T> getReturnType();

	boolean isSingle();
}
