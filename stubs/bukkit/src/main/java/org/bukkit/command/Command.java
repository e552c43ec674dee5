// Stand-in for the Bukkit API (not served): a command as the console server dispatches it.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
