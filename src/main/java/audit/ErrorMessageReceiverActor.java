/*
 * Logs each ErrorMessage published on the event stream, where Audit.error sends errors after
 * Audit.initialize has set up logging-only mode; any other message goes to unhandled.
 */
package audit;

import audit.messages.ErrorMessage;

import dna.BaseActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMessageReceiverActor extends BaseActor {
	
	public static final String ACTOR_NAME = "error-message-receiver-actor";
	
	private static final Logger logger = LoggerFactory.getLogger( ErrorMessageReceiverActor.class );
	
	@Override
	public void onReceive( final Object message ) throws Exception {

		if(message instanceof ErrorMessage) {
			logger.info("Received ErrorMessage message: {}", message);
        } else {
            unhandled(message);
        }
	}

}
