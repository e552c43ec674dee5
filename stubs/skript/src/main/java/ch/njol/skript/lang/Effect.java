// Stand-in for the Skript API (not served): a script statement that does something.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class Effect implements SyntaxElement {
	protected abstract void execute(Event event);

	public final boolean run(Event event) {
		execute(event);
		return true;
	}
}
