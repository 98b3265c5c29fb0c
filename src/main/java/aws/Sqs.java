/*
 * Static entry point that connects an Akka actor system to SQS and starts routers that write
 * account ids to a main queue and move them through a temporary queue. initialize must run first:
 * it stores the system and a shared client, finds or creates the main queue by name and starts a
 * round-robin router of writers. initializeWithTempQueue then adds a fresh temporary queue and two
 * broadcast routers of replacers, each reporting through its own ReporterActor. The public send
 * methods call isInitialized, then look the routers up by name and tell them a message.
 */
package aws;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActorFactory;
import akka.routing.BroadcastRouter;
import akka.routing.RoundRobinRouter;

import audit.RouterNames;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;

import dna.BaseActor;

import exceptions.ServiceException;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

public class Sqs {

    private static final Logger logger = LoggerFactory.getLogger(Sqs.class);

    private static AmazonSQS sqs;
    private static ActorSystem system;
    private static final int NUMBER_OF_SQS_WRITERS = 100;
    private static final int NUMBER_OF_SQS_REPLACERS = 100;

    private static String dnaAccountsQueueUrl;
    private static String tmpDnaAccountsQueueUrl;

    private static String dnaAccountsQueueName;

    private static final int MAX_TIME_TO_WAIT_BEFORE_SEND_REPORT_IN_MIN = 5;

    public static ActorSystem getActorSystem(){
        isInitialized();
        return system;
    }

    public static void initialize(ActorSystem actorSystem, String accountsQueueName, String regionName){

        if (actorSystem == null || accountsQueueName == null || accountsQueueName.isEmpty()
                || regionName == null || regionName.isEmpty()){

            throw new ServiceException("Some of the initialized param is null or empty", null);
        }

        // This name is overwritten on every call, even when the rest of initialization is skipped.
        // The temp queue name therefore follows the most recent name passed in.
        dnaAccountsQueueName = accountsQueueName;

        // Only the first call, made while no system is stored, builds the client and the writer
        // router. Later calls log and return, keeping the first system, region and queue URL.
        if(system == null) {
            logger.info("Sqs : initialize with actor system");
            system = actorSystem;

            logger.info("Getting Started with Amazon SQS");
            sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());

            // Matches regionName against the Regions enum constant names and throws
            // IllegalArgumentException when none matches.
            Region region = Region.getRegion(Regions.valueOf(regionName));
            sqs.setRegion(region);

            // Find the queue by name, or create it if missing
            dnaAccountsQueueUrl = null;

            // Matches on the URL suffix "/" plus the name, so a queue whose name merely ends with
            // the wanted name is not taken. The first match wins.
            for (String queueUrl : sqs.listQueues().getQueueUrls()) {
                if (queueUrl.endsWith("/" + accountsQueueName)) {
                    dnaAccountsQueueUrl = queueUrl;
                    logger.info("Found dnaAccountQueue with url : " + dnaAccountsQueueUrl);
                    break;
                }
            }

            if (dnaAccountsQueueUrl == null) {
                // create new one
                CreateQueueRequest createQueueRequest = new CreateQueueRequest(accountsQueueName);
                dnaAccountsQueueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
                logger.info("There is no dnaAccountQueue : create new one with url : " + dnaAccountsQueueUrl);
            }

            // Creates 100 writer routees that share the queue URL. A top-level actor lives under
            // /user/, which is the path informAboutNewDnaAccountId uses to find this router by
            // name.
            system.actorOf(PutDnaAccountIntoQueueActor.props(dnaAccountsQueueUrl, region)
                    .withRouter(new RoundRobinRouter(NUMBER_OF_SQS_WRITERS)
                            .withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER.name());

        } else {
            logger.info("Sqs : already initialized");
        }


    }

    /**
     * Calls initialize, then creates a new temp queue named after the main queue plus a random
     * UUID, so each call gets a distinct queue. The router names below are fixed, so a second call
     * on the same system would have Akka reject the duplicate actor names.
     */
    public static void initializeWithTempQueue(ActorSystem actorSystem, String accountsQueueName, String regionName,
                                               ActorRef dnaAccountReceiver, ActorRef master){
        initialize(actorSystem, accountsQueueName, regionName);


        String tmpQueueName = dnaAccountsQueueName + "-" + UUID.randomUUID().toString();
        CreateQueueRequest createQueueRequest = new CreateQueueRequest(tmpQueueName);
        tmpDnaAccountsQueueUrl = sqs.createQueue(createQueueRequest).getQueueUrl();
        logger.info("Create tmpDnaAccountsQueue with url : " + tmpDnaAccountsQueueUrl);

        Region region = Region.getRegion(Regions.valueOf(regionName));

        // Each replacer router gets its own ReporterActor, so the two directions are counted
        // separately. With a broadcast router, one Start reaches all 100 replacers, and the
        // reporter then waits for 100 Stops.
        system.actorOf(ReplaceDnaAccountFromQueueToTempQueueActor.props(dnaAccountsQueueUrl, tmpDnaAccountsQueueUrl, region, dnaAccountReceiver, system.actorOf(ReporterActor.props(master)))
                .withRouter(new BroadcastRouter(NUMBER_OF_SQS_REPLACERS)
                        .withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER.name());

        // Reverse direction: from the temp queue back to the main queue, with no receiver, so the
        // bodies are only moved.
        system.actorOf(ReplaceDnaAccountFromQueueToTempQueueActor.props(tmpDnaAccountsQueueUrl, dnaAccountsQueueUrl, region, null, system.actorOf(ReporterActor.props(master)))
                .withRouter(new BroadcastRouter(NUMBER_OF_SQS_REPLACERS)
                        .withSupervisorStrategy(SupervisorStrategy.defaultStrategy())), RouterNames.REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER.name());
    }

    public static void deleteTempQueue(){
        isInitialized();
        sqs.deleteQueue(new DeleteQueueRequest(tmpDnaAccountsQueueUrl));
    }

    public static void informAboutNewDnaAccountId(String dnaAccountId){
        isInitialized();
        // actorFor looks the router up by path on every call. The round-robin router passes each
        // id to one writer.
        system.actorFor("/user/" + RouterNames.PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER.name())
                .tell(dnaAccountId, null);
    }

    public static void fetchAllDnaAccountIdAndSendItTo(){

        isInitialized();
        // One Start, broadcast to all replacers, begins draining the main queue. Each moved body
        // is also sent to the receiver given at setup.
        system.actorFor("/user/" + RouterNames.REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER.name())
                .tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);
    }

