/*
 * Receives DeadLetter events from the event stream, where Audit.initializeWithDatabase subscribes
 * it, and passes each one on unchanged to the dead-letter writer pool. The pool is looked up by
 * its top-level path on every message.
 */
package audit;

import akka.actor.ActorRef;
import akka.actor.DeadLetter;

import dna.BaseActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeadLetterListenerAndPutIntoDBActor extends BaseActor {
	
	public static final String ACTOR_NAME = "dead-letter-listener-and-put-into-db-actor";
	
	private static final Logger logger = LoggerFactory.getLogger( DeadLetterListenerAndPutIntoDBActor.class );
	
	@Override
	public void onReceive( final Object message ) throws Exception {

		final ActorRef router = this.getContext().actorFor( "/user/" + RouterNames.WRITE_TO_DEAD_DB_ROUTER.name() );
		
		if( message instanceof DeadLetter ) {
			logger.info("Received DeadLetter message: {}", message);
			router.tell( message, null );
		} else {
			unhandled(message);
		}
	}

}
