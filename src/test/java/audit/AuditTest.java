/*
 * Checks that Audit publishes audit events, errors and dead letters on the actor system's event
 * stream, and that a failing BaseActor reports its exception there too. The class shares one actor
 * system. A Collector subscribed to the three message types copies everything it gets into a
 * static queue, and next takes the messages out in arrival order. Each trigger in the test is
 * therefore followed at once by its matching next call.
 */
package audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Props;
import akka.actor.UntypedActor;

import audit.messages.AuditMessage;
import audit.messages.ErrorMessage;

import dna.BaseActor;

import exceptions.ServiceException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditTest {

	/**
	 * The Collector fills this on an actor thread and the test thread reads it, hence a
	 * thread-safe blocking queue.
	 */
	private static final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
	private static ActorSystem system;

	public static class Collector extends UntypedActor {
		@Override
		public void onReceive(Object message) {
			seen.add(message);
		}
	}

	public static class Failing extends BaseActor {
		@Override
		public void onReceive(Object message) {
			throw new IllegalStateException("cannot handle " + message);
		}
	}

	@BeforeClass
	public static void start() {
		system = ActorSystem.create("audit-test");
		Audit.initialize(system);
		ActorRef collector = system.actorOf(new Props(Collector.class));
		system.eventStream().subscribe(collector, AuditMessage.class);
		system.eventStream().subscribe(collector, ErrorMessage.class);
		system.eventStream().subscribe(collector, DeadLetter.class);
	}

	@AfterClass
	public static void stop() {
		system.shutdown();
	}

	/**
	 * Waits up to 10 s for the next message and fails with the type's name if none arrives; a
	 * message of another type makes the cast throw.
	 */
	private static <T> T next(Class<T> type) throws InterruptedException {
		Object message = seen.poll(10, TimeUnit.SECONDS);
		assertNotNull("no " + type.getSimpleName() + " seen", message);
		return type.cast(message);
	}

	@Test
	public void auditErrorsAndDeadLettersReachTheEventStream() throws Exception {
		Audit.audit("id-1", "login", "user logged in");
		AuditMessage audit = next(AuditMessage.class);
		assertEquals("id-1", audit.getUniqueId());
		assertEquals("login", audit.getType());
		assertEquals("user logged in", audit.getDescription());

		RuntimeException boom = new RuntimeException("boom");
		Audit.error(boom, "request", "account-7");
		ErrorMessage error = next(ErrorMessage.class);
		assertEquals(boom, error.getReason());
		assertEquals("request", error.getMessage());
		assertEquals("account-7", error.getAccountId());

		system.actorFor("/user/nobody").tell("lost", null);
		DeadLetter dead = next(DeadLetter.class);
		assertEquals("lost", dead.message());
		assertEquals("nobody", dead.recipient().path().name());

		// The test expects the exception thrown here to come back as an ErrorMessage that also
		// carries the message the actor was handling.
		system.actorOf(new Props(Failing.class)).tell("work", null);
		ErrorMessage failure = next(ErrorMessage.class);
		assertEquals("cannot handle work", failure.getReason().getMessage());
		assertEquals("work", failure.getMessage());
	}

	@Test
	public void initializeWithoutActorSystemFails() {
		try {
			Audit.initialize(null);
			fail("initialized without an actor system");
		} catch (ServiceException e) {
			assertEquals(500, e.getDefaultHttpStatusCode());
		}
	}
}
