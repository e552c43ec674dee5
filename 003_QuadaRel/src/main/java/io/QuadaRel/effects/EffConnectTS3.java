/*
 * Skript effect that opens the TeamSpeak server-query connection used by the other effects and
 * keeps it in static state, which they read through getTS3query, isOnline and isClientOnline.
 * Execution checks that the host string has the form "address:port" and exits any existing
 * session. It then builds a TS3Config from the address, the flood-rate choice and the query port,
 * connects, and issues login, virtual-server selection and nickname through the async API. The
 * flag is cleared before reconnecting and set only after those calls are issued, so other effects
 * see the query as unavailable in between.
 */
package io.QuadaRel.effects;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.wrapper.ClientInfo;

import io.QuadaRel.main.notification;

import java.util.logging.Level;

import javax.annotation.Nullable;

import org.bukkit.event.Event;

public class EffConnectTS3 extends Effect {

    /**
     * Captured in pattern order; port and floodRate are null when their optional parts were not
     * written, and execute falls back to defaults for them.
     */
    private Expression<String> host, nickname, username, password;
    private Expression<Integer> port; 
    private Expression<String> floodRate;
    
    private static TS3Config config;
    private static TS3Query query;
    
    /**
     * Connection flag shared by every effect; read by isOnline() and isClientOnline().
     */
    public static Boolean isOnline;
    public static int i;
    
    public static TS3Query getTS3query() { return query; }
    
    public static void setConnectionState(Boolean b) { isOnline = b; }
    public static Boolean isOnline(){
        if (!isOnline) return false;
        else return true;
    }
    /**
     * A client counts as online when its unique id resolves to a database id other than -1, and a
     * null lookup result is mapped to -1; when the flag is off, no query is made and the result is
     * false.
     */
    public static Boolean isClientOnline(String uniqueID){
        if (isOnline){
            ClientInfo info = EffConnectTS3.getTS3query().getApi().getClientByUId(uniqueID);
            int client = info == null ? -1 : info.getDatabaseId();
            if (client != -1){
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Message and pattern table filled by the static block; entry 4 is used as a regex that
     * rejects the host.
     */
    private static final String[] strings;
    
    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        host = (Expression<String>) exprs[0];  
        nickname = (Expression<String>) exprs[1];
        username = (Expression<String>) exprs[2];
        password = (Expression<String>) exprs[3];
        port = (Expression<Integer>) exprs[4];
        floodRate = (Expression<String>) exprs[5];
        return true;
    }
    
    @Override
    public String toString(@Nullable Event event, boolean debug) {
        return null;
    }

    @Override
    protected void execute(Event event) {
        String ip_port = "";
        // A host matching the pattern in strings[4] is refused; any other host becomes ip_port.
        if (!host.getSingle(event).matches(strings[4])) ip_port = host.getSingle(event); else  { notification.printError(strings[10]); return; }
        if (!ip_port.contains(":")) { notification.printError(strings[7]); return; }
        // For "myhost:9987", ip becomes "myhost" and parts[1] becomes "9987", which later selects
        // the virtual server.
        String[] parts = ip_port.split(":");        
        String ip = parts[0];
        
        // Any existing session is exited before it is replaced, and the flag is cleared in both
        // cases.
        if (isOnline) { 
            notification.printWarning(strings[9]);
            EffConnectTS3.getTS3query().exit();
        } setConnectionState(false);       
        notification.printInformation(strings[2]+host.getSingle(event)+strings[0]);
        config = new TS3Config();
        config.setHost(ip);
        config.setDebugLevel(Level.OFF);
        String message = null;
        // UNLIMITED is chosen only when the text equals strings[5] ignoring case; any other text,
        // or no flood-rate part at all, gives DEFAULT, each case with its own message.
        if (floodRate != null){
            String command = floodRate.getSingle(event);
            if (command.equalsIgnoreCase(strings[5])){ config.setFloodRate(TS3Query.FloodRate.UNLIMITED); message = strings[1]; }
            else { config.setFloodRate(TS3Query.FloodRate.DEFAULT); message = strings[3]; }
        } else { config.setFloodRate(TS3Query.FloodRate.DEFAULT); message = strings[8]; }
        notification.printInformation(message);
        
        // This query port is separate from the virtual-server port in the host string; when it is
        // omitted, 10011 is used.
        if (port != null){
            config.setQueryPort(port.getSingle(event));
        } else config.setQueryPort(10011);
        
        query = new TS3Query(config);
        query.connect();
        // Login, server selection and nickname are issued in this order; a non-numeric part after
        // the colon makes Integer.parseInt throw before the flag is set.
        query.getAsyncApi().login(username.getSingle(event), password.getSingle(event));
        query.getAsyncApi().selectVirtualServerByPort(Integer.parseInt(parts[1]));
        query.getAsyncApi().setNickname(nickname.getSingle(event));
        
        // The flag is set once the async calls are issued, not when they complete.
        setConnectionState(true);
        notification.printInformation(strings[6]);
    }
    
    // XOR-decodes an obfuscated string constant with a five-step key
    private static String deobf(String value) {
        // Each character is XORed with the repeating key 9, 126, 79, 126, 104 chosen by position
        // mod 5, so applying it twice restores the input.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 9; break;
                case 1: key = 126; break;
                case 2: key = 79; break;
                case 3: key = 126; break;
                default: key = 104; break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        // The eleven entries are decoded in place and the array is published as strings.
        final String[] original = {"", "", "", "", "", "", "", "", "", "", ""};
        final String[] decoded = original;
        decoded[0] = deobf(decoded[0]);
        decoded[1] = deobf(decoded[1]);
        decoded[2] = deobf(decoded[2]);
        decoded[3] = deobf(decoded[3]);
        decoded[4] = deobf(decoded[4]);
        decoded[5] = deobf(decoded[5]);
        decoded[6] = deobf(decoded[6]);
        decoded[7] = deobf(decoded[7]);
        decoded[8] = deobf(decoded[8]);
        decoded[9] = deobf(decoded[9]);
        decoded[10] = deobf(decoded[10]);
        strings = decoded;
    }
}
