package eu.melriro.groups;

import com.github.theholywaffle.teamspeak3.api.wrapper.Client;
import com.github.theholywaffle.teamspeak3.api.wrapper.ServerGroup;

import eu.melriro.ProxyBot;

import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class GroupManager {

    private final ProxyBot proxyBot;

    /**
     *
     * @param proxyBot - MainClass.
     * @see #proxyBot
     */

    public GroupManager(ProxyBot proxyBot) {
        this.proxyBot = proxyBot;
    }

    /**
     *
     * Sync the TeamSpeak server groups of a client with the player's permission group.
     *
     * @param proxiedPlayer - Scan User by Permission.
     * @param client - TeamSpeak client whose server groups are added or removed.
     */
    public void syncGroups(final ProxiedPlayer proxiedPlayer, final Client client) {
        // This runs on its own thread because the group query below blocks until the server
        // answers.
        Thread syncGroups = new Thread("sync-group" + client.getDatabaseId() + "-" + UUID.randomUUID().toString()) {
            @Override
            public void run() {
                String playergroup = getGroupByPermission(proxiedPlayer);
                System.out.println(playergroup);

                List<ServerGroup> teamSpeakGroups = proxyBot.getApi().getServerGroups().getUninterruptibly();

                for (ServerGroup serverGroup : teamSpeakGroups) {

                    String group = serverGroup.getName();
                    System.out.println(group);
                    int rankID = serverGroup.getId();
                    System.out.println(rankID);

                    if (group.equalsIgnoreCase(playergroup)) {
                        proxyBot.getApi().addClientToServerGroup(rankID, client.getDatabaseId());
                    }

                    if (!group.equalsIgnoreCase(playergroup)) {
                        // The verify and notify groups are never removed, even when they appear in
                        // the group list.
                        if (rankID != proxyBot.getBotConfig().getVerifyGroupID() && rankID != proxyBot.getBotConfig().getNotifyGroupID()) {
                            for (int i = 0; i < proxyBot.getGroups().size(); i++) {
                                // Config entries read as "name; permission", so only server groups
                                // named in that list are ever removed and other groups stay
                                // untouched.
                                if (proxyBot.getGroups().get(i).split("; ")[0].equalsIgnoreCase(group))
                                    proxyBot.getApi().removeClientFromServerGroup(rankID, client.getDatabaseId());
                            }
                        }
                    }
                }
            }
        };
        syncGroups.start();
    }

    /**
     *
     * @param proxiedPlayer - Get Bungeecord User instance by Default Minecraft Permissions (needs Bungeecord API)
     *
     * @return - Returns Group name based on player's permission settings
     */
    private String getGroupByPermission(ProxiedPlayer proxiedPlayer) {
        String group = "";
        // The first entry whose permission the player holds wins, so list order sets priority. An
        // empty name is returned when none match.
        for (int i = 0; i < proxyBot.getGroups().size(); i++) {
            // An entry without "; " throws here.
            if (proxiedPlayer.hasPermission(proxyBot.getGroups().get(i).split("; ")[1])) {
                group = proxyBot.getGroups().get(i).split("; ")[0];
                break;
            }
        }
        return group;
    }
}
