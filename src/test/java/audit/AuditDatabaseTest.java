/*
 * Runs the audit pipeline against a real MariaDB database, reached through the backend.db.url
 * system property or a local default. It checks that audit events, errors and dead letters each
 * end up as rows in their own table. The writes happen asynchronously, so the rows helper polls
 * until enough rows appear.
 */
package audit;

import static org.junit.Assert.assertEquals;

import akka.actor.ActorSystem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

public class AuditDatabaseTest {

	private static final String URL = System.getProperty("backend.db.url", "jdbc:mariadb://127.0.0.1:3307/backend?user=backend&password=backend");

	@Test
	public void auditErrorsAndDeadLettersAreWrittenToTheirTables() throws Exception {
		MariaDbDataSource dataSource = new MariaDbDataSource(URL);
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			// Dropping all three tables first makes the row counts below start from zero; the test
			// expects initializeWithDatabase to create the tables again.
			statement.executeUpdate("DROP TABLE IF EXISTS audit, audit_errors, audit_dead_letters");
		}
		ActorSystem system = ActorSystem.create("audit-database-test");
		try {
			Audit.initializeWithDatabase(system, dataSource);
			Audit.audit("id-1", "login", "first");
			Audit.audit("id-2", "logout", "second");
			Audit.error(new RuntimeException("boom"), "request", "account-7");
			// No actor lives at this path, so the message becomes a dead letter; with a null
			// sender the expected sender name is deadLetters.
			system.actorFor("/user/nobody").tell("lost", null);

			assertEquals("[id-1 login first, id-2 logout second]", rows(dataSource, "SELECT unique_id, event_type, description FROM audit ORDER BY unique_id", 2));
			assertEquals("[boom request account-7]", rows(dataSource, "SELECT reason, message, account_id FROM audit_errors", 1));
			assertEquals("[deadLetters nobody lost]", rows(dataSource, "SELECT sender_name, receiver_name, message FROM audit_dead_letters", 1));
		} finally {
			system.shutdown();
		}
	}

	private static String rows(MariaDbDataSource dataSource, String query, int expected) throws Exception {
		// Polls every 100 ms for up to 10 s. On timeout it still returns what it found, so a
		// failed assertion shows the rows that were actually written.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			List<String> rows = new ArrayList<>();
			try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(query)) {
				while (result.next()) {
					// Each row becomes its first three columns joined by single spaces, for
					// example "id-1 login first".
					rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getString(3));
				}
			}
			if (rows.size() >= expected || System.currentTimeMillis() > deadline) {
				return rows.toString();
			}
			Thread.sleep(100);
		}
	}
}
