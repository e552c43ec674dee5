// Stand-in for the Skript API (not served): whether a statement runs delayed.
package ch.njol.util;

public enum Kleenean {
	FALSE
}
