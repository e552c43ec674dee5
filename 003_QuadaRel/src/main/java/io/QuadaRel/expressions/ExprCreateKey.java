/*
 * Produces a TeamSpeak 3 privilege key for a server group whose numeric id is the single string
 * argument. get checks the shared connection and tests the argument's text form against a pattern
 * from the decoded table. It also rejects blank values, then delegates to getKey, which parses the
 * id and creates the key with an empty description. On any failure it prints an error and returns
 * a one-element array holding null.
 */
package io.QuadaRel.expressions;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import io.QuadaRel.effects.EffConnectTS3;
import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class ExprCreateKey extends SimpleExpression<String> {
    /**
     * get reads indices 0, 1 and 3, plus 4 as a regular expression.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // messages are stored XOR-encoded with a rolling five-step key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Positions 3 and 4 share key 102, so the cycle has only four distinct values.
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public Class<? extends String> getReturnType() {
        return String.class;
    }

    public boolean isSingle() {
        // One value per evaluation, matching the arrays get returns.
        return true;
    }

    private Expression<String> expression;

    public boolean init(Expression<?>[] expressions, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        this.expression = (Expression<String>) expressions[0];
        return true;
    }

    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }
    
    public String getKey(String value){
        // Integer.parseInt throws NumberFormatException for non-numeric text, which propagates out
        // of get.
        return EffConnectTS3.getTS3query().getApi().addPrivilegeKeyServerGroup(Integer.parseInt(value), "");
    }

    @Override
    @Nullable
    protected String[] get(Event event) {
        if (!EffConnectTS3.isOnline()) {
            notification.printError(strings[0]);
            // new String[1] yields one null element rather than an empty result.
            return new String[1];
        }
        // toString here is the expression's own description, not its evaluated value, so the
        // pattern tests the script text.
        String temp = this.expression.toString();
        if (temp.matches(strings[4])) {
            notification.printError(strings[3]);
            return new String[1];
        }
        temp = this.expression.getSingle(event);
        if (temp == null || temp.equals("") || temp.equals(" ")) {
            notification.printError(strings[1]);
            return new String[1];
        }

        // The expression is evaluated again here rather than reusing temp.
        return new String[]{this.getKey(this.expression.getSingle(event))};
    }
}
