/*
 * A Skript effect that adds a timed TeamSpeak ban for a client UID. init binds the UID, reason and
 * duration by position. execute checks the query connection, then rejects a blank UID or reason.
 * It reads the stored client record for the UID to get the last IP and the nickname, then calls
 * addBan with these together with the duration and reason. Errors print an entry of the messages
 * table, which is built once in the static block.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffTempBan extends Effect{
	
	private Expression<String> uid;
	private Expression<String> reason;
	private Expression<Integer> duration;
	
	/**
	 * Always returns true; the expressions must arrive in the order UID, reason, duration.
	 */
	public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
		uid = (Expression<String>)exprs[0];
		reason = (Expression<String>)exprs[1];
		duration = (Expression<Integer>)exprs[2];
		return true;
	}
	
	public String toString(@Nullable Event event, boolean debug) {
		return null;
	}

	protected void execute(Event e) {
		if(!EffConnectTS3.isOnline()) {
			notification.printError(messages[1]);
			return;
		}else {
			if(uid.getSingle(e) == null || uid.getSingle(e).equals("") || uid.getSingle(e).equals(" ") || !uid.getSingle(e).contains("")) {
				notification.printError(messages[3]);
				return;
			}
			// Unlike the UID and reason, the duration gets no blank check before use.
			if(reason.getSingle(e) == null || "".equals(reason.getSingle(e)) || " ".equals(reason.getSingle(e))) {
				notification.printError(messages[0]);
				return;
			}
			// The database record is fetched twice, once for each field, with the same UID.
			String ip = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(uid.getSingle(e)).getLastIp();
			String nickname = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(uid.getSingle(e)).getNickname();
			// Passes IP, nickname and UID together, so the ban carries all three identifiers.
			EffConnectTS3.getTS3query().getApi().addBan(ip, nickname, uid.getSingle(e), duration.getSingle(e), reason.getSingle(e));
			return;
		}
	}
	
	/**
	 * Holds five entries, of which execute uses indices 0, 1 and 3.
	 */
	private static final String[] messages;
	
	static {
		String[] encoded = { "", "", "", "", "" };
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
			// Position modulo 5 picks the key, for example index 7 uses case 2 and key 117.
			switch(i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 78;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 72;
					break;
				default:
					key = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
