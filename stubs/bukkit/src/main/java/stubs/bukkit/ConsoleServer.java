/*
 * Stand-in for a Bukkit server (not served): it enables the plug-in named in the plugin.yml on its
 * class path, ticks its scheduler 20 times a second and dispatches each line of standard input as
 * a command, from the console ("/verifizieren") or from a player ("Alice 127.0.0.1 /verifizieren").
 */
package stubs.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {
	private static JavaPlugin plugin;
	private static Map<String, Object> commands;

	private ConsoleServer() {
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		enable();
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(ConsoleServer::tick, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.trim().isEmpty())
				dispatch(line);
		}
		disable();
		System.exit(0);
	}

	/** Reads plugin.yml, creates its main class and enables it. */
	@SuppressWarnings("unchecked")
	public static JavaPlugin enable() throws Exception {
		Map<String, Object> description;
		try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Object declared = description.get("commands");
		commands = declared == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) declared;
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		System.out.println("Enabling " + description.get("name") + " v" + description.get("version"));
		plugin.onEnable();
		return plugin;
	}

	public static synchronized void tick() {
		Bukkit.getScheduler().tick();
	}

	public static synchronized void dispatch(String line) {
		String[] words = line.trim().split(" +");
		int start = words[0].startsWith("/") ? 0 : 2;
		if (words.length <= start || !words[start].startsWith("/")) {
			System.out.println("Type /command, or: name ip /command");
			return;
		}
		CommandSender sender = start == 0 ? message -> System.out.println("[Console] " + message)
				: new ConsolePlayer(words[0], words[1]);
		String label = words[start].substring(1);
		// In this stub, aliases are not matched and the onCommand result is ignored. Bukkit
		// matches aliases and sends the command's usage text from plugin.yml when onCommand
		// returns false.
		if (!commands.containsKey(label))
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		else
			plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, start + 1, words.length));
	}

	public static void disable() {
		// Only onDisable runs here. Bukkit also cancels the plug-in's scheduled tasks when
		// disabling it, while in this stub later ticks still run them.
		plugin.onDisable();
	}

	private static class ConsolePlayer implements Player {
		private final String name;
		private final InetSocketAddress address;

		ConsolePlayer(String name, String ip) {
			this.name = name;
			this.address = InetSocketAddress.createUnresolved(ip, 25565);
		}

		@Override
		public void sendMessage(String message) {
			System.out.println("[" + name + "] " + message);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public InetSocketAddress getAddress() {
			return address;
		}
	}
}
