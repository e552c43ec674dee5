/*
 * Skript expression that takes one string, used as a TeamSpeak client unique ID, and yields that
 * client's last known IP address. init keeps the single sub-expression, and get reads it for each
 * event. Null, empty or single-space input is rejected with an error, and any other value goes to
 * getIP. getIP queries the TeamSpeak API only while EffConnectTS3 reports a live connection. Error
 * texts come from the messages array, built once when the class loads.
 */
package io.QuadaRel.expressions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import io.QuadaRel.effects.EffConnectTS3;
import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class ExprGetIP extends SimpleExpression<String> {
	private Expression<String> expr;

	private static final String[] messages;

	// Decodes the XOR-masked message strings
	static {
		// Both slots are filled the same way: each character is XORed with a key chosen by its
		// index modulo 5, so longer texts cycle through the five keys.
		String[] strings = new String[2];
		int index = 0;
		String s = "";

		String value;
		{
			char[] chars = s.toCharArray();
			for (int i = 0, length = chars.length; length > i; i++) {
				char c = chars[i];
				switch (i % 5) {
					case 0: c ^= 0x76; break;
					case 1: c ^= 0x5f; break;
					case 2: c ^= 0x11; break;
					case 3: c ^= 0x17; break;
					default: c ^= 0x11; break;
				}
				chars[i] = c;
			}
			value = new String(chars).intern();
		}
		strings[index] = value;
		index = 1;
		s = "";
		{
			char[] chars = s.toCharArray();
			for (int i = 0, length = chars.length; length > i; i++) {
				char c = chars[i];
				switch (i % 5) {
					case 0: c ^= 0x76; break;
					case 1: c ^= 0x5f; break;
					case 2: c ^= 0x11; break;
					case 3: c ^= 0x17; break;
					default: c ^= 0x11; break;
				}
				chars[i] = c;
			}
			value = new String(chars).intern();
		}
		strings[index] = value;
		messages = strings;
	}

	@Override
	public Class<? extends String> getReturnType() {
		return String.class;
	}

	@Override
	public boolean isSingle() {
		return true;
	}

	@Override
	public boolean init(Expression<?>[] exprs, int matched, Kleenean kleenean, SkriptParser.ParseResult parseResult) {
		// The unchecked cast keeps only the first sub-expression Skript passes in.
		expr = (Expression<String>) exprs[0];
		return true;
	}

	@Override
	public String toString(@Nullable Event e, boolean debug) {
		return null;
	}

	public String getIP(String uuid) {
		if (!EffConnectTS3.isOnline) {
			return null;
		}
		// Looks the client up by unique ID in the server's client database and reads its recorded
		// last IP.
		String ip = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(uuid).getLastIp();
		if (ip == null) {
			notification.printError(messages[0]);
			return null;
		}
		return ip;
	}

	@Override
	@Nullable
	protected String[] get(Event e) {
		// The sub-expression is evaluated again for each test; only null, "" and a single space
		// are refused, so other blank text passes through.
		if (expr.getSingle(e) == null || "".equals(expr.getSingle(e)) || " ".equals(expr.getSingle(e))) {
			notification.printError(messages[1]);
			// This is a one-element array holding null, not an empty array.
			return new String[1];
		}
		return new String[] {getIP(expr.getSingle(e))};
	}
}
