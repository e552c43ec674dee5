package io.QuadaRel.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.QuadaRel.effects.EffConnectTS3;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.bukkit.ConsoleServer;
import stubs.skript.ScriptRunner;
import stubs.ts3.Ts3Server;

/**
 * Runs script lines through the add-on as the Skript stand-in loads it, against the TeamSpeak stand-in.
 */
class QuadaRelTest {
	/**
	 * A unique identifier already quoted as a Skript string, so it can be pasted into script
	 * lines.
	 */
	private static final String ALICE = "\"aliceUID+Xk0=\"";
	private static final AtomicInteger errors = new AtomicInteger();
	private static final AtomicInteger warnings = new AtomicInteger();
	private static Ts3Server ts3;

	@BeforeAll
	static void enable() throws Exception {
		ts3 = new Ts3Server(new File(System.getProperty("basedir"), "../stubs/ts3-server/sample.txt"), 10011);
		// The add-on's notification class logs through this same logger: printError gives SEVERE
		// and printWarning gives WARNING, which is what these counters pick up.
		Bukkit.getLogger().addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE)
					errors.incrementAndGet();
				if (record.getLevel() == Level.WARNING)
					warnings.incrementAndGet();
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		ConsoleServer.enable();
		// QuadaRel.onEnable ends by clearing the connection state, so the add-on must be offline
		// before any connect.
		assertEquals(Boolean.FALSE, EffConnectTS3.isOnline);
	}

	/**
	 * Runs before every test, so each test begins online, even one that follows a test that
	 * disconnected.
	 */
	@BeforeEach
	void connect() throws Exception {
		// an empty flood rate is the one that selects the unlimited rate
		run("connect to ts3 server \"127.0.0.1:9987\" as \"QuadaRel\" with login \"serveradmin\" and password \"ts3secret\" on query port 10011 with flood rate \"\"");
	}

	@AfterEach
	void disconnect() throws Exception {
		// Only disconnects while online, because a disconnect while offline logs an error, as
		// offlineElementsPrintTheirError checks.
		if (EffConnectTS3.isOnline)
			run("disconnect from ts3 server");
	}

	@Test
	void connectReplacesTheOldQueryAndDisconnectClosesIt() throws Exception {
		await(() -> ts3.queries.size() == 1 && "QuadaRel".equals(ts3.queries.get(0).get("client_nickname")));
		assertEquals("1", ts3.queries.get(0).get("virtualserver_id"));

		int warned = warnings.get();
		connect();
		assertEquals(warned + 1, warnings.get());
		await(() -> ts3.queries.size() == 1);

		run("disconnect from ts3 server");
		assertFalse(EffConnectTS3.isOnline);
		await(ts3.queries::isEmpty);
	}

	@Test
	void messagesAndPoke() throws Exception {
		run("send ts3 server message \"Hello all\"");
		run("send ts3 channel message \"Hello channel\"");
		run("send ts3 message \"Hello Alice\" to client " + ALICE);
		run("poke ts3 client " + ALICE + " with message \"Wake up\"");
		assertTrue(ts3.events.contains("server message: Hello all"));
		assertTrue(ts3.events.contains("channel message: Hello channel"));
		assertTrue(ts3.events.contains("private message to Alice: Hello Alice"));
		assertTrue(ts3.events.contains("poke Alice: Wake up"));
	}

	@Test
	void kick() throws Exception {
		run("kick ts3 client \"bobUID/9qL=\" with reason \"Go home\"");
		assertEquals("0", ts3.client("client_nickname", "Bob").get("online"));
		assertTrue(ts3.events.contains("kick Bob: Go home"));
	}

	@Test
	void bans() throws Exception {
		run("temp ban ts3 client \"carolUID7a=\" with reason \"Cool down\" for 600 seconds");
		assertEquals("600", Ts3Server.find(ts3.bans, "uid", "carolUID7a=").get("duration"));
		assertEquals("Cool down", Ts3Server.find(ts3.bans, "uid", "carolUID7a=").get("reason"));
		assertArrayEquals(new Object[] {true}, run("ts3 client \"carolUID7a=\" is banned"));

		run("unban ts3 client \"carolUID7a=\"");
		assertNull(Ts3Server.find(ts3.bans, "uid", "carolUID7a="));
		assertArrayEquals(new Object[] {false}, run("ts3 client \"carolUID7a=\" is banned"));

		run("ban ts3 client \"carolUID7a=\" with reason \"Cheating\"");
		assertEquals("0", Ts3Server.find(ts3.bans, "uid", "carolUID7a=").get("duration"));
		assertEquals("10.0.0.3", Ts3Server.find(ts3.bans, "uid", "carolUID7a=").get("ip"));

		run("delete all ts3 bans");
		assertTrue(ts3.bans.isEmpty());
	}

	@Test
	void description() throws Exception {
		run("set ts3 description of client " + ALICE + " to \"Verified builder\"");
		assertEquals("Verified builder", ts3.client("client_nickname", "Alice").get("client_description"));
		run("delete ts3 description of client " + ALICE);
		assertEquals("", ts3.client("client_nickname", "Alice").get("client_description"));
	}

	@Test
	void serverGroups() throws Exception {
		run("add ts3 client " + ALICE + " to server group 6");
		assertTrue(Ts3Server.groupsOf(ts3.client("client_nickname", "Alice")).contains("6"));
		assertArrayEquals(new Object[] {true}, run("ts3 client " + ALICE + " has server group 6"));

		run("remove ts3 client " + ALICE + " from server group 6");
		assertFalse(Ts3Server.groupsOf(ts3.client("client_nickname", "Alice")).contains("6"));
		assertArrayEquals(new Object[] {false}, run("ts3 client " + ALICE + " has server group 6"));
	}

	@Test
	void isOnline() throws Exception {
		assertArrayEquals(new Object[] {true}, run("ts3 client " + ALICE + " is online"));
		assertArrayEquals(new Object[] {false}, run("ts3 client \"carolUID7a=\" is online"));
	}

	@Test
	void expressions() throws Exception {
		Object[] key = run("new ts3 privilege key for server group \"6\"");
		assertTrue(ts3.tokens.contains(key[0]));
		assertArrayEquals(new Object[] {"127.0.0.1"}, run("ts3 ip of client " + ALICE));
		assertArrayEquals(new Object[] {"Alice"}, run("ts3 name of client " + ALICE));

		List<String> online = new ArrayList<>();
		for (Map<String, String> client : ts3.clients)
			if (client.get("online").equals("1"))
				online.add(client.get("client_unique_identifier"));
		assertArrayEquals(online.toArray(), run("online ts3 clients"));
	}

	@Test
	void offlineElementsPrintTheirError() throws Exception {
		run("disconnect from ts3 server");
		int events = ts3.events.size();
		for (String line : new String[] {"disconnect from ts3 server", "send ts3 server message \"a\"",
				"send ts3 channel message \"a\"", "send ts3 message \"a\" to client " + ALICE,
				"poke ts3 client " + ALICE + " with message \"a\"", "kick ts3 client " + ALICE + " with reason \"a\"",
				"ban ts3 client " + ALICE + " with reason \"a\"", "temp ban ts3 client " + ALICE + " with reason \"a\" for 5 seconds",
				"unban ts3 client " + ALICE, "delete all ts3 bans", "set ts3 description of client " + ALICE + " to \"a\"",
				"delete ts3 description of client " + ALICE, "add ts3 client " + ALICE + " to server group 6",
				"remove ts3 client " + ALICE + " from server group 9", "new ts3 privilege key for server group \"6\"",
				"online ts3 clients"})
			assertError(line);
		assertArrayEquals(new Object[] {false}, run("ts3 client " + ALICE + " is online"));
		assertArrayEquals(new Object[] {null}, run("ts3 name of client " + ALICE));
		assertEquals(events, ts3.events.size());
	}

	@Test
	void emptyUidOrTextOrUnsetGroupPrintsTheError() throws Exception {
		int events = ts3.events.size();
		for (String line : new String[] {"send ts3 server message \"\"", "send ts3 channel message \"\"",
				"send ts3 message \"a\" to client \"\"", "send ts3 message \"\" to client " + ALICE,
				"poke ts3 client \"\" with message \"a\"", "poke ts3 client " + ALICE + " with message \"\"",
				"kick ts3 client \"\" with reason \"a\"", "kick ts3 client " + ALICE + " with reason \"\"",
				"ban ts3 client \"\" with reason \"a\"", "ban ts3 client " + ALICE + " with reason \"\"",
				"temp ban ts3 client \"\" with reason \"a\" for 5 seconds", "temp ban ts3 client " + ALICE + " with reason \"\" for 5 seconds",
				"unban ts3 client \"\"", "set ts3 description of client \"\" to \"a\"",
				"set ts3 description of client " + ALICE + " to \"\"", "delete ts3 description of client \"\"",
				"add ts3 client \"\" to server group 6", "remove ts3 client \"\" from server group 9",
				"add ts3 client " + ALICE + " to server group {_group}", "remove ts3 client " + ALICE + " from server group {_group}",
				"new ts3 privilege key for server group \"\"", "ts3 client \"\" has server group 9",
				"ts3 client \"\" is banned", "ts3 client \"\" is online", "ts3 ip of client \"\"", "ts3 name of client \"\""})
			assertError(line);
		assertEquals(events, ts3.events.size());
	}

	/**
	 * Compares the SEVERE count just before and after one line, so the line must log exactly one
	 * error; the line itself is the failure message.
	 */
	private static void assertError(String line) throws Exception {
		int before = errors.get();
		run(line);
		assertEquals(before + 1, errors.get(), line);
	}

	private static Object[] run(String line) throws Exception {
		return ScriptRunner.run(line);
	}

	/**
	 * Polls up to 50 times with 100 ms pauses, then asserts once more, so a condition still false
	 * after about five seconds fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int wait = 0; wait < 50 && !condition.getAsBoolean(); wait++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
