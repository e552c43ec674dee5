/*
 * Connects a Bukkit plugin to a TeamSpeak 3 server query and lets players verify with
 * /verifizieren. onEnable fills missing keys in the YAML config with defaults, copies them into
 * fields, saves the file, logs the query in, selects virtual server 1 and starts a repeating
 * reminder. The command handler needs the api session opened in onEnable. It finds the TeamSpeak
 * client whose nickname exactly matches the player's name and requires that client's IP to equal
 * the player's host. It then adds the client to the configured server group and records the player
 * through Setup's marker file.
 */
package li.ilouis.verifizierung;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;
import com.github.theholywaffle.teamspeak3.api.wrapper.ClientInfo;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin{
	public static String prefix = "§7[§2Verifizieren§7]";
	/**
	 * The reminder task reads this on every run, so setting it false silences broadcasts without
	 * cancelling the task.
	 */
	public boolean broadcast = false;
	public String address = null;
	public String queryname = null;
	public String querypassword = null;
	/**
	 * Kept as text and parsed with Integer.valueOf only when a player verifies.
	 */
	public String groupid = null;
	
	public TS3Config config;
	public TS3Query query;
	public TS3Api api;
	
	/**
	 * Id of the reminder task, zero until broadcast() schedules it.
	 */
	private int taskid;
	
	@Override
	public void onDisable() {
		query.exit();
	}
	
	@Override
	public void onEnable() {
		File file = new File("plugins/TeamSpeak/", "config.yml");
		YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

		// A key is only defaulted when absent, because getString returns null only then; a stored
		// false is kept.
		if (cfg.getString("Broadcast") == null)
			cfg.set("Broadcast", true);

		if (cfg.getString("ServerAddress") == null)
			cfg.set("ServerAddress", "team-speak.com");

		if (cfg.getString("QueryName") == null)
			cfg.set("QueryName", "serveradmin");

		if (cfg.getString("QueryPasswort") == null)
			cfg.set("QueryPasswort", "password");

		if (cfg.getString("GroupID") == null)
			cfg.set("GroupID", "5");

		broadcast = cfg.getBoolean("Broadcast");
		address = cfg.getString("ServerAddress");
		queryname = cfg.getString("QueryName");
		querypassword = cfg.getString("QueryPasswort");
		groupid = cfg.getString("GroupID");

		// Saving after the defaults are filled writes any missing keys back, so the first start
		// leaves a complete file.
		Setup.saveConfig(cfg, file);
		
		System.out.println( "File loaded!");
		
		System.out.println("Now trying to connect to TeamSpeak Server!");
		
		this.config= new TS3Config();
		this.config.setHost(address);
		this.config.setDebugLevel(Level.ALL);
		this.query = new TS3Query(config);
		// Connect, login and server selection must run in this order before the nickname can be
		// set.
		this.query.connect();
		api = query.getApi();
		api.login(queryname, querypassword);
		api.selectVirtualServerById(1);
		api.setNickname("Ts3Bot");
		
		System.out.println("Connected!");
		
		broadcast();
	}

	private void broadcast() {
		if(!Bukkit.getScheduler().isCurrentlyRunning(taskid))
		taskid = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {

			@Override
			public void run() {
				if(broadcast)
				Bukkit.broadcastMessage(prefix + " §6Du hast dich noch nicht verifiziert? §3/verifizieren!");
			}
		}, 20L, 6000L);
	}
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		if(cmd.getName().equalsIgnoreCase("verifizieren")){
			if(!(sender instanceof Player)){
					sender.sendMessage(prefix + " §aDu musst ein Spieler sein");
								return true;
								}

								Player p = (Player) sender;
								// Any argument only gets the usage line back.
								if(args.length != 0){
								p.sendMessage(prefix + " §a/verifizieren");
								
								}else{
									// A player with a marker file is turned away before any
									// TeamSpeak call is made.
									if(Setup.isAuthentifiziert(p.getName()) == false){
										try{
										// A null result means no exact nickname match; any query
										// error jumps to the outer catch and its contact-an-admin
										// message.
										Client client = api.getClientByNameExact(p.getName(), true);
										if(client == null){
											p.sendMessage(prefix + " §cDu musst auf dem TeamSpeak 3 Server sein und den gleichen Namen haben!");
										}else{
											ClientInfo clientinfo = api.getClientInfo(client.getId());
											String ipaddress = clientinfo.getIp();
										// The TeamSpeak client must be connected from the player's IP
										if(p.getAddress().getHostString().equalsIgnoreCase(ipaddress)){
										
										// addClientToServerGroup takes this database id, not the
										// session id from getId.
										int databaseid = client.getDatabaseId();
										try{
											// A non-numeric GroupID or a refused call ends in the
											// rights message, and the player stays unverified.
											if(!api.addClientToServerGroup(Integer.valueOf(groupid), databaseid))
												throw new Exception();
											p.sendMessage(prefix + " §6Glückwunsch! Du hast dich verifiziert!");
										}catch(Exception e){
											p.sendMessage(prefix + " §cDer Bot hat nicht genügend Rechte diese Gruppe zu setzen!");
											// Returning here skips the marker file, so the player
											// can try again later.
											return true;
										}
										try{
										Setup.setAuthentifiziert(p.getName());
										}catch(Exception ex){
											p.sendMessage(prefix + " §cFehler beim verifizieren!");
										}
										}else{
											p.sendMessage(prefix + " §cDu musst mit der gleichen IP online sein!");
										}
										}
												}catch(Exception ex){
													p.sendMessage(prefix + " §cDie Daten sind falsch! Kontaktiere einen Admin!");
												}
									}else{
										p.sendMessage(prefix + " §cDu hast dich bereits verifiziert!");
									}
								}
			
		}
		// Every path returns true, so Bukkit never shows the command's usage text.
		return true;
	}
	}
