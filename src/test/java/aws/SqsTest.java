package aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;

import exceptions.ServiceException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SqsTest {

	private static final BlockingQueue<Object> ids = new LinkedBlockingQueue<>();
	private static final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();

	public static class Receiver extends UntypedActor {
		@Override
		public void onReceive(Object message) {
			ids.add(message);
		}
	}

	public static class Master extends UntypedActor {
		@Override
		public void onReceive(Object message) {
			reports.add(message);
		}
	}

	@Test
	public void idsAreFetchedThroughTheTemporaryQueueAndPutBack() throws Exception {
		String queueName = "dna-accounts-" + System.currentTimeMillis();
		AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
		sqs.setRegion(Region.getRegion(Regions.US_EAST_1));
		ActorSystem system = ActorSystem.create("sqs-test");
		try {
			Sqs.initializeWithTempQueue(system, queueName, "US_EAST_1",
					system.actorOf(new Props(Receiver.class)), system.actorOf(new Props(Master.class)));
			String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
			for (String id : Arrays.asList("dna-1", "dna-2", "dna-3")) {
				Sqs.informAboutNewDnaAccountId(id);
			}
			waitForMessages(sqs, queueUrl, "3");

			Sqs.fetchAllDnaAccountIdAndSendItTo();
			assertEquals(3, nextStop().getNumberOfMessages());
			Set<Object> received = new HashSet<>();
			ids.drainTo(received);
			assertEquals(new HashSet<Object>(Arrays.asList("dna-1", "dna-2", "dna-3")), received);
			waitForMessages(sqs, queueUrl, "0");

			Sqs.replaceEverythingFromTempToQueue();
			assertEquals(3, nextStop().getNumberOfMessages());
			waitForMessages(sqs, queueUrl, "3");
			assertEquals(0, ids.size());

			Sqs.deleteTempQueue();
			assertEquals(Collections.singletonList(queueUrl), sqs.listQueues(queueName).getQueueUrls());
		} finally {
			system.shutdown();
		}
	}

	@Test
	public void initializeWithoutQueueNameFails() {
		try {
			Sqs.initialize(ActorSystem.create("sqs-empty-name"), "", "US_EAST_1");
			fail("initialized without a queue name");
		} catch (ServiceException e) {
			assertEquals(500, e.getDefaultHttpStatusCode());
		}
	}

	private static ReplaceDnaAccountFromQueueToTempQueueActor.Stop nextStop() throws InterruptedException {
		Object report = reports.poll(60, TimeUnit.SECONDS);
		assertNotNull("no report", report);
		return (ReplaceDnaAccountFromQueueToTempQueueActor.Stop) report;
	}

	private static void waitForMessages(AmazonSQS sqs, String queueUrl, String count) throws InterruptedException {
		String attribute = "ApproximateNumberOfMessages";
		for (int i = 0; i < 100 && !count.equals(sqs.getQueueAttributes(queueUrl, Arrays.asList(attribute)).getAttributes().get(attribute)); i++) {
			Thread.sleep(100);
		}
		assertEquals(count, sqs.getQueueAttributes(queueUrl, Arrays.asList(attribute)).getAttributes().get(attribute));
	}
}
