/*
 * Stores each forwarded DeadLetter as a row of audit_dead_letters: sender name, recipient name and
 * message text. Instances are routees of the pool Audit.initializeWithDatabase starts, and the
 * dead-letter listener feeds them. Each keeps one connection across its lifecycle hooks, opened in
 * preStart and postRestart and closed in preRestart and postStop.
 */
package audit;

import akka.actor.ActorRef;
import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class DeadLetterReceiverDatabaseActor extends UntypedActor {
	
	public static final String ACTOR_NAME = "dead-letter-receiver-database-actor";
	
	private static final Logger logger = LoggerFactory.getLogger( DeadLetterReceiverDatabaseActor.class );
	
	/**
	 * now() fills the time column, and no separate event time is kept.
	 */
	private final static String insertString = "INSERT INTO audit_dead_letters (sender_name, receiver_name, message, aws_date_time) VALUES (?, ?, ?, (select now()))";
	
	private Connection connection = null;
	private DataSource dataSource = null;
	
	public DeadLetterReceiverDatabaseActor( final DataSource dataSource ) {
		this.dataSource = dataSource;
	}
	
	@Override
	public void onReceive( final Object message ) throws Exception {

		if( message instanceof DeadLetter ) {
			
			logger.info("Received DeadLetter message: {}", message);
        	
			final DeadLetter deadMessage = (DeadLetter) message;
			
			// An exception from prepare or execute escapes onReceive, and the router's default
			// strategy restarts this actor, which reopens its connection.
			final PreparedStatement statement = connection.prepareStatement( insertString );
			try {
				final ActorRef sender = deadMessage.sender();
				final ActorRef receiver = deadMessage.recipient();
				
				// A missing sender or recipient is stored as an empty string rather than NULL;
				// only the last element of the actor path, the actor's name, is kept.
				final String senderName = sender != null ? sender.path().name() : "";
				final String receiverName = receiver != null ? receiver.path().name() : "";

				statement.setString( 1, senderName );
				statement.setString( 2, receiverName );
				// Stores whatever toString of the undelivered message returns, into a column of up
				// to 100 characters.
				statement.setString( 3, deadMessage.message().toString() );
	        	
				statement.executeUpdate();
			} finally {
				statement.close();
			}
			
        } else {
            unhandled(message);
        }
	}

	public void initializeDBConnection() {
		 
		logger.info("initializeDBConnection() : initialize connection to DB" );
		
		// A failure here is only logged, and the connection field keeps its previous value.
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error("Error initialize DB", e );
		}
		
	}

	public void closeDbConnection() {
		 
		logger.info("closeDbConnection() : close DB connection" );
		
		try {
			connection.close();
		} catch (SQLException e) {
			logger.error("Error close DB connection", e );
		}
	}

	@Override
	public void preStart() {
		logger.info("preStart()" );
		initializeDBConnection();
	}
	
	@Override
	public void postStop() {
		logger.info("postStop()" );
		closeDbConnection();
	}
	
	@Override
	public void preRestart( final Throwable reason, final Option<Object> message ) {		
		logger.info("preRestart()" );
		closeDbConnection();
	}	
	
	@Override
	public void postRestart( final Throwable reason ) {
		logger.info("postRestart()" );
		initializeDBConnection();
	}
	
}
