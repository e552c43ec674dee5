/*
 * Stand-in for the BungeeCord proxy (not served): it loads the plug-ins in its plugins folder through
 * the API's own PluginManager and enables them. Each typed line "join <name> [permission ...]" fires
 * PostLoginEvent for a player with that name and those permissions. At end of input it disables the
 * plug-ins. The proxy members that no caller uses throw UnsupportedOperationException.
 */
package stubs.bungeecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class ConsoleProxy extends ProxyServer {
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final File pluginsFolder;
	private final PluginManager pluginManager;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		ConsoleProxy proxy = new ConsoleProxy(new File(args.length > 0 ? args[0] : "plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" +");
			if (words[0].equals("join") && words.length > 1)
				proxy.join(words[1], Arrays.copyOfRange(words, 2, words.length));
			else if (!line.trim().isEmpty())
				System.out.println("Type: join <name> [permission ...]");
		}
		proxy.stop();
		System.exit(0);
	}

	public ConsoleProxy(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/** Fires PostLoginEvent for a player who answers getName and hasPermission. */
	public void join(String name, String... permissions) {
		List<String> held = Arrays.asList(permissions);
		// Java's Proxy also routes equals and hashCode through this handler, so unlike a real
		// BungeeCord player, this one throws UnsupportedOperationException when compared or put in
		// a hash set or map, as it does for every method except getName, toString and
		// hasPermission.
		ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxiedPlayer.class},
				(self, method, args) -> {
					switch (method.getName()) {
					case "getName":
					case "toString":
						return name;
					case "hasPermission":
						// An exact match against the typed list decides the answer here, while
						// BungeeCord checks the player's configured permissions and lets plug-ins
						// change the result through PermissionCheckEvent.
						return held.contains(args[0]);
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		logger.info(name + " joined with " + held);
		pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {
		}));
	}

	@Override
	public void stop() {
		// Only each plug-in's onDisable runs here, while BungeeCord's stop also closes its
		// listeners, disconnects players, cancels plug-in tasks and unregisters their listeners
		// and commands.
		for (Plugin plugin : pluginManager.getPlugins()) {
			logger.info("Disabling plugin " + plugin.getDescription().getName());
			plugin.onDisable();
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTranslation(String name, Object... args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(String reason) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CommandSender getConsole() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TaskScheduler getScheduler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getDisabledCommands() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxyConfig getConfig() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}
}
