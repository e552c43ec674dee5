/*
 * Stand-in for the TeamSpeak 3 server (not served): a ServerQuery on 127.0.0.1 that speaks the
 * query line protocol as teamspeak3-api 1.0.14 sends it. Its login, virtual server, clients,
 * server groups and bans are loaded from a data file written in the query's own key=value form,
 * kept in memory and changed by the commands; messages, pokes, kicks, bans and group changes are
 * logged on the console.
 */
package stubs.ts3;

import com.github.theholywaffle.teamspeak3.api.wrapper.Wrapper;
import com.github.theholywaffle.teamspeak3.commands.CommandEncoding;
import com.github.theholywaffle.teamspeak3.commands.response.DefaultArrayResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Ts3Server {
	private final Map<String, String> login = new LinkedHashMap<>();
	private final Map<String, String> server = new LinkedHashMap<>();
	public final List<Map<String, String>> clients = new ArrayList<>();
	private final List<Map<String, String>> groups = new ArrayList<>();
	public final List<Map<String, String>> bans = new ArrayList<>();
	/** One entry a query connection: its login name, selected virtual server and nickname. */
	public final List<Map<String, String>> queries = new ArrayList<>();
	public final List<String> tokens = new ArrayList<>();
	/** What the console log showed. */
	public final List<String> events = new ArrayList<>();
	private final ServerSocket socket;
	private int lastBanId;

	public static void main(String[] args) throws IOException {
		new Ts3Server(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 10011);
	}

	public Ts3Server(File data, int port) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split(" ", 2);
			if (parts.length < 2 || parts[0].startsWith("#"))
				continue;
			Map<String, String> row = new LinkedHashMap<>(new DefaultArrayResponse(parts[1]).getFirstResponse().getMap());
			switch (parts[0]) {
			case "login": login.putAll(row); break;
			case "server": server.putAll(row); break;
			case "client": clients.add(row); break;
			case "group": groups.add(row); break;
			case "ban": bans.add(row); lastBanId = Math.max(lastBanId, Integer.parseInt(row.get("banid"))); break;
			default: throw new IOException("Unknown entry in " + data + ": " + line);
			}
		}
		// Only the loopback address is bound, while the TeamSpeak server listens for ServerQuery
		// on all interfaces by default.
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept, "ts3-query-accept").start();
		System.out.println("TeamSpeak 3 stand-in: ServerQuery on 127.0.0.1:" + port);
	}

	private void accept() {
		try {
			while (true) {
				Socket connection = socket.accept();
				new Thread(() -> serve(connection), "ts3-query-" + connection.getPort()).start();
			}
		} catch (IOException e) {
			System.out.println("ServerQuery stopped: " + e);
		}
	}

	private void serve(Socket connection) {
		Map<String, String> query = new LinkedHashMap<>();
		synchronized (this) {
			queries.add(query);
		}
		try (Socket open = connection;
				BufferedReader in = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(open.getOutputStream(), StandardCharsets.UTF_8)) {
			out.write("TS3\n\rWelcome to the TeamSpeak 3 ServerQuery interface, type \"help\" for a list of commands.\n\r");
			out.flush();
			for (String line; (line = in.readLine()) != null;) {
				String[] parts = line.trim().split(" ", 2);
				synchronized (this) {
					out.write(answer(query, parts[0], parts.length > 1 ? parts[1] : "") + "\n");
				}
				out.flush();
				if (parts[0].equals("quit"))
					break;
			}
		} catch (IOException e) {
			System.out.println("Query connection lost: " + e);
		} finally {
			synchronized (this) {
				queries.removeIf(each -> each == query);
			}
		}
	}

	private String answer(Map<String, String> query, String command, String args) {
		List<Map<String, String>> params = new ArrayList<>();
		for (Wrapper row : new DefaultArrayResponse(args).getArray())
			params.add(row.getMap());
		Map<String, String> p = params.isEmpty() ? Collections.<String, String>emptyMap() : params.get(0);
		List<Map<String, String>> rows = new ArrayList<>();
		Map<String, String> client;
		Map<String, String> group;
		if (command.equals("quit"))
			return reply(rows);
		if (command.equals("login")) {
			// Only the positional form "login <name> <password>" is accepted, while the TeamSpeak
			// server also takes client_login_name= and client_login_password= parameters.
			String[] words = args.split(" ");
			if (words.length != 2 || !CommandEncoding.decode(words[0]).equals(login.get("client_login_name"))
					|| !CommandEncoding.decode(words[1]).equals(login.get("client_login_password")))
				return error(520, "invalid loginname or password");
			query.put("client_login_name", CommandEncoding.decode(words[0]));
			return reply(rows);
		}
		if (!query.containsKey("client_login_name"))
			return error(518, "not logged in");
		if (!query.containsKey("virtualserver_id") && !command.equals("use") && !command.equals("whoami"))
			return error(1024, "invalid serverID");
		switch (command) {
		case "use":
			if (p.containsKey("sid") ? !p.get("sid").equals(server.get("virtualserver_id"))
					: !server.get("virtualserver_port").equals(p.get("port")))
				return error(1024, "invalid serverID");
			query.put("virtualserver_id", server.get("virtualserver_id"));
			break;
		case "clientupdate":
			// without parameters it is the API's keep-alive
			query.putAll(p);
			break;
		case "whoami":
			rows.add(query);
			break;
		case "clientlist":
			// Query connections never appear in this list, and clientRow reports every client as
			// type 0, while the TeamSpeak server also lists logged-in query clients with
			// client_type 1.
			for (Map<String, String> each : clients)
				if (online(each))
					rows.add(clientRow(each));
			break;
		case "clientinfo":
			if ((client = onlineClient(p.get("clid"))) == null)
				return error(512, "invalid clientID");
			rows.add(clientRow(client));
			break;
		case "clientgetids":
			client = client("client_unique_identifier", p.get("cluid"));
			if (client == null || !online(client))
				return error(1281, "database empty result set");
			rows.add(row("cluid", p.get("cluid"), "clid", client.get("clid"), "name", client.get("client_nickname")));
			break;
		case "clientgetdbidfromuid":
			if ((client = client("client_unique_identifier", p.get("cluid"))) == null)
				return error(1281, "database empty result set");
			rows.add(row("cluid", p.get("cluid"), "cldbid", client.get("cldbid")));
			break;
		case "clientdbinfo":
			if ((client = client("cldbid", p.get("cldbid"))) == null)
				return error(1281, "database empty result set");
			rows.add(clientRow(client));
			break;
		case "clientedit":
			if ((client = onlineClient(p.get("clid"))) == null)
				return error(512, "invalid clientID");
			for (Map.Entry<String, String> change : p.entrySet()) {
				if (!change.getKey().equals("clid")) {
					client.put(change.getKey(), change.getValue());
					log("edit " + client.get("client_nickname") + ": " + change.getKey() + "=" + change.getValue());
				}
			}
			break;
		case "sendtextmessage":
			if (p.get("targetmode").equals("1")) {
				if ((client = onlineClient(p.get("target"))) == null)
					return error(512, "invalid clientID");
				log("private message to " + client.get("client_nickname") + ": " + p.get("msg"));
			} else {
				log((p.get("targetmode").equals("2") ? "channel" : "server") + " message: " + p.get("msg"));
			}
			break;
		case "clientpoke":
			if ((client = onlineClient(p.get("clid"))) == null)
				return error(512, "invalid clientID");
			log("poke " + client.get("client_nickname") + ": " + p.get("msg"));
			break;
		case "clientkick":
			// The reasonid is ignored, so a channel kick (reasonid=4) takes the client offline, as
			// a server kick would; the TeamSpeak server only moves a channel-kicked client to the
			// default channel.
			for (Map<String, String> target : params) {
				if ((client = onlineClient(target.get("clid"))) == null)
					return error(512, "invalid clientID");
				client.put("online", "0");
				log("kick " + client.get("client_nickname") + ": " + p.get("reasonmsg"));
			}
			break;
		case "servergrouplist":
			for (Map<String, String> each : groups)
				rows.add(row("sgid", each.get("sgid"), "name", each.get("name"), "type", "1"));
			break;
		case "servergroupclientlist":
			if ((group = find(groups, "sgid", p.get("sgid"))) == null)
				return error(2560, "invalid group ID");
			for (Map<String, String> each : clients)
				if (groupsOf(each).contains(p.get("sgid")))
					rows.add(row("cldbid", each.get("cldbid"), "client_nickname", each.get("client_nickname"),
							"client_unique_identifier", each.get("client_unique_identifier")));
			break;
		case "servergroupaddclient":
		case "servergroupdelclient":
			if ((group = find(groups, "sgid", p.get("sgid"))) == null)
				return error(2560, "invalid group ID");
			if ((client = client("cldbid", p.get("cldbid"))) == null)
				return error(1281, "database empty result set");
			List<String> memberOf = groupsOf(client);
			boolean add = command.equals("servergroupaddclient");
			if (add == memberOf.contains(p.get("sgid")))
				return add ? error(2561, "duplicate entry") : error(1281, "database empty result set");
			if (add)
				memberOf.add(p.get("sgid"));
			else
				memberOf.remove(p.get("sgid"));
			client.put("client_servergroups", String.join(",", memberOf));
			log("group " + (add ? "add " : "remove ") + client.get("client_nickname") + ": " + group.get("name"));
			break;
		case "banlist":
			rows.addAll(bans);
			break;
		case "banadd":
			// Nothing checks that ip, name or uid is given, while the TeamSpeak server refuses a
			// banadd that has none of them.
			Map<String, String> ban = row("banid", String.valueOf(++lastBanId), "ip", p.get("ip"), "name", p.get("name"),
					"uid", p.get("uid"), "reason", p.get("banreason"), "duration", p.containsKey("time") ? p.get("time") : "0");
			bans.add(ban);
			log("ban " + ban);
			rows.add(row("banid", ban.get("banid")));
			break;
		case "bandel":
			Map<String, String> deleted = find(bans, "banid", p.get("banid"));
			if (deleted == null)
				return error(1281, "database empty result set");
			bans.remove(deleted);
			log("unban " + deleted);
			break;
		case "bandelall":
			bans.clear();
			log("all bans deleted");
			break;
		case "privilegekeyadd":
			// The tokentype and tokenid2 are ignored, and tokenid1 is always read as a server
			// group ID, while the TeamSpeak server reads it as a channel group when tokentype=1.
			if ((group = find(groups, "sgid", p.get("tokenid1"))) == null)
				return error(2560, "invalid group ID");
			StringBuilder token = new StringBuilder();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 40; i++)
				token.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+".charAt(random.nextInt(63)));
			tokens.add(token.toString());
			log("privilege key for " + group.get("name") + ": " + token);
			rows.add(row("token", token.toString()));
			break;
		default:
			return error(256, "command not found");
		}
		return rows.isEmpty() && command.endsWith("list") ? error(1281, "database empty result set") : reply(rows);
	}

	/** The first client, online or not, whose key has the value. */
	public synchronized Map<String, String> client(String key, String value) {
		return find(clients, key, value);
	}

	/** The first row whose key has the value. */
	public static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> each : rows)
			if (value != null && value.equals(each.get(key)))
				return each;
		return null;
	}

	private Map<String, String> onlineClient(String clid) {
		Map<String, String> client = client("clid", clid);
		return client != null && online(client) ? client : null;
	}

	private static boolean online(Map<String, String> client) {
		return "1".equals(client.get("online"));
	}

	public static List<String> groupsOf(Map<String, String> client) {
		List<String> ids = new ArrayList<>(Arrays.asList(client.getOrDefault("client_servergroups", "").split(",")));
		ids.remove("");
		return ids;
	}

	/** A client as clientlist, clientinfo and clientdbinfo show it. */
	private static Map<String, String> clientRow(Map<String, String> client) {
		Map<String, String> row = new LinkedHashMap<>(client);
		row.put("client_database_id", client.get("cldbid"));
		row.put("connection_client_ip", client.get("client_lastip"));
		row.put("client_type", "0");
		return row;
	}

	private static Map<String, String> row(String... keysAndValues) {
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			if (keysAndValues[i + 1] != null)
				row.put(keysAndValues[i], keysAndValues[i + 1]);
		return row;
	}

	private void log(String event) {
		events.add(event);
		System.out.println("[TS3] " + event);
	}

	private static String reply(List<Map<String, String>> rows) {
		StringBuilder reply = new StringBuilder();
		for (Map<String, String> row : rows) {
			reply.append(reply.length() == 0 ? "" : "|");
			for (Map.Entry<String, String> entry : row.entrySet())
				reply.append(CommandEncoding.encode(entry.getKey())).append('=').append(CommandEncoding.encode(entry.getValue())).append(' ');
			reply.setLength(reply.length() - 1);
		}
		return (reply.length() == 0 ? "" : reply + "\n") + "error id=0 msg=ok";
	}

	private static String error(int id, String message) {
		return "error id=" + id + " msg=" + CommandEncoding.encode(message);
	}
}
