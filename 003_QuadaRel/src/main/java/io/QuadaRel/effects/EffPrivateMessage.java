/*
 * A Skript effect that sends a TeamSpeak private message to a connected client picked by unique
 * ID. init stores the message and UID expressions by position. execute first checks the query
 * connection through EffConnectTS3, then validates both values. It then turns the UID into a
 * database ID and scans the connected clients for a session with that ID. Each failure prints one
 * entry of the messages table, which is built once when the class loads, and returns.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffPrivateMessage extends Effect{
	
	private Expression<String> message;
	private Expression<String> uid;
	
	/**
	 * Always returns true, so parsing never fails here; exprs[0] must yield the message text and
	 * exprs[1] the UID.
	 */
	public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
		message = (Expression<String>) exprs[0];
		uid = (Expression<String>) exprs[1];
		return true;
	}
	
	public String toString(@Nullable Event event, boolean debug) {
		return null;
	}

	protected void execute(Event e) {
		if(!EffConnectTS3.isOnline()) {
			notification.printError(messages[1]);
			return;
		}
		// Rejects null, empty and single-space UIDs; getSingle is evaluated again for each test.
		if(uid.getSingle(e) == null || uid.getSingle(e).equals("") || uid.getSingle(e).equals(" ")|| !uid.getSingle(e).contains("")) {
			notification.printError(messages[2]);
			return;
		}else {
			if(message.getSingle(e) == null || message.getSingle(e).equals("") || message.getSingle(e).equals(" ")) {
				notification.printError(messages[3]);
				return;
			}
			// A database ID of -1 is treated as unknown and reported with messages[0].
			int dbId = EffConnectTS3.getTS3query().getApi().getClientByUId(uid.getSingle(e)).getDatabaseId();
			if(dbId != -1) {
				// Only the first session whose database ID matches gets the message; if none
				// matches, the method returns without any output.
				for(Client c : EffConnectTS3.getTS3query().getApi().getClients()) {
					if(c.getDatabaseId() == dbId) {
						EffConnectTS3.getTS3query().getApi().sendPrivateMessage(c.getId(), message.getSingle(e));
						return;
					}
				}
			}else {
				notification.printError(messages[0]);
				return;
			}
			return;
		}
		
	}
	
	
	/**
	 * Filled once in the static block; execute reads indices 0 to 3.
	 */
	private static final String[] messages;
	
	static {
		String[] encoded = { "", "", "", "" };
		messages = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++) {
			messages[i] = decode(encoded[i]);
		}
	}
	
	// XOR-decodes an obfuscated message string with a repeating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int key;
			switch(i % 5) {
				case 0:
					key = 1;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 106;
					break;
			}
			// The key is chosen by position modulo 5, so positions 0, 5 and 10 share one key, and
			// running the routine twice restores the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
