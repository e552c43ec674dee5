package io.QuadaRel.main;

import org.bukkit.Bukkit;

/**
 * Writes the add-on's messages to the server console at their level.
 */
public class notification {

    public static void printError(String message) {
        Bukkit.getLogger().severe(message);
    }

    public static void printWarning(String message) {
        Bukkit.getLogger().warning(message);
    }

    public static void printInformation(String message) {
        Bukkit.getLogger().info(message);
    }
}
