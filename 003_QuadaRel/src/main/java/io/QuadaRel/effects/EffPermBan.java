/*
 * Skript effect that bans a TeamSpeak client, identified by unique id, with a given reason. init
 * binds the two expressions in pattern order, and execute evaluates them for each event. execute
 * stops silently when EffConnectTS3.i is nonzero, and prints an error from the strings table when
 * the query link is offline or either value is missing or blank. Otherwise it reads the client's
 * last IP and nickname from the server database and passes them to addBan with a duration of -1.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import io.QuadaRel.main.notification;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffPermBan extends Effect {
   static {
      // Each entry goes through decode once at class load, so strings[0] to strings[2] hold the
      // texts that execute prints on its error paths.
      String[] encoded = new String[]{"", "", ""};
      String[] decoded = new String[encoded.length];

      for (int index = 0; index < encoded.length; index++) {
         decoded[index] = decode(encoded[index]);
      }

      strings = decoded;
   }

   private Expression<String> uid;
   private Expression<String> reason;
   private static final String[] strings;

   // Reverses the XOR encoding of the message strings.
   private static String decode(String value) {
      char[] chars = value.toCharArray();

      for (int index = 0; index < chars.length; index++) {
         int key;
         // The key repeats every five characters: the character at position 7 uses 7 % 5 = 2, key
         // 81, and XOR with the same key restores it.
         switch (index % 5) {
         case 0:
            key = 93;
            break;
         case 1:
            key = 91;
            break;
         case 2:
            key = 81;
            break;
         case 3:
            key = 53;
            break;
         default:
            key = 83;
         }

         chars[index] = (char) (chars[index] ^ key);
      }

      return new String(chars).intern();
   }

   @SuppressWarnings("unchecked")
   public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
      this.uid = (Expression<String>) exprs[0];
      this.reason = (Expression<String>) exprs[1];
      return true;
   }

   public String toString(@Nullable Event event, boolean debug) {
      return null;
   }

   protected void execute(Event event) {
      if (EffConnectTS3.i != 0) {
         return;
      }

      if (!EffConnectTS3.isOnline()) {
         notification.printError(strings[1]);
         return;
      }

      if (this.uid.getSingle(event) == null || "".equals(this.uid.getSingle(event)) || " ".equals(this.uid.getSingle(event))
            || !this.uid.getSingle(event).contains("")) {
         notification.printError(strings[2]);
         return;
      }

      if (this.reason.getSingle(event) == null || "".equals(this.reason.getSingle(event)) || " ".equals(this.reason.getSingle(event))) {
         notification.printError(strings[0]);
         return;
      }

      String lastIp = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(this.uid.getSingle(event)).getLastIp();
      String nickname = EffConnectTS3.getTS3query().getApi().getDatabaseClientByUId(this.uid.getSingle(event)).getNickname();
      EffConnectTS3.getTS3query().getApi().addBan(lastIp, nickname, this.uid.getSingle(event), -1L, this.reason.getSingle(event));
   }
}
