/*
 * Stand-in for Skript's script loader (not served): it enables the add-on through the Bukkit
 * stand-in, then matches each line of a script file against the registered patterns. In a pattern,
 * [...] is optional, %integer% is a whole number and any other %type% is quoted text; in either
 * place a {variable} is never set, so it has no value. A matching effect is executed; a matching
 * expression is evaluated and its values are printed.
 */
package stubs.skript;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.SyntaxElement;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

import stubs.bukkit.ConsoleServer;

public final class ScriptRunner {
	private static final Map<Pattern, Class<? extends SyntaxElement>> syntax = new LinkedHashMap<>();
	private static final Event event = new Event() {
	};

	private ScriptRunner() {
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		ConsoleServer.enable();
		List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
		for (int number = 1; number <= lines.size(); number++) {
			String line = lines.get(number - 1).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			try {
				run(line);
			} catch (Exception e) {
				Bukkit.getLogger().log(Level.SEVERE, "[Skript] Severe Error: an internal error occurred while running line "
						+ number + " (" + line + ")", e);
			}
		}
		ConsoleServer.disable();
		System.exit(0);
	}

	public static void register(Class<? extends SyntaxElement> element, String... patterns) {
		for (String pattern : patterns)
			syntax.put(Pattern.compile(toRegex(pattern)), element);
	}

	private static String toRegex(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == ' ' && pattern.startsWith("[", i + 1)) {
				// the space before an optional part is optional with it
				regex.append("(?: ");
				i++;
			} else if (c == '[') {
				regex.append("(?:");
			} else if (c == ']') {
				regex.append(")?");
			} else if (c == '%') {
				int end = pattern.indexOf('%', i + 1);
				regex.append(pattern.substring(i + 1, end).equals("integer") ? "(-?\\d+|\\{[^}]*})" : "(\"[^\"]*\"|\\{[^}]*})");
				i = end;
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	/** Runs one script line; for an expression it prints and returns the values, for an effect null. */
	public static Object[] run(String line) throws Exception {
		for (Map.Entry<Pattern, Class<? extends SyntaxElement>> entry : syntax.entrySet()) {
			Matcher matcher = entry.getKey().matcher(line);
			if (!matcher.matches())
				continue;
			Expression<?>[] values = new Expression<?>[matcher.groupCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = matcher.group(i + 1) == null ? null : new Literal(matcher.group(i + 1));
			SyntaxElement element = entry.getValue().getDeclaredConstructor().newInstance();
			element.init(values, 0, Kleenean.FALSE, new SkriptParser.ParseResult());
			if (element instanceof Effect) {
				((Effect) element).run(event);
				return null;
			}
			Object[] result = ((Expression<?>) element).getAll(event);
			System.out.println(line + " = " + Arrays.toString(result));
			return result;
		}
		System.out.println("Can't understand this line: " + line);
		return null;
	}

	/** A quoted text, a whole number or an unset variable written in the script line. */
	private static class Literal extends SimpleExpression<Object> {
		private final String text;

		Literal(String text) {
			this.text = text;
		}

		@Override
		protected Object[] get(Event event) {
			if (text.startsWith("{"))
				return new Object[0];
			return new Object[] {text.startsWith("\"") ? text.substring(1, text.length() - 1) : Integer.valueOf(text)};
		}

		@Override
		public Class<?> getReturnType() {
			return Object.class;
		}

		@Override
		public boolean isSingle() {
			return true;
		}

		@Override
		public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
			return true;
		}

		@Override
		public String toString(Event event, boolean debug) {
			return text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
