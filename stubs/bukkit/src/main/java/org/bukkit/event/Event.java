// Stand-in for the Bukkit API (not served): the event that script elements run in.
package org.bukkit.event;

public abstract class Event {
}
