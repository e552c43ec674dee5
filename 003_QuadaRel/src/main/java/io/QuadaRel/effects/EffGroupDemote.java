/*
 * A Skript effect that removes a client, named by a unique ID string, from a server group given as
 * an integer, using the query API held by EffConnectTS3. init keeps the two argument expressions.
 * execute checks the connection, then the UID, then the group, and then resolves the UID to a
 * database id before the removal call. Each failed check prints one entry of messages and stops
 * the run.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffGroupDemote extends Effect {

	private Expression<String> uidExpr;
	private Expression<Integer> groupExpr;
	/**
	 * Error texts by index as execute uses them: 0 when offline, 1 when the database id is -1, 4
	 * when the group is missing, 5 when the UID is invalid.
	 */
	private static final String[] messages;
	
	@SuppressWarnings("unchecked")
	public boolean init(final Expression<?>[] args, final int matchedPattern, final Kleenean isDelayed, final SkriptParser.ParseResult parseResult) {
        // Slot 0 is the UID and slot 1 the group, following the syntax pattern, and the unchecked
        // casts rely on that pattern typing these slots.
        this.uidExpr = (Expression<String>) args[0];
        this.groupExpr = (Expression<Integer>) args[1];
        return true;
	}

	protected void execute(final Event event) {
		if(!EffConnectTS3.isOnline()) {
			notification.printError(messages[0]);
			return;
		}

		// Validate the client UID
		if(this.uidExpr.getSingle(event) == null || "".equals(this.uidExpr.getSingle(event)) || " ".equals(this.uidExpr.getSingle(event)) || !this.uidExpr.getSingle(event).contains("")) {
			notification.printError(messages[5]);
			return;
		}

		// Validate the server group
		if(this.groupExpr.getSingle(event) == null) {
			notification.printError(messages[4]);
			return;
		}
		// The group API takes the client's database id rather than its UID, so the UID is looked
		// up here, and -1 is treated as no such client.
		int databaseId = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(this.uidExpr.getSingle(event)).getDatabaseId();
		if(databaseId == -1) {
			notification.printError(messages[1]);
			return;
		}

		// The group id comes first and the database id second, and getSingle is read again here
		// for the group value.
		EffConnectTS3.getTS3query().getApi().removeClientFromServerGroup(this.groupExpr.getSingle(event), databaseId);
	}

	public String toString(@Nullable final Event event, final boolean debug) {
		return null;
	}

	// Restores a stored message by XOR-ing each char with a repeating 5-value key
	private static String decode(final String string) {
        final char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // Index 6 gives 6 % 5 = 1 and key 78.
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

	static {
		// Positions in this array must match the indices that execute reads.
		messages = new String[] {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
	}
}
