/*
 * Registers the add-on with Skript when the plugin enables. It then binds each TeamSpeak effect
 * class to its script pattern, and each condition and expression class to an expression pattern
 * with its return type. In a pattern, %type% marks a typed argument and brackets mark an optional
 * part. The last step marks the connection as offline, so every element starts without a query.
 */
package io.QuadaRel.main;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.ExpressionType;

import io.QuadaRel.conditions.CondCheckRank;
import io.QuadaRel.conditions.CondIsBanned;
import io.QuadaRel.conditions.CondIsOnline;
import io.QuadaRel.effects.EffBroadcastMessage;
import io.QuadaRel.effects.EffChannelMessage;
import io.QuadaRel.effects.EffClientDescription;
import io.QuadaRel.effects.EffClientDescriptionDelete;
import io.QuadaRel.effects.EffConnectTS3;
import io.QuadaRel.effects.EffDeleteAllBans;
import io.QuadaRel.effects.EffDisconnectTS3;
import io.QuadaRel.effects.EffGroupDemote;
import io.QuadaRel.effects.EffGroupPromote;
import io.QuadaRel.effects.EffKickClientFromServer;
import io.QuadaRel.effects.EffPermBan;
import io.QuadaRel.effects.EffPoke;
import io.QuadaRel.effects.EffPrivateMessage;
import io.QuadaRel.effects.EffTempBan;
import io.QuadaRel.effects.EffUnban;
import io.QuadaRel.expressions.ExprCreateKey;
import io.QuadaRel.expressions.ExprGetIP;
import io.QuadaRel.expressions.ExprGetName;
import io.QuadaRel.expressions.ExprGetOnlineClients;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the add-on's effects, conditions and expressions with Skript.
 */
public class QuadaRel extends JavaPlugin {

    @Override
    public void onEnable() {
        Skript.registerAddon(this);

        // Square brackets make the query port and the flood rate optional, so this pattern also
        // matches with neither, either or both of them.
        Skript.registerEffect(EffConnectTS3.class, "connect to ts3 server %string% as %string% with login %string% and password %string% [on query port %integer%] [with flood rate %string%]");
        Skript.registerEffect(EffDisconnectTS3.class, "disconnect from ts3 server");
        Skript.registerEffect(EffBroadcastMessage.class, "send ts3 server message %string%");
        Skript.registerEffect(EffChannelMessage.class, "send ts3 channel message %string%");
        Skript.registerEffect(EffPrivateMessage.class, "send ts3 message %string% to client %string%");
        Skript.registerEffect(EffPoke.class, "poke ts3 client %string% with message %string%");
        Skript.registerEffect(EffKickClientFromServer.class, "kick ts3 client %string% with reason %string%");
        Skript.registerEffect(EffPermBan.class, "ban ts3 client %string% with reason %string%");
        Skript.registerEffect(EffTempBan.class, "temp ban ts3 client %string% with reason %string% for %integer% seconds");
        Skript.registerEffect(EffUnban.class, "unban ts3 client %string%");
        Skript.registerEffect(EffDeleteAllBans.class, "delete all ts3 bans");
        Skript.registerEffect(EffClientDescription.class, "set ts3 description of client %string% to %string%");
        Skript.registerEffect(EffClientDescriptionDelete.class, "delete ts3 description of client %string%");
        Skript.registerEffect(EffGroupPromote.class, "add ts3 client %string% to server group %integer%");
        Skript.registerEffect(EffGroupDemote.class, "remove ts3 client %string% from server group %integer%");

        // The three conditions are registered as Boolean expressions, not as conditions, so a
        // script gets a true or false value from them; the test's "is banned" line returns {true}.
        Skript.registerExpression(CondCheckRank.class, Boolean.class, ExpressionType.SIMPLE, "ts3 client %string% has server group %integer%");
        Skript.registerExpression(CondIsBanned.class, Boolean.class, ExpressionType.SIMPLE, "ts3 client %string% is banned");
        Skript.registerExpression(CondIsOnline.class, Boolean.class, ExpressionType.SIMPLE, "ts3 client %string% is online");
        // The server group is a %string% here, unlike the %integer% taken by the group effects and
        // the rank check.
        Skript.registerExpression(ExprCreateKey.class, String.class, ExpressionType.SIMPLE, "new ts3 privilege key for server group %string%");
        Skript.registerExpression(ExprGetIP.class, String.class, ExpressionType.SIMPLE, "ts3 ip of client %string%");
        Skript.registerExpression(ExprGetName.class, String.class, ExpressionType.SIMPLE, "ts3 name of client %string%");
        Skript.registerExpression(ExprGetOnlineClients.class, Object.class, ExpressionType.SIMPLE, "online ts3 clients");

        // Resets the shared connection flag on every enable; the test expects isOnline to be false
        // right after enabling.
        EffConnectTS3.setConnectionState(false);
    }
}
