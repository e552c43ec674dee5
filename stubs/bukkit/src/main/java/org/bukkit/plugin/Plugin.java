// Stand-in for the Bukkit API (not served): the owner of a scheduled task.
package org.bukkit.plugin;

public interface Plugin {
}
