/*
 * Exercises the SQS account-id queue helpers against the live service in us-east-1, with
 * credentials read from a properties file on the classpath. The first test moves ids from a queue
 * to a temporary queue and back, checking each Stop report and queue count. The second swaps in a
 * client whose batch send fails for one message and checks that this message stays in the source
 * queue. Receiver and Master only copy what they get into static queues that the test thread
 * reads, and queue names carry the current time.
 */
package aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;

import exceptions.ServiceException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SqsTest {

	/**
	 * ids collects the account ids delivered to the Receiver; reports collects the Stop messages
	 * delivered to Master.
	 */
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
			sqs.createQueue("other-" + queueName); // its name ends with the queue's name, but it is another queue
			Sqs.initializeWithTempQueue(system, queueName, "US_EAST_1",
					system.actorOf(new Props(Receiver.class)), system.actorOf(new Props(Master.class)));
			String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
			for (String id : Arrays.asList("dna-1", "dna-2", "dna-3")) {
				Sqs.informAboutNewDnaAccountId(id);
			}
			// SQS queue counts are approximate and lag behind sends, so the test polls until the
			// count matches.
			waitForMessages(sqs, queueUrl, "3");

			// Fetching should move all three ids out: one Stop reporting 3, each id delivered once
			// to the Receiver, and the queue left empty.
			Sqs.fetchAllDnaAccountIdAndSendItTo();
			assertEquals(3, nextStop().getNumberOfMessages());
			Set<Object> received = new HashSet<>();
			ids.drainTo(received);
			assertEquals(new HashSet<Object>(Arrays.asList("dna-1", "dna-2", "dna-3")), received);
			waitForMessages(sqs, queueUrl, "0");

			// Putting the ids back reports 3 again and restores the queue count without delivering
			// anything to the Receiver.
			Sqs.replaceEverythingFromTempToQueue();
			assertEquals(3, nextStop().getNumberOfMessages());
			waitForMessages(sqs, queueUrl, "3");
			assertEquals(0, ids.size());

			// a second sweep through the same routers reports only its own messages
			Sqs.fetchAllDnaAccountIdAndSendItTo();
			assertEquals(3, nextStop().getNumberOfMessages());
			Sqs.replaceEverythingFromTempToQueue();
			assertEquals(3, nextStop().getNumberOfMessages());
			waitForMessages(sqs, queueUrl, "3");

			Sqs.deleteTempQueue();
			// listQueues filters by name prefix, so the other- queue never matches; a single
			// result means that, once the temporary queue is deleted, no queue but the main one
			// starts with queueName.
			assertEquals(Collections.singletonList(queueUrl), sqs.listQueues(queueName).getQueueUrls());
		} finally {
			system.shutdown();
		}
	}

	@Test
	public void messagesThatFailToReachTheTemporaryQueueStayInTheQueue() throws Exception {
		final AmazonSQS sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
		sqs.setRegion(Region.getRegion(Regions.US_EAST_1));
		final String queueUrl = sqs.createQueue("dna-accounts-failing-" + System.currentTimeMillis()).getQueueUrl();
		final String tempQueueUrl = sqs.createQueue("dna-accounts-failing-tmp-" + System.currentTimeMillis()).getQueueUrl();
		for (String id : Arrays.asList("dna-1", "dna-2", "dna-3")) {
			sqs.sendMessage(queueUrl, id);
		}
		ActorSystem system = ActorSystem.create("sqs-failing-test");
		try {
			final ActorRef reporter = system.actorOf(Sqs.ReporterActor.props(system.actorOf(new Props(Master.class))));
			system.actorOf(new Props(new UntypedActorFactory() {
				@Override
				public UntypedActor create() {
					return new ReplaceDnaAccountFromQueueToTempQueueActor(queueUrl, tempQueueUrl, Region.getRegion(Regions.US_EAST_1), null, reporter) {
						@Override
						public void initializeSqs() {
							super.initializeSqs();
							try {
								Field field = ReplaceDnaAccountFromQueueToTempQueueActor.class.getDeclaredField("sqs");
								field.setAccessible(true);
								field.set(this, failingToSend("dna-2", (AmazonSQS) field.get(this)));
							} catch (ReflectiveOperationException e) {
								throw new IllegalStateException(e);
							}
						}
					};
				}
			})).tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);

			// Of the three messages only dna-1 and dna-3 reach the temporary queue, so the report
			// says 2. dna-2 was received from the source queue but not deleted, so it still counts
			// there as one message not visible.
			assertEquals(2, nextStop().getNumberOfMessages());
			waitForMessages(sqs, tempQueueUrl, "2");
			String attribute = "ApproximateNumberOfMessagesNotVisible";
			assertEquals("1", sqs.getQueueAttributes(queueUrl, Arrays.asList(attribute)).getAttributes().get(attribute));
		} finally {
			system.shutdown();
		}
	}

	/** The SQS client, but a batch send reports the entry with this body as failed, as SQS may, without throwing. */
	private static AmazonSQS failingToSend(final String body, final AmazonSQS sqs) {
		return (AmazonSQS) Proxy.newProxyInstance(AmazonSQS.class.getClassLoader(), new Class<?>[] {AmazonSQS.class}, (proxy, method, args) -> {
			// Calls that are not a batch send go straight to the real client, including calls with
			// no arguments, where args is null.
			if (!(args != null && args[0] instanceof SendMessageBatchRequest)) {
				return method.invoke(sqs, args);
			}
			List<SendMessageBatchRequestEntry> entries = ((SendMessageBatchRequest) args[0]).getEntries();
			List<BatchResultErrorEntry> failed = new ArrayList<>();
			// Iterates over a copy because matching entries are removed from the request's own
			// list. With bodies dna-1, dna-2 and dna-3 and body dna-2, only dna-1 and dna-3 are
			// sent, and one failure carrying dna-2's entry id is added to the real result.
			for (SendMessageBatchRequestEntry entry : new ArrayList<>(entries)) {
				if (entry.getMessageBody().equals(body)) {
					entries.remove(entry);
					failed.add(new BatchResultErrorEntry().withId(entry.getId()).withCode("InternalError").withSenderFault(false));
				}
			}
			return sqs.sendMessageBatch((SendMessageBatchRequest) args[0]).withFailed(failed);
		});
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
		// Waits up to 60 s for the next report and fails if none arrives; anything but a Stop
		// makes the cast throw.
		Object report = reports.poll(60, TimeUnit.SECONDS);
		assertNotNull("no report", report);
		return (ReplaceDnaAccountFromQueueToTempQueueActor.Stop) report;
	}

	private static void waitForMessages(AmazonSQS sqs, String queueUrl, String count) throws InterruptedException {
		String attribute = "ApproximateNumberOfMessages";
		// Checks up to 100 times, 100 ms apart, for about 10 s in all. The attribute comes back as
		// a string, so count is a string too. The final assertion shows the last count seen if it
		// never matched.
		for (int i = 0; i < 100 && !count.equals(sqs.getQueueAttributes(queueUrl, Arrays.asList(attribute)).getAttributes().get(attribute)); i++) {
			Thread.sleep(100);
		}
		assertEquals(count, sqs.getQueueAttributes(queueUrl, Arrays.asList(attribute)).getAttributes().get(attribute));
	}
}
