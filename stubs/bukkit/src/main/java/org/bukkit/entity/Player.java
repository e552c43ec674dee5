// Stand-in for the Bukkit API (not served): a player with a name and an address.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	String getName();

	InetSocketAddress getAddress();
}
