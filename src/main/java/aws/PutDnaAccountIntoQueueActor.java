/*
 * Actor that writes each account id it receives as one message to a fixed SQS queue. The queue URL
 * and region come in through props. The SQS client is built in preStart and again in postRestart,
 * so onReceive can rely on it being set.
 */
package aws;

import akka.actor.Actor;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class PutDnaAccountIntoQueueActor extends UntypedActor {

    public static final String ACTOR_NAME = "put-dnaAccount-into-queue-actor";

    private final String queueUrl;
    private final Region region;
    private AmazonSQS sqs;

    private static final Logger logger = LoggerFactory.getLogger(PutDnaAccountIntoQueueActor.class);

    public PutDnaAccountIntoQueueActor(String queueUrl, Region region){
        this.queueUrl = queueUrl;
        this.region = region;
    }

    /**
     * The factory captures the URL and region, so each routee a router creates is its own actor
     * instance with the same target queue.
     */
    public static Props props(final String urlQueue, final Region currentRegion){
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new PutDnaAccountIntoQueueActor(urlQueue, currentRegion);
            }
        });
    }

    public void initializeSqs(){
        // todo refactor credential provider
        sqs = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider());
        sqs.setRegion(region);
    }

    @Override
    public void onReceive(Object o) throws Exception {
        if(o instanceof String) {
            final String dnaAccountId = (String) o;

            logger.info("Send dnaAccountId into queue : dnaAccountId : " + dnaAccountId);

            // Send a message
            SendMessageRequest sendMessageRequest = new SendMessageRequest(queueUrl, dnaAccountId);
            // The send runs synchronously on the actor's thread. A failure throws out of onReceive
            // and leaves the next step to the supervisor.
            sqs.sendMessage(sendMessageRequest);

        } else {
            unhandled(o);
        }

    }

    @Override
    public void preStart() {
        logger.info("preStart()");
        initializeSqs();
    }

    @Override
    public void postStop() {
        logger.info("postStop()");
    }

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        logger.info("preRestart()");
    }

    /**
     * Akka's default postRestart would call preStart, but this override replaces it, so the client
     * has to be created here again.
     */
    @Override
    public void postRestart(Throwable reason) {
        logger.info("postRestart()");
        initializeSqs();
    }
}
