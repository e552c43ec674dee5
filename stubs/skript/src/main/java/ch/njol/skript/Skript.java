// Stand-in for the Skript API (not served): registration hands each pattern to stubs.skript.ScriptRunner.
package ch.njol.skript;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.skript.ScriptRunner;

public final class Skript {
	private Skript() {
	}

	/**
	 * This returns nothing, while Skript's registerAddon returns a SkriptAddon for the plug-in.
	 */
	public static void registerAddon(JavaPlugin addon) {
		Bukkit.getLogger().info("[Skript] Loaded add-on " + addon.getClass().getName());
	}

	public static <E extends Effect> void registerEffect(Class<E> effect, String... patterns) {
		ScriptRunner.register(effect, patterns);
	}

	public static <E extends Expression<T>, T> void registerExpression(Class<E> expression, Class<T> returnType,
			ExpressionType type, String... patterns) {
		ScriptRunner.register(expression, patterns);
	}
}
