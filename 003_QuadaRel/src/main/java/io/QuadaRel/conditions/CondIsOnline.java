/*
 * Evaluates to one Boolean telling whether the TeamSpeak client named by the argument is online,
 * handing the check to EffConnectTS3.isClientOnline. init stores the argument expression, and get
 * rejects a blank value with errorMessage before delegating.
 */
package io.QuadaRel.conditions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import io.QuadaRel.effects.EffConnectTS3;
import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class CondIsOnline extends SimpleExpression<Boolean> {

    private Expression<String> clientExpr;
    public static int b;
    private static final String errorMessage;

    static {
        // Fehlermeldung per XOR entschlüsseln
        char[] lhs = "".toCharArray();
        for (int c = 0; c < lhs.length; c++) {
            int key;
            // The XOR key depends on the character position modulo 5, so characters 0 and 5 of a
            // string use the same key.
            switch (c % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 44;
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
        // Only the first argument is used; it holds the client value that get reads later.
        clientExpr = (Expression<String>) args[0];

        return true;
    }

    @Override
    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    @Override
    @Nullable
    protected Boolean[] get(Event event) {
        // Null, empty and single-space values print the error and return false; the expression is
        // evaluated again for each test.
        if (clientExpr.getSingle(event) == null || "".equals(clientExpr.getSingle(event)) || " ".equals(clientExpr.getSingle(event))) {
            notification.printError(errorMessage);
            return new Boolean[]{false};
        }

        // No isOnline check is made here before the call.
        return new Boolean[]{EffConnectTS3.isClientOnline(clientExpr.getSingle(event))};
    }
}
