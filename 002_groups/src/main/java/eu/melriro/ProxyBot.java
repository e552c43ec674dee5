/*
 * Logs in to a TeamSpeak server query when the proxy enables the plugin. On each player login it
 * looks up the TeamSpeak client whose nickname matches the player's name and passes both to
 * GroupManager to sync groups. onEnable must finish first: it loads config.yml, builds BotConfig
 * and the Groups list, logs in, selects the virtual server and then creates GroupManager with this
 * plugin, whose getters expose the API, the config and the list. onDisable closes the query.
 */
package eu.melriro;

import com.github.theholywaffle.teamspeak3.TS3ApiAsync;
import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import eu.melriro.groups.GroupManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

/**
 * BungeeCord plugin that syncs a player's TeamSpeak server groups with his permission group when
 * he joins.
 */
public class ProxyBot extends Plugin implements Listener {

    private TS3Query query;
    private TS3ApiAsync api;
    private BotConfig botConfig;
    private List<String> groups;
    private GroupManager groupManager;

    @Override
    public void onEnable() {
        Configuration config = loadConfig();
        botConfig = new BotConfig(config);
        groups = config.getStringList("Groups");

        TS3Config ts3Config = new TS3Config();
        ts3Config.setHost(config.getString("Query.Host"));
        ts3Config.setQueryPort(config.getInt("Query.Port"));
        query = new TS3Query(ts3Config);
        query.connect();
        api = query.getAsyncApi();
        api.login(config.getString("Query.Login"), config.getString("Query.Password"));
        api.selectVirtualServerById(config.getInt("Query.VirtualServer"));

        groupManager = new GroupManager(this);
        // Listener registration comes last, so no login event arrives before the query and
        // GroupManager exist.
        getProxy().getPluginManager().registerListener(this, this);
    }

    @Override
    public void onDisable() {
        query.exit();
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // getUninterruptibly blocks the login event until the query answers, and the true argument
        // makes the name match ignore case. A null client, as for a player with no TeamSpeak
        // client, leaves all groups untouched.
        Client client = api.getClientByNameExact(player.getName(), true).getUninterruptibly();
        if (client != null) {
            groupManager.syncGroups(player, client);
        }
    }

    /**
     * Copies the default config.yml into the data folder on first start, then loads it.
     */
    private Configuration loadConfig() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            // The file is read from disk on each enable, so a config.yml already in the data
            // folder wins over the bundled default.
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public TS3ApiAsync getApi() {
        return api;
    }

    public BotConfig getBotConfig() {
        return botConfig;
    }

    public List<String> getGroups() {
        return groups;
    }
}
