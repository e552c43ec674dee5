/*
 * Skript effect that sends one text as a TeamSpeak server-wide message through the shared query
 * held by EffConnectTS3. Skript calls init once at parse time to store the message expression,
 * then execute for each event. Execute prints an error and stops if the query is offline or the
 * text is null, empty or a single space; otherwise it passes the text to sendServerMessage.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffBroadcastMessage extends Effect {

    private Expression<String> message;

    /**
     * Error texts picked by failure: entry 0 when the payload is rejected, entry 1 when there is
     * no connection.
     */
    private static final String[] messages = {
            decode(""),
            decode("")
    };

    // the message texts are stored XOR-encoded with a rotating 5-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Index 7 gives 7 % 5 = 2, so that char is XORed with 127; applying the same key again
            // restores the input char.
            switch (index % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        // exprs[0] is the first argument of the matched pattern, and returning true accepts every
        // match.
        message = (Expression<String>) exprs[0];
        return true;
    }

    @Override
    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    @Override
    protected void execute(Event e) {
        //check connection
        if (!EffConnectTS3.isOnline()) {
            notification.printError(messages[1]);
            return;
        }

        //payload check!
        if (message.getSingle(e) == null || "".equals(message.getSingle(e)) || " ".equals(message.getSingle(e))) {
            notification.printError(messages[0]);
            return;
        }

        //execute
        EffConnectTS3.getTS3query().getApi().sendServerMessage(message.getSingle(e));
    }
}