    public static void replaceEverythingFromTempToQueue(){

        isInitialized();

        system.actorFor("/user/" + RouterNames.REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER.name())
                .tell(new ReplaceDnaAccountFromQueueToTempQueueActor.Start(), null);
    }

    /**
     * Returns nothing despite the name. It throws ServiceException when initialize has not set up
     * the system and client.
     */
    private static void isInitialized() {
        if(system == null || sqs == null){
            throw new ServiceException("Sqs has not been initialized correctly", null);
        }
    }

    /**
     * Aggregates the Start and Stop messages of one router's replacers into a single Stop sent to
     * the master. It counts Starts and sums message counts across Stops. It reports once the Stop
     * count equals the Start count, or after five idle minutes with whatever has arrived. Example:
     * 100 Starts followed by 100 Stops of 3 messages each give one report of 300 messages, timed
     * from the first Start.
     */
    public static class ReporterActor extends BaseActor {

        private ActorRef master;

        /**
         * -1 marks that no run is in progress, so only the first Start of a run sets the clock.
         */
        private long startTime = -1;
        private long startAmount = 0;
        private long endAmount = 0;
        private long amountOfMessages = 0;
        private String lastDescription;

        private static final Logger logger = LoggerFactory.getLogger(ReporterActor.class);

        public ReporterActor(ActorRef master){
            this.master = master;
        }

        @Override
        public void onReceive(Object o) throws Exception {
            if (o instanceof ReplaceDnaAccountFromQueueToTempQueueActor.Start){
                if (startTime == -1){
                    startTime = System.currentTimeMillis();
                }
                startAmount++;
            } else if (o instanceof ReplaceDnaAccountFromQueueToTempQueueActor.Stop){
                // Clears any pending timeout first. It is armed again below only while some Stops
                // are still missing.
                getContext().setReceiveTimeout(Duration.Undefined());

                endAmount++;
                ReplaceDnaAccountFromQueueToTempQueueActor.Stop stopMessage = (ReplaceDnaAccountFromQueueToTempQueueActor.Stop)o;
                lastDescription = stopMessage.getDescription();
                amountOfMessages += stopMessage.getNumberOfMessages();
                // When every started replacer has reported, this sends the total and resets the
                // counters for the next run. Otherwise it arms a five-minute timeout, which each
                // further Stop restarts, and a partial report goes out if that timeout fires.
                if(endAmount == startAmount){
                    ReplaceDnaAccountFromQueueToTempQueueActor.Stop finalStopMessage = new ReplaceDnaAccountFromQueueToTempQueueActor.Stop(System.currentTimeMillis() - startTime, amountOfMessages, lastDescription);
                    master.tell(finalStopMessage, null);
                    startTime = -1;
                    startAmount = 0;
                    endAmount = 0;
                    amountOfMessages = 0;
                    lastDescription = null;
                    getContext().setReceiveTimeout(Duration.Undefined());
                } else
                    getContext().setReceiveTimeout(Duration.create(MAX_TIME_TO_WAIT_BEFORE_SEND_REPORT_IN_MIN, TimeUnit.MINUTES));
            } else if(o == ReceiveTimeout.getInstance()){
                // report what was collected so far, then reset the counters
                ReplaceDnaAccountFromQueueToTempQueueActor.Stop finalStopMessage = new ReplaceDnaAccountFromQueueToTempQueueActor.Stop(System.currentTimeMillis() - startTime, amountOfMessages, lastDescription);
                startTime = -1;
                startAmount = 0;
                endAmount = 0;
                amountOfMessages = 0;
                lastDescription = null;
                getContext().setReceiveTimeout(Duration.Undefined());
                // The report is built before the counters are reset, so it carries the totals
                // gathered so far, with its duration measured from startTime as it stood.
                master.tell(finalStopMessage, null);
            } else {
                unhandled(o);
            }
        }

        public static Props props(final ActorRef master) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new ReporterActor(master);
                }
            });
        }
    }

}
