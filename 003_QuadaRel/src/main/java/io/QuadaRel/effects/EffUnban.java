/*
 * Lifts a TeamSpeak 3 ban for the client unique id given as the effect's single string argument.
 * At run time it checks the shared query connection held by EffConnectTS3 and rejects blank ids.
 * It then looks the client up in the server database and scans the ban list, deleting the first
 * ban whose banned UID equals the argument. Each failure prints an error from a message table
 * built during class initialisation.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.wrapper.Ban;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffUnban extends Effect {

    private Expression<String> expression;

    /**
     * Indices by use: 0 for a blank id, 1 when offline, 2 when the database id is -1.
     */
    private static final String[] strings = {decode(""), decode(""), decode("")};

    // messages are stored XOR-encoded with a rolling five-step key
    private static String decode(String value) {
        // XOR is its own inverse, so applying the same key position again restores a character;
        // empty input returns an empty string.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with position, e.g. index 7 gives 7 % 5 = 2 and key 44.
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        // Slot 0 holds the unique id; the cast is unchecked and init accepts every parse.
        this.expression = (Expression<String>) expressions[0];
        return true;
    }

    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    protected void execute(Event event) {
        // Checked first so no API call is made without a connection.
        if (!EffConnectTS3.isOnline()) {
            notification.printError(strings[1]);
            return;
        }
        String uid = this.expression.getSingle(event);
        // Only null, empty and a single space are rejected; other whitespace passes on.
        if (uid == null || uid.equals("") || uid.equals(" ")) {
            notification.printError(strings[0]);
            return;
        }
        int id = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(this.expression.getSingle(event)).getDatabaseId();
        // A database id of -1 is treated as an unknown client.
        if (id == -1) {
            notification.printError(strings[2]);
            return;
        }
        // Returning after the first match removes at most one ban; if none matches, nothing is
        // deleted and no error is printed.
        for (Ban ban: EffConnectTS3.getTS3query().getApi().getBans())
            if (ban.getBannedUId().equals(this.expression.getSingle(event))) {
                EffConnectTS3.getTS3query().getApi().deleteBan(ban.getId());
                return;
            }
    }

}
