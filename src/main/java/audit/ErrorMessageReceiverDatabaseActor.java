/*
 * Inserts each ErrorMessage as a row of audit_errors holding the reason's message text, the
 * reported object's text, the date and the account id. Instances are routees of the pool
 * Audit.initializeWithDatabase creates and Audit.error sends to. Each holds its own connection,
 * opened in preStart and postRestart and closed in preRestart and postStop.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.ErrorMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class ErrorMessageReceiverDatabaseActor extends UntypedActor {
	
	public static final String ACTOR_NAME = "error-message-receiver-database-actor";
	
	private static final Logger logger = LoggerFactory.getLogger( ErrorMessageReceiverDatabaseActor.class );
	
	private final static String insertString = "INSERT INTO audit_errors (reason, message, event_when, account_id, aws_date_time) VALUES (?, ?, ?, ?, (select now()))";

	private Connection connection = null;
	private DataSource dataSource = null;
	
	public ErrorMessageReceiverDatabaseActor( final DataSource dataSource ) {
		this.dataSource = dataSource;
	}
	
	@Override
	public void onReceive( final Object message ) throws Exception {

		if(message instanceof ErrorMessage) {
			
			logger.info("Received ErrorMessage message: {}", message);
        	 
			final ErrorMessage errorMessage = (ErrorMessage) message;

			// Prepared for each message and closed in finally; any exception escapes to the
			// router's default strategy, which restarts the actor and so replaces its connection.
			final PreparedStatement statement = connection.prepareStatement( insertString );
			try {
				// Only getMessage of the Throwable is stored, not its type or stack trace, so a
				// Throwable created without a message gives a null column.
				statement.setString( 1, errorMessage.getReason().getMessage() );
				statement.setString( 2, errorMessage.getMessage().toString() );
				// Date only, in yyyy-MM-dd form; the time of day is dropped here, and the row's
				// time comes from now().
				final String when = errorMessage.getWhen().toLocalDate().toString();
				statement.setString( 3, when );
				statement.setString( 4, errorMessage.getAccountId() );
				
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
	
	/**
	 * Paired with postRestart: the old connection closes here and a new one opens after the
	 * restart.
	 */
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
