/*
 * Evaluates to one Boolean telling whether a TeamSpeak client, given by unique id, is in a given
 * server group. init stores the two argument expressions. get reads them per event, rejects a
 * blank uid with an error and otherwise calls checkRank, which queries the server only while
 * EffConnectTS3 reports a connection.
 */
package io.QuadaRel.conditions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.wrapper.ServerGroupClient;

import io.QuadaRel.effects.EffConnectTS3;
import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class CondCheckRank extends SimpleExpression<Boolean> {

    /**
     * Set by init from the first argument and read by get, so init must run before any evaluation.
     */
    private Expression<String> uidExpr;
    private Expression<Integer> groupExpr;

    private static final String[] messages;

    static {
        String[] tmp = new String[]{
                "",
                "",
                ""
        };
        messages = new String[tmp.length];

        // Fehlermeldungen per XOR entschlüsseln
        for (int index = 0; index < tmp.length; index++) {
            char[] lhs = tmp[index].toCharArray();
            for (int c = 0; c < lhs.length; c++) {
                int key;
                // The key cycles with the character position modulo 5, so positions 0, 5 and 10
                // share one key, and position 7 takes the case 2 key.
                switch (c % 5) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 9;
                        break;
                }
                lhs[c] = (char) (lhs[c] ^ key);
            }
            messages[index] = new String(lhs).intern();
        }
    }

    @Override
    public Class<? extends Boolean> getReturnType() {
        return Boolean.class;
    }


    @Override
    public boolean isSingle() {
        return true;
    }


    @Override
    public boolean init(Expression<?>[] args, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        uidExpr = (Expression<String>) args[0];
        groupExpr = (Expression<Integer>) args[1];

        return true;
    }

    @Override
    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    public boolean checkRank(String uid, int rank) {
        if (EffConnectTS3.isOnline) {
            // Hole Datenbank ID von dem aktuellen Client
            int databaseID = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(uid).getDatabaseId();

            // Grundvorraussetzung ist, dass der Client in der Datenbank ist.
            if (databaseID == -1) return false;

            // Prüfe ob diese User die Rank hat.
            for (final ServerGroupClient client : EffConnectTS3.getTS3query().getApi().getServerGroupClients(rank)) {
                if (client.getClientDatabaseId() == databaseID) return true;
            }

        }
        return false;
    }

    @Override
    @Nullable
    protected Boolean[] get(Event event) {
        // Only null, the empty string and a single space count as blank; other whitespace such as
        // two spaces goes on to the lookup.
        if (uidExpr.getSingle(event) == null || "".equals(uidExpr.getSingle(event)) || " ".equals(uidExpr.getSingle(event))) {
            notification.printError(messages[2]);
            return new Boolean[]{false};
        }

        return new Boolean[]{checkRank(uidExpr.getSingle(event), groupExpr.getSingle(event))};
    }
}
