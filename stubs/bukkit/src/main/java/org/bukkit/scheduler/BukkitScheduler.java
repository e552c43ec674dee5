// Stand-in for the Bukkit API (not served): repeating tasks, run as the console server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private final Set<Integer> running = new HashSet<>();
	private long currentTick;

	public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
		tasks.add(new Task(tasks.size() + 1, runnable, currentTick + delay, period));
		return tasks.size();
	}

	public synchronized boolean isCurrentlyRunning(int taskId) {
		return running.contains(taskId);
	}

	/** Advances one tick (1/20 second) and runs each task that is due. */
	public synchronized void tick() {
		currentTick++;
		for (Task task : tasks) {
			if (task.nextTick <= currentTick) {
				task.nextTick += task.period;
				running.add(task.id);
				try {
					task.runnable.run();
				} finally {
					running.remove(task.id);
				}
			}
		}
	}

	private static class Task {
		final int id;
		final Runnable runnable;
		final long period;
		long nextTick;

		Task(int id, Runnable runnable, long nextTick, long period) {
			this.id = id;
			this.runnable = runnable;
			this.nextTick = nextTick;
			this.period = period;
		}
	}
}
