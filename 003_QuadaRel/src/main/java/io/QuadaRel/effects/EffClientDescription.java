/*
 * Skript effect that sets the description of a connected TeamSpeak client, chosen by unique id,
 * through the query held by EffConnectTS3. Init stores the uid and description expressions in that
 * order. Execute checks the connection, then each input, then resolves the uid to a database id
 * and scans the online clients for one with that id. The first match has CLIENT_DESCRIPTION edited
 * by its session id and the method returns; if no online client matches, nothing changes and no
 * error is printed.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.ClientProperty;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import io.QuadaRel.main.notification;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffClientDescription extends Effect {

    // fields
    private Expression<String> uid;
    private Expression<String> description;

    /**
     * Error texts by failure: 0 offline, 1 bad uid, 2 database id of -1, 3 bad description.
     */
    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // the message texts are stored XOR-encoded with a rotating 5-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        uid = (Expression<String>) exprs[0];
        description = (Expression<String>) exprs[1];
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
            notification.printError(messages[0]);
            return;
        }

        //payload check!
        if (uid.getSingle(e) == null || "".equals(uid.getSingle(e)) || " ".equals(uid.getSingle(e)) || !uid.getSingle(e).contains("")) {
            notification.printError(messages[1]);
            return;
        }
        if (description.getSingle(e) == null || "".equals(description.getSingle(e)) || " ".equals(description.getSingle(e))) {
            notification.printError(messages[3]);
            return;
        }
        // getClientByUId returns client info carrying a database id, and a value of -1 is treated
        // as not found below.
        final int databaseId = EffConnectTS3.getTS3query().getApi().getClientByUId(uid.getSingle(e)).getDatabaseId();
        if (databaseId == -1) {
            notification.printError(messages[2]);
            return;
        }
        // The Client objects from getClients supply the id that editClient takes, so the database
        // id only serves to pick the right entry.
        for (Client c : EffConnectTS3.getTS3query().getApi().getClients()) {
            if (c.getDatabaseId() == databaseId) {
                // A one-entry property map, so editClient changes only the description.
                final Map<ClientProperty, String> properties = new HashMap<ClientProperty, String>();
                properties.put(ClientProperty.CLIENT_DESCRIPTION, description.getSingle(e));
                EffConnectTS3.getTS3query().getApi().editClient(c.getId(), properties);
                return;
            }
        }
    }
}
