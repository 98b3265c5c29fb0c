/*
 * Routes audit events and error reports through an Akka actor system, either to database-writing
 * router pools or to logging actors on the event stream. One of the two initialize methods must
 * run first. Both store the shared static system only when none is set yet, and a later call just
 * logs. initializeWithDatabase creates three tables if absent, starts three round-robin writer
 * pools and a dead-letter forwarder, then sets the flag that makes audit and error send to the
 * pools by path name; initialize instead subscribes three logging actors, so audit and error
 * publish to the event stream.
 */
package audit;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActorFactory;
import akka.routing.RoundRobinRouter;

import audit.messages.AuditMessage;
import audit.messages.ErrorMessage;

import exceptions.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Audit {

	private static final Logger logger = LoggerFactory.getLogger( Audit.class );

	/**
	 * Shared by every static method; null until an initialize call sets it, and once set, further
	 * initialize calls do nothing but log.
	 */
	private static ActorSystem system = null;
	/**
	 * Size of each of the three round-robin pools, so each pool runs ten writers and each writer
	 * opens its own connection when it starts.
	 */
	private final static int NUMBER_OF_DB_WRITERS = 10;

	/**
	 * Set only by initializeWithDatabase; when true, audit and error deliver to a router instead
	 * of publishing on the event stream.
	 */
	private static boolean isDatabaseAuditEnabled = false;

	/**
	 * Throws ServiceException if neither initialize method has run yet.
	 */
	public static ActorSystem getActorSystem() {
		isInitialized();
		return system;
	}
	
	/**
	 * An SQLException during table creation is only logged; setup carries on and the writer pools
	 * are still started.
	 */
	public static void initializeWithDatabase( final ActorSystem actorSystem, final DataSource dataSource ) {
		
		if( actorSystem == null ) {
			throw new ServiceException("actorSystem is null", null );
		}
		
		if( system == null ) {
			
			logger.info("Audit : initialize with actor system");
			
			Connection connection = null;
			Statement statement = null;
			
			try {
				
				connection = dataSource.getConnection();
				// Each DDL statement takes effect on its own, since no commit call follows.
				connection.setAutoCommit(true);
				
				statement = connection.createStatement();
				// IF NOT EXISTS leaves existing tables and rows untouched on later runs;
				// aws_date_time is filled by the writers from the database's now().
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS audit "
						+ "("
						+ "pk INT NOT NULL AUTO_INCREMENT, "
						+ "unique_id VARCHAR(100), "
						+ "event_type VARCHAR(100), "
						+ "event_when VARCHAR(50), "
						+ "description VARCHAR(500), "
						+ "aws_date_time DATETIME, "
						+ "PRIMARY KEY (pk)"
						+ ") ENGINE=InnoDB"
				);
				  
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS audit_errors "
						+ "("
						+ "pk INT NOT NULL AUTO_INCREMENT, "
						+ "reason VARCHAR(100), "
						+ "message VARCHAR(100), "
						+ "event_when VARCHAR(50), "
						+ "account_id VARCHAR(50), "
						+ "aws_date_time DATETIME, "
						+ "PRIMARY KEY (pk)"
						+ ") ENGINE=InnoDB"
				);  
				  
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS audit_dead_letters "
						+ "("
						+ "pk INT NOT NULL AUTO_INCREMENT, "
						+ "sender_name VARCHAR(50), "
						+ "receiver_name VARCHAR(50), "
						+ "message VARCHAR(100), "
						+ "aws_date_time DATETIME, "
						+ "PRIMARY KEY (pk)"
						+ ") ENGINE=InnoDB"
				);  
				
			} catch (SQLException e) {
				logger.error("Error initialize DB", e );
			} finally {
				
				// The statement is closed before its connection, and each close failure is logged
				// on its own so one cannot skip the other.
				if( statement != null ) {
					try {
						statement.close();
					} catch( SQLException e ) {
						logger.error("Error initialize DB", e );
					}
				}
					
				if( connection != null ) {
					try {
						connection.close();
					} catch (SQLException e) {
						logger.error("Error initialize DB", e );
					}
				}
			}
			
			// Stored only after the DDL step, so an unchecked exception thrown there leaves system
			// null and a later call can try again.
			system = actorSystem;
			
			// Each pool is a top-level actor named by its enum constant, which is how audit, error
			// and the dead-letter listener find it under "/user/". Every routee gets the same
			// DataSource through the factory, and the default strategy restarts a writer that
			// throws, which runs its restart hooks and so reopens its connection.
			system.actorOf(
					new Props( new UntypedActorFactory() {
		
										public Actor create() throws Exception {
											return new AuditReceiverDatabaseActor( dataSource );
										}
									}
								).withRouter( new RoundRobinRouter( NUMBER_OF_DB_WRITERS ).withSupervisorStrategy( SupervisorStrategy.defaultStrategy() ) ),
					RouterNames.WRITE_TO_AUDIT_DB_ROUTER.name()
			);
			
			system.actorOf(
					new Props( new UntypedActorFactory() {
		
										public Actor create() throws Exception {
											return new ErrorMessageReceiverDatabaseActor( dataSource );
										}
									}
								).withRouter( new RoundRobinRouter( NUMBER_OF_DB_WRITERS ).withSupervisorStrategy( SupervisorStrategy.defaultStrategy() ) ),
					RouterNames.WRITE_TO_ERROR_DB_ROUTER.name()
			);
			
			system.actorOf(
					new Props( new UntypedActorFactory() {
		
										public Actor create() throws Exception {
											return new DeadLetterReceiverDatabaseActor( dataSource );
										}
									}
								).withRouter( new RoundRobinRouter( NUMBER_OF_DB_WRITERS ).withSupervisorStrategy( SupervisorStrategy.defaultStrategy() ) ),
					RouterNames.WRITE_TO_DEAD_DB_ROUTER.name()
			);

			// Every DeadLetter in the system reaches this listener, which forwards it to the
			// dead-letter writer pool.
			final ActorRef deadLetterReceiver = system.actorOf(new Props(DeadLetterListenerAndPutIntoDBActor.class), DeadLetterListenerAndPutIntoDBActor.ACTOR_NAME);
			system.eventStream().subscribe(deadLetterReceiver, DeadLetter.class);
			
			// Set last, once all pools and the listener exist.
			isDatabaseAuditEnabled = true;
			
		} else {
			logger.info("Audit : already initialized" );			
		}
		
	}	
	
	/**
	 * Logging-only setup: no database is used and isDatabaseAuditEnabled stays false, so audit and
	 * error publish to the event stream, where these subscribers log the messages.
	 */
	public static void initialize( final ActorSystem actorSystem ) {
		
		if( actorSystem == null ) {
			throw new ServiceException("actorSystem is null", null );
		}
		
		if( system == null ) {
			
			logger.info("Audit : initialize with actor system");
			
			system = actorSystem;
		
			final ActorRef auditReceiver = system.actorOf(new Props(AuditReceiverActor.class), AuditReceiverActor.ACTOR_NAME);
			system.eventStream().subscribe( auditReceiver, AuditMessage.class );
	
			final ActorRef deadLetterReceiver = system.actorOf(new Props(DeadLetterReceiverActor.class), DeadLetterReceiverActor.ACTOR_NAME);
			system.eventStream().subscribe(deadLetterReceiver, DeadLetter.class);
			
			final ActorRef errorMessageReceiver = system.actorOf(new Props(ErrorMessageReceiverActor.class), ErrorMessageReceiverActor.ACTOR_NAME);
			system.eventStream().subscribe(errorMessageReceiver, ErrorMessage.class);
			
		} else {
			logger.info("Audit : already initialized" );			
		}
		
	}
	
	/**
	 * Guard called by audit, error and getActorSystem.
	 */
	private static void isInitialized() {
		if( system == null ) {
			throw new ServiceException("Audit has not been initialized correctly", null );
		}		
	}
	
	public static void audit( final String uniqueId, final String type, final String description ) {
		
		isInitialized();
		
		// The timestamp is taken here at call time, not when a writer handles the message.
		final AuditMessage message = new AuditMessage( uniqueId, type, DateTime.now(), description );
		
		if( isDatabaseAuditEnabled == true ) {
			// actorFor resolves the router by path on every call; a null sender leaves the writer
			// with no reply target.
			final ActorRef routerWriteToDb = system.actorFor("/user/" + RouterNames.WRITE_TO_AUDIT_DB_ROUTER.name() );
			routerWriteToDb.tell( message, null );
		} else {
			// In logging-only mode, only event-stream subscribers to AuditMessage see this, such
			// as AuditReceiverActor.
			system.eventStream().publish( message );
		}
	}
	
	/**
	 * Same dispatch as audit, choosing between the error router and the event stream.
	 */
	public static void error( final Throwable reason, final Object message, final String accountId ) {
		
		isInitialized();
		
		final ErrorMessage errorMessage = new ErrorMessage( reason, message, accountId );
			
		if( isDatabaseAuditEnabled == true ) {
			final ActorRef routerWriteToDb = system.actorFor("/user/" + RouterNames.WRITE_TO_ERROR_DB_ROUTER.name() );
			routerWriteToDb.tell( errorMessage, null );
		} else {
			system.eventStream().publish( errorMessage );
		}
		
	}
	
}
