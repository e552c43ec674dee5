/*
 * Skript effect without arguments that removes every ban on the selected TeamSpeak virtual server
 * through the query held by EffConnectTS3; when the connection flag is off, it prints a single
 * error instead.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffDeleteAllBans extends Effect {

    /**
     * Only message, printed when not connected; set by the static block.
     */
    private static final String message;
    
    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        // There are no expressions to capture, so parsing always succeeds.
        return true;
    }
    
    @Override
    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    @Override
    protected void execute(Event event) {        
        if (EffConnectTS3.isOnline()){
            // Uses the blocking API, so execution waits for the server to answer.
            EffConnectTS3.getTS3query().getApi().deleteAllBans();
        } else notification.printError(message);
    }
    
    // XOR-decodes an obfuscated string constant with a five-step key
    private static String deobf(String value) {
        // Each character is XORed with the repeating key 70, 120, 101, 117, 79 chosen by position
        // mod 5.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 70; break;
                case 1: key = 120; break;
                case 2: key = 101; break;
                case 3: key = 117; break;
                default: key = 79; break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        // The single entry is decoded and stored in message.
        final String[] original = {""};
        final String[] strings = original;
        strings[0] = deobf(strings[0]);
        message = strings[0];
    }
}
