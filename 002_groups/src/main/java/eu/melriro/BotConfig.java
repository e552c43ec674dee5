package eu.melriro;

import net.md_5.bungee.config.Configuration;

/**
 * The server groups from config.yml that the group sync never removes.
 */
public class BotConfig {

    private final Configuration config;

    public BotConfig(Configuration config) {
        this.config = config;
    }

    public int getVerifyGroupID() {
        return config.getInt("VerifyGroupID");
    }

    public int getNotifyGroupID() {
        return config.getInt("NotifyGroupID");
    }
}
