/*
 * Logs each AuditMessage it receives, as the event-stream subscriber Audit.initialize sets up when
 * no database is used; any other message goes to unhandled.
 */
package audit;

import audit.messages.AuditMessage;

import dna.BaseActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditReceiverActor extends BaseActor {

	public static final String ACTOR_NAME = "audit-receiver-actor";
	
	private static final Logger logger = LoggerFactory.getLogger( AuditReceiverActor.class );

	@Override
	public void onReceive( final Object message ) throws Exception {

		if (message instanceof AuditMessage ) {
			logger.info("Received AuditMessage message: {}", message);
		} else {
			unhandled(message);
		}		
	}

}
