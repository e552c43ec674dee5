/*
 * A Skript effect that closes the shared query connection held by EffConnectTS3 and marks it
 * offline, or prints a stored error if no connection is open. It keeps no per-instance state, so
 * init accepts any parse, and the connection lives behind EffConnectTS3's static methods.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffDisconnectTS3 extends Effect {

	/**
	 * Error text printed when a disconnect runs with no open connection, set once by the static
	 * initializer through decode.
	 */
	private static final String disconnectError;

	public boolean init(final Expression<?>[] args, final int matchedPattern, final Kleenean isDelayed, final SkriptParser.ParseResult parseResult) {
        return true;
	}

	protected void execute(final Event e) {
		if(EffConnectTS3.isOnline()){
			EffConnectTS3.getTS3query().exit();
			// The flag is cleared only after exit() returns, so isOnline() stays true until the
			// shutdown call has finished.
			EffConnectTS3.setConnectionState(false);
		}
		else
			notification.printError(disconnectError);
	}

	public String toString(@Nullable final Event event, final boolean debug) {
		return null;
	}

	// Restores a stored message by XOR-ing each char with a repeating 5-value key
	private static String decode(final String string) {
        final char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key repeats every five chars, so index 7 gives 7 % 5 = 2 and uses key 95.
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled String instance for the decoded text.
        return new String(chars).intern();
    }

	static {
		disconnectError = decode("");
	}
}
