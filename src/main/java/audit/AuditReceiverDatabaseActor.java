/*
 * Writes each AuditMessage as one row of the audit table and runs as a routee of the pool built by
 * Audit.initializeWithDatabase. Each instance owns one connection, opened in preStart and
 * postRestart and closed in preRestart and postStop, so a restart after a failed insert works on a
 * fresh connection. A statement is prepared for each message and closed in finally.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.AuditMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class AuditReceiverDatabaseActor extends UntypedActor {

	public static final String ACTOR_NAME = "audit-receiver-database-actor";
	
	private static final Logger logger = LoggerFactory.getLogger( AuditReceiverDatabaseActor.class );

	/**
	 * The last column takes the database's current time from now(), while event_when holds only
	 * the date carried by the message.
	 */
	private final static String insertString = "INSERT INTO audit (unique_id, event_type, event_when, description, aws_date_time) VALUES (?, ?, ?, ?, (select now()))";
	
	/**
	 * Stays null if getConnection fails, because initializeDBConnection only logs that failure.
	 */
	private Connection connection = null;
	private DataSource dataSource = null;
	
	public AuditReceiverDatabaseActor( final DataSource dataSource ) {
		this.dataSource = dataSource;
	}
	
	@Override
	public void onReceive( final Object message ) throws Exception {

		if (message instanceof AuditMessage ) {
			
			final AuditMessage auditMessage = (AuditMessage) message;
			
			logger.info("Received AuditMessage message: {}", message);
			
			// An exception here or in executeUpdate escapes onReceive, so the router's default
			// strategy restarts this writer.
			PreparedStatement statement = connection.prepareStatement( insertString );
			try {
				statement.setString( 1, auditMessage.getUniqueId() );
				statement.setString( 2, auditMessage.getType() );
				// toLocalDate drops the time of day, so the column holds only yyyy-MM-dd text.
				final String when = auditMessage.getWhen().toLocalDate().toString();
				statement.setString( 3, when );
				statement.setString( 4, auditMessage.getDescription() );
				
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
	public void postRestart( final Throwable reason ) {

		logger.info("postRestart()" );
		
		initializeDBConnection();
	}
	@Override
	public void postStop() {
		
		logger.info("postStop()" );
		
		closeDbConnection();
	}
	
	/**
	 * Closes the connection before the restart; postRestart then opens a new one.
	 */
	@Override
	public void preRestart( final Throwable reason, final Option<Object> message ) {
		
		logger.info("preRestart()" );
		
		closeDbConnection();
	}	
}
