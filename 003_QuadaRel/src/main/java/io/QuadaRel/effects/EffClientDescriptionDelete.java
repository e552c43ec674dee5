/*
 * Skript effect that clears the TeamSpeak description of the client whose unique id the script
 * supplies. It checks the connection flag kept by EffConnectTS3 and resolves the unique id to a
 * database id through the query API. It then scans the connected clients for one with that
 * database id and sends an edit that sets its description property to an empty value. Each failed
 * check reports its own message through notification.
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

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffClientDescriptionDelete extends Effect {

    /**
     * Unique-id expression captured from the first pattern slot at parse time and read once on
     * each execution.
     */
    private Expression<String> expr;
    
    /**
     * Filled by the static block; index 0 is printed when not connected, 1 when the id resolves to
     * no database id, 2 when the id is rejected.
     */
    private static final String[] messages;
    
    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        expr = (Expression<String>) exprs[0];
        return true;
    }
    
    @Override
    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    @Override
    protected void execute(Event event) {
        if (EffConnectTS3.isOnline()){
            String uid = expr.getSingle(event);
            // Null ids, empty ids and a lone space are rejected before any query is sent.
            if(uid != null && !uid.equals("") && !uid.equals(" ") && uid.contains("")){   
                int databaseId = EffConnectTS3.getTS3query().getApi().getClientByUId(uid).getDatabaseId();
                // A database id of -1 is treated as an unknown unique id.
                if (databaseId == -1){
                    notification.printError(messages[1]);
                } else {
                    // The edit call takes the session client id rather than the database id, so
                    // the live client list is searched; if the client is not connected, no edit is
                    // sent and nothing is reported.
                    for (Client client : EffConnectTS3.getTS3query().getApi().getClients()){
                        if(client.getDatabaseId() == databaseId){
                            HashMap<ClientProperty, String> description = new HashMap<ClientProperty, String>();
                            description.put(ClientProperty.CLIENT_DESCRIPTION, "");
                            EffConnectTS3.getTS3query().getApi().editClient(client.getId(), description);
                            // Only the first matching session is edited.
                            break;
                        }
                    }
                }
            } else notification.printError(messages[2]);
        } else notification.printError(messages[0]);
    }
    
    // XOR-decodes an obfuscated string constant with a five-step key
    private static String deobf(String value) {
        // Each character is XORed with a key picked by its position mod 5, so position 0 and
        // position 5 both use 13 and position 7 uses 14; running the routine twice returns the
        // input.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 118; break;
                case 2: key = 14; break;
                case 3: key = 74; break;
                default: key = 54; break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        // Each of the three entries is passed through deobf before the array is published as
        // messages.
        final String[] original = {"", "", ""};
        final String[] strings = original;
        strings[0] = deobf(strings[0]);
        strings[1] = deobf(strings[1]);
        strings[2] = deobf(strings[2]);
        messages = strings;
    }
}
