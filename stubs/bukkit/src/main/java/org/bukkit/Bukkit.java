// Stand-in for the Bukkit API (not served): the members the plug-ins call, run by stubs.bukkit.ConsoleServer.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	private static final BukkitScheduler scheduler = new BukkitScheduler();
	private static final Logger logger = Logger.getLogger("Minecraft");

	private Bukkit() {
	}

	public static BukkitScheduler getScheduler() {
		return scheduler;
	}

	public static Logger getLogger() {
		return logger;
	}

	public static void broadcastMessage(String message) {
		System.out.println("[Broadcast] " + message);
	}
}
