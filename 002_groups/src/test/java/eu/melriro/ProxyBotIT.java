package eu.melriro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bungeecord.ConsoleProxy;
import stubs.ts3.Ts3Server;

/**
 * Loads the packaged ProxyBot jar in the proxy stand-in, against the TeamSpeak stand-in.
 */
class ProxyBotIT {
	private static Ts3Server ts3;
	private static ConsoleProxy proxy;

	@BeforeAll
	static void enable() throws Exception {
		File target = new File(System.getProperty("basedir"), "target");
		ts3 = new Ts3Server(new File(System.getProperty("basedir"), "../stubs/ts3-server/sample.txt"), 10011);
		File data = new File(target, "it-plugins/ProxyBot");
		data.mkdirs();
		Files.copy(new File(target, "002_groups.jar").toPath(), new File(data.getParentFile(), "002_groups.jar").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Written before the proxy starts, so loadConfig finds this file and does not copy the
		// bundled default.
		Files.write(new File(data, "config.yml").toPath(), ("Query:\n  Host: 127.0.0.1\n  Port: 10011\n  Login: serveradmin\n"
				+ "  Password: ts3secret\n  VirtualServer: 1\nVerifyGroupID: 7\nNotifyGroupID: 8\nGroups:\n"
				+ "  - 'Admin; proxybot.admin'\n  - 'VIP; proxybot.vip'\n  - 'Verified; proxybot.verified'\n"
				+ "  - 'Notify; proxybot.notify'\n  - 'Member; proxybot.member'\n").getBytes(StandardCharsets.UTF_8));
		proxy = new ConsoleProxy(data.getParentFile());
	}

	@AfterAll
	static void disable() {
		proxy.stop();
	}

	@Test
	void enableConnectsWithTheConfig() throws Exception {
		await(() -> ts3.queries.size() == 1 && "1".equals(ts3.queries.get(0).get("virtualserver_id")));
		assertEquals("serveradmin", ts3.queries.get(0).get("client_login_name"));
	}

	@Test
	void joinAddsTheFirstMatchingGroupAndRemovesTheOtherListedOnes() throws Exception {
		// Alice is in Verified 7, Notify 8, VIP 9 and the unlisted Music 11
		proxy.join("Alice", "proxybot.member", "proxybot.admin");
		// Admin is listed before Member, so only Admin's group, 6 in the result, is added. VIP 9
		// is removed, while Verified 7 and Notify 8 stay because they are the configured
		// VerifyGroupID and NotifyGroupID. The unlisted 11 is untouched.
		await(() -> groupsOf("Alice").equals(new HashSet<>(Arrays.asList("6", "7", "8", "11"))));
	}

	@Test
	void joinWithoutMatchingPermissionOrWithoutClient() throws Exception {
		proxy.join("Bob");
		await(() -> groupsOf("Bob").isEmpty());

		int events = ts3.events.size();
		proxy.join("Dave", "proxybot.admin");
		assertEquals(events, ts3.events.size());
	}

	private static HashSet<String> groupsOf(String nickname) {
		synchronized (ts3) {
			return new HashSet<>(Ts3Server.groupsOf(ts3.client("client_nickname", nickname)));
		}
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
