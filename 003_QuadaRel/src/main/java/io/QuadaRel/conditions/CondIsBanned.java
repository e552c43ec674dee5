/*
 * Evaluates to one Boolean telling whether a TeamSpeak unique id appears in the server's ban list.
 * init keeps the single argument, and get rejects a blank uid with errorMessage. isBanned fetches
 * all bans only while EffConnectTS3 reports a connection and returns false otherwise.
 */
package io.QuadaRel.conditions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.wrapper.Ban;

import io.QuadaRel.effects.EffConnectTS3;
import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class CondIsBanned extends SimpleExpression<Boolean> {

    private Expression<String> uidExpr;
    private static final String errorMessage;

    static {
        // Fehlermeldung per XOR entschlüsseln
        char[] lhs = "".toCharArray();
        for (int c = 0; c < lhs.length; c++) {
            int key;
            // Keys repeat every five characters by position modulo 5, so position 6 takes the case
            // 1 key.
            switch (c % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 26;
                    break;
            }
            lhs[c] = (char) (lhs[c] ^ key);
        }

        errorMessage = new String(lhs).intern();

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

        return true;
    }

    @Override
    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    public boolean isBanned(String uid) {
        // Without a connection no ban list is fetched and the result is false.
        if (EffConnectTS3.isOnline) {
            for (final Ban ban : EffConnectTS3.getTS3query().getApi().getBans()) {
                // Compares each ban's uid with equals, so matching is exact and case-sensitive;
                // the first match returns true.
                if (ban.getBannedUId().equals(uid)) return true;
            }
        }

        return false;
    }

    @Override
    @Nullable
    protected Boolean[] get(Event event) {

        // Same blank test as the other conditions: null, empty or one space prints the error and
        // yields false instead of querying.
        if (uidExpr.getSingle(event) == null || "".equals(uidExpr.getSingle(event)) || " ".equals(uidExpr.getSingle(event))) {
            notification.printError(errorMessage);
            return new Boolean[]{false};
        }

        return new Boolean[]{isBanned(uidExpr.getSingle(event))};
    }
}
