/*
 * Skript effect that sends a poke message to an online TeamSpeak client chosen by unique id. init
 * binds the uid and message expressions. execute checks in turn the EffConnectTS3.i gate, the
 * query connection and that both values are present and not blank, printing an error from the
 * strings table on each failure. It then maps the uid to a database id and scans the connected
 * clients for the first with that id, poking it by its session client id.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import io.QuadaRel.main.notification;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffPoke extends Effect {
   static {
      // Decoded once at class load; execute prints indices 0 to 3 when the link is offline, the
      // uid is bad, the message is bad or the database id is -1.
      String[] encoded = new String[]{"", "", "", ""};
      String[] decoded = new String[encoded.length];

      for (int index = 0; index < encoded.length; index++) {
         decoded[index] = decode(encoded[index]);
      }

      strings = decoded;
   }

   private Expression<String> uid;
   private Expression<String> message;
   private static final String[] strings;

   // Reverses the XOR encoding of the message strings.
   private static String decode(String value) {
      char[] chars = value.toCharArray();

      for (int index = 0; index < chars.length; index++) {
         int key;
         // Keys cycle with period five and the last two positions share 70: position 9 gives 9 % 5
         // = 4, key 70.
         switch (index % 5) {
         case 0:
            key = 54;
            break;
         case 1:
            key = 89;
            break;
         case 2:
            key = 80;
            break;
         case 3:
            key = 70;
            break;
         default:
            key = 70;
         }

         chars[index] = (char) (chars[index] ^ key);
      }

      return new String(chars).intern();
   }

   @SuppressWarnings("unchecked")
   public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
      this.uid = (Expression<String>) exprs[0];
      this.message = (Expression<String>) exprs[1];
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
         notification.printError(strings[0]);
         return;
      }

      if (this.uid.getSingle(event) == null || "".equals(this.uid.getSingle(event)) || " ".equals(this.uid.getSingle(event))
            || !this.uid.getSingle(event).contains("")) {
         notification.printError(strings[1]);
         return;
      }

      if (this.message.getSingle(event) == null || "".equals(this.message.getSingle(event)) || " ".equals(this.message.getSingle(event))) {
         notification.printError(strings[2]);
         return;
      }

      int databaseId = EffConnectTS3.getTS3query().getApi().getClientByUId(this.uid.getSingle(event)).getDatabaseId();
      // A database id of -1 is reported as an error instead of searching the client list.
      if (databaseId == -1) {
         notification.printError(strings[3]);
         return;
      }

      Iterator<Client> clients = EffConnectTS3.getTS3query().getApi().getClients().iterator();
      // If no connected client matches, the loop ends with no poke and no error message.
      while (clients.hasNext()) {
         Client client = clients.next();
         if (client.getDatabaseId() == databaseId) {
            EffConnectTS3.getTS3query().getApi().pokeClient(client.getId(), this.message.getSingle(event));
            return;
         }
      }
   }
}
