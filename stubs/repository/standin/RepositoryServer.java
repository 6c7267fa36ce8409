/*
 * Stand-in for the repository server: a real embedded Neo4j whose Bolt connector
 * listens on localhost, holding the "graphdb" database that MultiHostClient asks
 * the routing table of, plus the server's own shutdown procedure, which Neo4j
 * lacks. For tests and the example only; the library does not depend on it.
 */
package repository.standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.neo4j.io.fs.FileUtils;
import org.neo4j.kernel.api.procedure.GlobalProcedures;
import org.neo4j.kernel.impl.coreapi.InternalTransaction;
import org.neo4j.kernel.internal.GraphDatabaseAPI;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Procedure;

public class RepositoryServer {
	private static final String DATABASE = "graphdb";

	private final Path home;
	private final DatabaseManagementService dbms;
	private final CountDownLatch stopped = new CountDownLatch(1);

	/**
	 * @param port Bolt port to listen on at localhost
	 * @param advertisedPort Bolt port that this server names in its routing table
	 */
	public RepositoryServer(int port, int advertisedPort) throws Exception {
		home = Files.createTempDirectory("repository-standin");
		dbms = new DatabaseManagementServiceBuilder(home)
				.setConfig(BoltConnector.enabled, true)
				.setConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
				.setConfig(BoltConnector.advertised_address, new SocketAddress("localhost", advertisedPort))
				.setConfig(GraphDatabaseSettings.initial_default_database, DATABASE)
				.setConfig(GraphDatabaseSettings.auth_enabled, false)
				.build();
		GlobalProcedures procedures = ((GraphDatabaseAPI) graph()).getDependencyResolver()
				.resolveDependency(GlobalProcedures.class);
		procedures.registerComponent(RepositoryServer.class, context -> this, true);
		procedures.registerProcedure(Manage.class);
	}

	public GraphDatabaseService graph() {
		return dbms.database(DATABASE);
	}

	public synchronized void stop() {
		if (stopped.getCount() == 0)
			return;
		dbms.shutdown();
		try {
			FileUtils.deleteDirectory(home);
		} catch (Exception e) {
			// a temporary folder left behind
		}
		stopped.countDown();
	}

	/** The repository server's own procedures. */
	public static class Manage {
		@Context
		public RepositoryServer server;

		@Context
		public Transaction transaction;

		/** Stops the server once the calling transaction has ended. */
		@Procedure(name = "spectrum.manage.shutdown")
		public void shutdown() {
			InternalTransaction caller = (InternalTransaction) transaction;
			Thread stopper = new Thread(() -> {
				try {
					while (caller.isOpen())
						Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				server.stop();
			}, "repository-shutdown");
			stopper.start();
		}
	}

	/** Arguments: PORT [ADVERTISED_PORT] */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		RepositoryServer server = new RepositoryServer(port, args.length > 1 ? Integer.parseInt(args[1]) : port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Repository server stand-in listening on localhost:" + port);
		server.stopped.await();
	}
}
