package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffKickClientFromServer extends Effect
{

    @SuppressWarnings({"null", "NotNullFieldNotInitialized"})
    private Expression<String> uid;

    @SuppressWarnings({"null", "NotNullFieldNotInitialized"})
    private Expression<String> reason;


    /**
     * Holds four messages filled at class load; execute picks one by index for each error case.
     */
    private static final String[] strings = new String[4];

    static
    {
        String[] encoded = {"", "", "", ""};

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
                // The key repeats every five characters; e.g. index 5 gives 5 % 5 = 0, so key 67.
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(Expression<?>[] a_expressions, int a_matchedPattern, Kleenean a_isDelayed, SkriptParser.ParseResult a_parseResult)
    {
        // Slot 0 must be the unique id and slot 1 the reason, matching the pattern's order; init
        // always returns true.
        this.uid = (Expression<String>)a_expressions[0];
        this.reason = (Expression<String>)a_expressions[1];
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
            if(this.uid.getSingle(a_event) == null || "".equals(this.uid.getSingle(a_event)) || " ".equals(this.uid.getSingle(a_event)) || !this.uid.getSingle(a_event).contains(""))
            {
                notification.printError(strings[0]);
                return;
            }

            // The reason gets the same empty and single-space checks as the id.
            if(this.reason.getSingle(a_event) == null || "".equals(this.reason.getSingle(a_event)) || " ".equals(this.reason.getSingle(a_event)))
            {
                notification.printError(strings[1]);
                return;
            }

            // Looks up the connected client by unique id and takes its database id for the
            // matching loop below.
            clientDbId = EffConnectTS3.getTS3query().getApi().getClientByUId(this.uid.getSingle(a_event)).getDatabaseId();

            if(clientDbId == -1)
            {
                notification.printError(strings[3]);
                return;
            }

            // The kick needs the session id, which the database id does not give, so the live
            // client list is scanned for a match.
            for(Client client : EffConnectTS3.getTS3query().getApi().getClients())
            {
                if(client.getDatabaseId() == clientDbId)
                {
                    EffConnectTS3.getTS3query().getApi().kickClientFromServer(this.reason.getSingle(a_event), client.getId());
                    // Stops after the first match, so at most one session is kicked; if no
                    // connected client matches, nothing happens and no message is printed.
                    return;
                }
            }
        }
        else
            notification.printError(strings[2]);
    }
}
