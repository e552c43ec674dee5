/*
 * Implements a Skript effect that adds a TeamSpeak 3 client, given by its unique id, to a server
 * group given by number. init keeps the two parsed expressions, and execute evaluates them again
 * for each event. execute first needs EffConnectTS3 to report a live query connection, then checks
 * the inputs, turns the unique id into a database id through the query API and passes that id with
 * the group to addClientToServerGroup. Bad input, an unknown client or no connection each print a
 * message from the static strings table.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffGroupPromote extends Effect
{

    @SuppressWarnings({"null", "NotNullFieldNotInitialized"})
    private Expression<String> clientUid;

    @SuppressWarnings({"null", "NotNullFieldNotInitialized"})
    private Expression<Integer> group;


    /**
     * Filled once at class load by the static block; it must be at least as long as the encoded
     * array, or the copy loop overruns it.
     */
    private static final String[] strings = new String[6];

    static
    {
        String[] encoded = {"", "", "", "", "", ""};

        for(int index = 0; index < encoded.length; index++)
            strings[index] = decode(encoded[index]);
    }

    // Reverses the XOR encoding of the stored strings
    private static String decode(String a_encoded)
    {
        char[] chars = a_encoded.toCharArray();

        for(int index = 0; index < chars.length; index++)
        {
            int key;
            switch(index % 5)
            {
                // Each character position picks its key by position modulo five, so index 7 gives
                // 7 % 5 = 2 and key 85.
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // intern hands back the pooled instance, so equal decoded texts share one object.
        return new String(chars).intern();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(Expression<?>[] a_expressions, int a_matchedPattern, Kleenean a_isDelayed, SkriptParser.ParseResult a_parseResult)
    {
        // Slot order follows the effect's pattern: slot 0 is the unique id, slot 1 the group; init
        // always accepts, so checks happen only at run time.
        this.clientUid = (Expression<String>)a_expressions[0];
        this.group = (Expression<Integer>)a_expressions[1];
        return true;
    }

    @Override
    public String toString(@Nullable Event a_event, boolean a_debug)
    {
        return null;
    }

    @Override
    @SuppressWarnings("null")
    protected void execute(Event a_event)
    {
        int clientDbId;

        if(EffConnectTS3.isOnline())
        {
            // getSingle is called again for each test; null, an empty string and a single space
            // are all rejected before any API call.
            if(this.clientUid.getSingle(a_event) == null || "".equals(this.clientUid.getSingle(a_event)) || " ".equals(this.clientUid.getSingle(a_event)) || !this.clientUid.getSingle(a_event).contains(""))
            {
                notification.printError(strings[4]);
                return;
            }

            if(this.group.getSingle(a_event) == null)
            {
                notification.printError(strings[0]);
                return;
            }

            // The lookup result's database id drives the next branch, where -1 means no client
            // record was found.
            clientDbId = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(this.clientUid.getSingle(a_event)).getDatabaseId();

            // Only a resolved id reaches the group call.
            if(clientDbId == -1)
                notification.printError(strings[2]);
            else
                EffConnectTS3.getTS3query().getApi().addClientToServerGroup(this.group.getSingle(a_event), clientDbId);
        }
        else
            notification.printError(strings[3]);
    }
}
