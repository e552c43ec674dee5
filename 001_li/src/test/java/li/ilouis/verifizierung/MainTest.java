package li.ilouis.verifizierung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.bukkit.ConsoleServer;
import stubs.ts3.Ts3Server;

/**
 * Runs the plug-in in the Bukkit stand-in (working folder target/) against the TeamSpeak stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
	private static Ts3Server ts3;
	private static Main main;

	@BeforeAll
	static void enable() throws Exception {
		ts3 = new Ts3Server(new File(System.getProperty("basedir"), "../stubs/ts3-server/sample.txt"), 10011);
		File config = new File("plugins/TeamSpeak/config.yml");
		// Markers left by an earlier run would make Alice count as already verified. listFiles
		// gives null while the folder does not exist yet, hence the null check in the loop.
		File[] markers = new File("plugins/TeamSpeak/Verifiziert").listFiles();
		for (int i = 0; markers != null && i < markers.length; i++)
			markers[i].delete();
		config.getParentFile().mkdirs();
		// Only four keys are written, so the first test can see that enabling adds a missing
		// default such as Broadcast without overwriting these values.
		Files.write(config.toPath(), "ServerAddress: 127.0.0.1\nQueryName: serveradmin\nQueryPasswort: ts3secret\nGroupID: '10'\n"
				.getBytes(StandardCharsets.UTF_8));
		main = (Main) ConsoleServer.enable();
	}

	@Test
	void enableAddsMissingDefaultsKeepsValuesAndConnects() throws Exception {
		String config = new String(Files.readAllBytes(Paths.get("plugins/TeamSpeak/config.yml")), StandardCharsets.UTF_8);
		assertTrue(config.contains("Broadcast: true"), config);
		assertTrue(config.contains("ServerAddress: 127.0.0.1"), config);
		assertTrue(config.contains("GroupID: '10'"), config);
		Map<String, String> query = ts3.queries.get(0);
		assertEquals("serveradmin", query.get("client_login_name"));
		assertEquals("1", query.get("virtualserver_id"));
		assertEquals("Ts3Bot", query.get("client_nickname"));
	}

	@Test
	void broadcastsAfter20TicksThenEvery6000WhileOn() {
		// The scheduler's tick counter is shared, and only this test ticks it. Ticks 1 to 19 stay
		// quiet and tick 20 broadcasts. Ticks 21 to 6019 stay quiet and tick 6020 broadcasts
		// again. With broadcast off, the next 6000 ticks reach the due tick 12020 and still print
		// nothing.
		assertFalse(ticks(19).contains("[Broadcast]"));
		assertTrue(ticks(1).contains("[Broadcast] §7[§2Verifizieren§7] §6Du hast dich noch nicht verifiziert?"));
		assertFalse(ticks(5999).contains("[Broadcast]"));
		assertTrue(ticks(1).contains("[Broadcast]"));
		main.broadcast = false;
		assertFalse(ticks(6000).contains("[Broadcast]"));
		main.broadcast = true;
	}

	@Test
	void verifyAddsTheClientToTheGroupAndMarksThePlayer() {
		assertTrue(run("Alice 127.0.0.1 /verifizieren").contains("[Alice] §7[§2Verifizieren§7] §6Glückwunsch!"));
		assertTrue(Ts3Server.groupsOf(ts3.client("client_nickname", "Alice")).contains("10"));
		assertTrue(new File("plugins/TeamSpeak/Verifiziert/Alice.yml").exists());
		assertTrue(run("Alice 127.0.0.1 /verifizieren").contains("§cDu hast dich bereits verifiziert!"));
	}

	@Test
	void verifyRefusals() {
		assertTrue(run("/verifizieren").contains("[Console] §7[§2Verifizieren§7] §aDu musst ein Spieler sein"));
		assertTrue(run("Bob 10.0.0.2 /verifizieren jetzt").contains("[Bob] §7[§2Verifizieren§7] §a/verifizieren"));
		assertTrue(run("Dave 10.0.0.4 /verifizieren").contains("§cDu musst auf dem TeamSpeak 3 Server sein"));
		assertTrue(run("Bob 10.0.0.9 /verifizieren").contains("§cDu musst mit der gleichen IP online sein!"));

		// The group ID is changed only for this one call and restored before any assertion, so a
		// failing assertion cannot leave a changed group for later tests.
		main.groupid = "Member";
		String output = run("Bob 10.0.0.2 /verifizieren");
		main.groupid = "10";
		assertTrue(output.contains("§cDer Bot hat nicht genügend Rechte diese Gruppe zu setzen!"), output);
		assertEquals("10", ts3.client("client_nickname", "Bob").get("client_servergroups"));
		assertFalse(new File("plugins/TeamSpeak/Verifiziert/Bob.yml").exists());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void disableClosesTheQuery() throws InterruptedException {
		ConsoleServer.disable();
		for (int wait = 0; wait < 50 && !ts3.queries.isEmpty(); wait++)
			Thread.sleep(100);
		assertTrue(ts3.queries.isEmpty());
	}

	private static String ticks(int count) {
		return capture(() -> {
			for (int tick = 0; tick < count; tick++)
				ConsoleServer.tick();
		});
	}

	private static String run(String line) {
		return capture(() -> ConsoleServer.dispatch(line));
	}

	/**
	 * Swaps System.out for a buffer while the action runs and restores it in finally, so an
	 * exception thrown by the action still leaves the real console in place.
	 */
	private static String capture(Runnable action) {
		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		try {
			action.run();
		} finally {
			System.setOut(console);
		}
		return new String(output.toByteArray());
	}
}
