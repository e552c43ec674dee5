/*
 * Skript expression with no arguments that lists the unique identifiers of clients connected to
 * the TeamSpeak server. get first checks EffConnectTS3 for a live connection. If there is none, it
 * prints the decoded error and returns null. Otherwise it walks the API's client list and gathers
 * the identifiers into a list.
 */
package io.QuadaRel.expressions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import io.QuadaRel.effects.EffConnectTS3;
import io.QuadaRel.main.notification;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class ExprGetOnlineClients extends SimpleExpression<Object> {
	private static final String errorMessage;

	// Decodes the XOR-masked error message
	static {
		// The error text is decoded like the other expressions' messages, with each character
		// XORed with one of five keys chosen by index modulo 5.
		String s = "";

		char[] chars = s.toCharArray();
		for (int i = 0, length = chars.length; length > i; i++) {
			char c = chars[i];
			switch (i % 5) {
				case 0: c ^= 0x2c; break;
				case 1: c ^= 0x72; break;
				case 2: c ^= 0x56; break;
				case 3: c ^= 0x4c; break;
				default: c ^= 0x32; break;
			}
			chars[i] = c;
		}
		errorMessage = new String(chars).intern();
	}

	@Override
	public Class<? extends Object> getReturnType() {
		return Object.class;
	}

	@Override
	public boolean isSingle() {
		// Returning false makes Skript treat the result as a list of values.
		return false;
	}

	@Override
	public boolean init(Expression<?>[] exprs, int matched, Kleenean kleenean, SkriptParser.ParseResult parseResult) {
		return true;
	}

	@Override
	public String toString(@Nullable Event e, boolean debug) {
		return null;
	}

	@Override
	@Nullable
	protected Object[] get(Event e) {
		if (!EffConnectTS3.isOnline()) {
			notification.printError(errorMessage);
			return null;
		}
		List<String> users = new ArrayList<>();
		for (Client c : EffConnectTS3.getTS3query().getApi().getClients()) {
			if (c.getUniqueIdentifier().contains("")) {
				users.add(c.getUniqueIdentifier());
			}
		}
		// toArray gives an Object[], which fits the Object return type.
		return users.toArray();
	}
}
