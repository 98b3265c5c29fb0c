/*
 * Logs each DeadLetter published on the event stream, where Audit.initialize subscribes it in the
 * logging-only setup; any other message goes to unhandled.
 */
package audit;

import akka.actor.DeadLetter;

import dna.BaseActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeadLetterReceiverActor extends BaseActor {
	
	public static final String ACTOR_NAME = "dead-letter-receiver-actor";
	
	private static final Logger logger = LoggerFactory.getLogger( DeadLetterReceiverActor.class );
	
	@Override
	public void onReceive( final Object message ) throws Exception {

		if( message instanceof DeadLetter ) {
			
			logger.info("Received DeadLetter message: {}", message);
        	
        } else {
            unhandled(message);
        }
	}

}
