/*
 * Sets up a MultiHostClient from the command line and writes each name given as an Example node in
 * one transaction. It then reads those nodes back in a read-mode session and prints their names.
 * The host list comes from args[0] and the cluster mode from args[1]. The credentials, pool size
 * 10 and timeout 5 are fixed. The driver is closed in the finally block, even when a step throws.
 */
package repository.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.neo4j.driver.AccessMode;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.Transaction;

import com.pb.spectrum.common.repository.driver.ClusterMode;
import com.pb.spectrum.common.repository.driver.MultiHostClient;
import com.pb.spectrum.common.repository.driver.MultiHostDriver;

/**
 * Writes one node per name through a MultiHostDriver, then reads them back.
 * Arguments: HOSTS MODE NAME...
 */
public class RepositoryExample {

	public static void main(String[] args) {
		MultiHostClient client = new MultiHostClient();
		client.setHosts(args[0]);
		client.setUsername("neo4j");
		client.setPassword("password");
		client.setPoolSize(10);
		client.setTimeout(5);
		// valueOf throws IllegalArgumentException unless args[1] matches a constant name exactly.
		client.setMode(ClusterMode.valueOf(args[1]));

		MultiHostDriver driver = new MultiHostDriver();
		driver.setMultiHostClient(client);
		// With exactly two arguments the list is empty, so nothing is written and nothing is
		// printed.
		List<String> names = Arrays.asList(args).subList(2, args.length);
		try {
			try (Session session = driver.session(); Transaction tx = session.beginTransaction()) {
				for (String name : names)
					tx.run("MERGE (:Example {name: $name})", Map.of("name", name));
				// If the transaction closes without this commit, the writes are rolled back.
				tx.commit();
			}
			SessionConfig read = SessionConfig.builder().withDefaultAccessMode(AccessMode.READ).build();
			try (Session session = driver.session(read)) {
				session.run("MATCH (e:Example) WHERE e.name IN $names RETURN e.name AS name", Map.of("names", names))
						.forEachRemaining(record -> System.out.println(record.get("name").asString()));
			}
		} finally {
			driver.close();
		}
	}
}
