/*
 * Starts two RepositoryServer instances once for the whole class, on free local ports. The router
 * advertises its own port, and the member advertises the router's port. Each test wraps a
 * MultiHostClient, built from a comma-separated host list and a ClusterMode, in a MultiHostDriver.
 * It then counts nodes directly in the embedded graph to see which server received a write. Both
 * servers are shared by every test, so each test writes its own name value to keep the counts
 * independent.
 */
package com.pb.spectrum.common.repository.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;

import com.pb.spectrum.api.persistence.DatabaseConnectionException;

import repository.standin.RepositoryServer;

/** Runs the driver against repository server stand-ins on free local ports. */
class MultiHostDriverTest {
	private static int routerPort;
	private static int memberPort;
	private static RepositoryServer router;
	// names the router in its routing table, as a causal cluster member would
	private static RepositoryServer member;

	@BeforeAll
	static void startServers() throws Exception {
		routerPort = freePort();
		memberPort = freePort();
		// The router advertises itself, so routing through it stays on the same server.
		router = new RepositoryServer(routerPort, routerPort);
		// The member advertises routerPort, so a CAUSAL client that contacts the member is sent to
		// the router for writes.
		member = new RepositoryServer(memberPort, routerPort);
	}

	@AfterAll
	static void stopServers() {
		router.stop();
		member.stop();
	}

	@Test
	void haConnectsThroughTheFirstReachableHost() throws Exception {
		// Nothing listens on the freshly probed first port, so HA mode has to move on to the
		// member. The final count on the member confirms where the write landed.
		MultiHostDriver driver = driver("localhost:" + freePort() + ",localhost:" + memberPort, ClusterMode.HA);
		try (Session session = driver.session()) {
			session.run("CREATE (:Node {name: $name})", Map.of("name", "ha")).consume();
			try (Transaction tx = session.beginTransaction()) {
				// The transaction must see the node that the earlier auto-commit run created in
				// the same session. consume() made sure that run finished first.
				assertEquals(1, tx.run("MATCH (n:Node {name: $name}) RETURN count(n)", Map.of("name", "ha")).single().get(0).asInt());
				tx.commit();
			}
		}
		driver.close();
		assertEquals(1, count(member, "ha"));
	}

	@Test
	void causalModeWritesThroughTheAdvertisedRouter() {
		// Only the member is listed, yet the node appears on the router and not on the member.
		// This shows that CAUSAL mode follows the advertised routing address.
		write(driver("localhost:" + memberPort, ClusterMode.CAUSAL), "causal");
		assertEquals(1, count(router, "causal"));
		assertEquals(0, count(member, "causal"));

		// With the same host list, HA mode writes straight to the member.
		write(driver("localhost:" + memberPort, ClusterMode.HA), "direct");
		assertEquals(1, count(member, "direct"));
		assertEquals(0, count(router, "direct"));
	}

	@Test
	void noReachableHostFails() throws Exception {
		MultiHostDriver driver = driver("localhost:" + freePort(), ClusterMode.HA);
		// The failure is expected from session() itself, before any query runs.
		assertThrows(DatabaseConnectionException.class, driver::session);
	}

	@Test
	void sessionFailsOverToTheNextHost() throws Exception {
		int port = freePort();
		// A third server that advertises itself, so HA mode has a live first host to leave.
		RepositoryServer first = new RepositoryServer(port, port);
		MultiHostClient client = client("localhost:" + port + ",localhost:" + routerPort, ClusterMode.HA);
		MultiHostDriver driver = driver(client);
		// The underlying Driver is captured before failover, so the test can later check that
		// close() reached it.
		Driver replaced = client.getDriver();
		try (Session session = driver.session(); Session other = driver.session()) {
			// Forces the session to connect to the first host before that host is stopped.
			session.run("RETURN 1").consume();
			first.stop();
			// the second session still fails over after the first one replaced the driver
			for (Session each : List.of(session, other))
				try (Transaction tx = each.beginTransaction()) {
					tx.run("CREATE (:Node {name: $name})", Map.of("name", "failover"));
					tx.commit();
				}
		} finally {
			// stop() returns at once when the server is already stopped, so calling it again here
			// does nothing.
			first.stop();
			driver.close();
		}
		// One node from each session, both written to the router after failover.
		assertEquals(2, count(router, "failover"));
		// closing the driver closes the one that failover replaced
		assertThrows(IllegalStateException.class, replaced::session);
	}

	@Test
	void shutdownStopsTheFirstConfiguredServer() throws Exception {
		int port = freePort();
		RepositoryServer server = new RepositoryServer(port, port);
		try {
			MultiHostDriver driver = driver("localhost:" + port + ",localhost:" + routerPort, ClusterMode.HA);
			// Connects to the first host so that shutdown has a target in use.
			driver.session().run("RETURN 1").consume();
			driver.shutdown();
			long deadline = System.currentTimeMillis() + 30000;
			// The server stops on a separate thread after the calling transaction ends. The test
			// therefore polls every 100 ms, for up to 30000 ms, until the port stops accepting
			// connections.
			while (listening(port) && System.currentTimeMillis() < deadline)
				Thread.sleep(100);
			assertFalse(listening(port));
			// Only the first configured host may go down; the router must still accept
			// connections.
			assertTrue(listening(routerPort));
		} finally {
			server.stop();
		}
	}

	@Test
	void connectivityChecksAndCloseKeepTheDriverUsable() {
		MultiHostDriver driver = driver("localhost:" + routerPort, ClusterMode.HA);
		driver.verifyConnectivity();
		assertFalse(driver.isEncrypted());
		try (Session open = driver.session()) {
			// The asynchronous check runs while a session is open, and that session must still
			// work afterwards.
			driver.verifyConnectivityAsync().toCompletableFuture().join();
			open.run("RETURN 1").consume();
		}
		driver.close();
		// After close(), the test expects the driver to open new sessions again rather than fail.
		try (Session session = driver.session()) {
			assertEquals(1, session.run("RETURN 1").single().get(0).asInt());
		}
		driver.close();
	}

	private static MultiHostDriver driver(String hosts, ClusterMode mode) {
		return driver(client(hosts, mode));
	}

	private static MultiHostClient client(String hosts, ClusterMode mode) {
		MultiHostClient client = new MultiHostClient();
		client.setHosts(hosts);
		client.setUsername("neo4j");
		client.setPassword("password");
		client.setPoolSize(5);
		client.setTimeout(5);
		client.setMode(mode);
		return client;
	}

	private static MultiHostDriver driver(MultiHostClient client) {
		MultiHostDriver driver = new MultiHostDriver();
		driver.setMultiHostClient(client);
		return driver;
	}

	private static void write(MultiHostDriver driver, String name) {
		try (Session session = driver.session()) {
			session.run("CREATE (:Node {name: $name})", Map.of("name", name)).consume();
		}
		// Closing the driver after each write keeps the CAUSAL and HA calls from sharing
		// connections.
		driver.close();
	}

	private static long count(RepositoryServer server, String name) {
		// Queries the embedded graph directly, bypassing Bolt and the driver under test. The
		// count(n) result comes back as a Long.
		return server.graph().executeTransactionally("MATCH (n:Node {name: $name}) RETURN count(n) AS c",
				Map.of("name", name), result -> (Long) result.next().get("c"));
	}

	private static int freePort() throws IOException {
		// Port 0 binds an ephemeral port, and the socket is closed on return. The port is then
		// free, with nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static boolean listening(int port) {
		// The connect succeeds only while some server accepts on the port.
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
