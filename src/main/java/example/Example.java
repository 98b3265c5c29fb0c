/*
 * Runs the library end to end from the command line, with each argument taken as a DNA account id.
 * It times the run with CaltaRex, starts an actor system, sets up auditing on a MariaDB data
 * source and writes one audit entry. It then sends each id through SQS and a temporary queue,
 * builds and decodes an access token for the first id, prints the timing data and shuts the actors
 * down. Master passes each report it receives to main through a shared blocking queue, which is
 * how main waits between the queue steps.
 */
package example;

import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import audit.Audit;

import aws.Sqs;

import caltarex.CaltaRex;
import caltarex.CaltaRexData;
import caltarex.CaltaRexFactory;

import identity.Token;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * What a caller of the library does, with the servers that stubs/start runs: see the README.
 */
public class Example {

	/**
	 * Master adds to this queue on actor threads while main polls it, so a thread-safe queue is
	 * needed.
	 */
	private static final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();

	public static class Receiver extends UntypedActor {
		@Override
		public void onReceive(Object message) {
			System.out.println("Receiver got DNA account id " + message);
		}
	}

	public static class Master extends UntypedActor {
		@Override
		public void onReceive(Object message) {
			System.out.println("Master got report " + message);
			reports.add(message);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Give one or more DNA account ids, as in the README: mvn compile exec:java -Dexec.args=\"dna-1 dna-2\" ...");
			return;
		}
		CaltaRex timer = CaltaRexFactory.start("example.run");
		ActorSystem system = ActorSystem.create("example");

		Audit.initializeWithDatabase(system, new MariaDbDataSource(
				System.getProperty("backend.db.url", "jdbc:mariadb://127.0.0.1:3307/backend?user=backend&password=backend")));
		Audit.audit("example-" + System.currentTimeMillis(), "example", "started with " + args.length + " DNA account ids");

		Sqs.initializeWithTempQueue(system, "dna-accounts", "US_EAST_1",
				system.actorOf(new Props(Receiver.class)), system.actorOf(new Props(Master.class)));
		for (String dnaAccountId : args) {
			Sqs.informAboutNewDnaAccountId(dnaAccountId);
		}
		Thread.sleep(1000); // the writers are actors and send no report
		Sqs.fetchAllDnaAccountIdAndSendItTo();
		// Waits up to one minute for one report from Master; on timeout poll returns null, the
		// result is ignored, and main carries on.
		reports.poll(1, TimeUnit.MINUTES);
		Sqs.replaceEverythingFromTempToQueue();
		reports.poll(1, TimeUnit.MINUTES);
		Sqs.deleteTempQueue();

		String encoded = Token.createAccessToken(args[0], "example", "1.0", "linux", "6").encode();
		System.out.println("Access token for " + args[0] + ": " + encoded);
		System.out.println("Decoded: " + Token.decode(encoded));

		timer.stop();
		for (CaltaRexData data : CaltaRexFactory.data()) {
			System.out.println("CaltaRex " + data.label + ": hits=" + data.hits + ", total=" + data.total);
		}
		system.shutdown();
		system.awaitTermination();
	}
}
