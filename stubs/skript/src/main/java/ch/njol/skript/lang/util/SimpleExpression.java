// Stand-in for the Skript API (not served): an expression that computes all of its values at once.
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.Expression;

import org.bukkit.event.Event;

public abstract class SimpleExpression<T> implements Expression<T> {
	protected abstract T[] get(Event event);

	@Override
	public T getSingle(Event event) {
		T[] all = get(event);
		return all == null || all.length == 0 ? null : all[0];
	}

	@Override
	public T[] getAll(Event event) {
		return get(event);
	}
}
