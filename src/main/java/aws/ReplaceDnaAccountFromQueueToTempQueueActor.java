/*
 * Actor that drains one SQS queue into another in a polling loop and reports how much it moved. A
 * Start message resets its counters, is forwarded to the master and arms a 10 ms receive timeout.
 * Each Start or ReceiveTimeout then fetches up to ten messages and sends them to the target queue.
 * It deletes from the source only those the target accepted and hands each moved body to the
 * optional receiver actor. After ten empty fetches in a row it sends a Stop report to the master
 * and switches the timeout off, which ends the loop.
 */
package aws;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.BatchResultErrorEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.concurrent.duration.Duration;

public class ReplaceDnaAccountFromQueueToTempQueueActor extends UntypedActor {

    public static final String ACTOR_NAME = "replace-dnaAccount-from-queue-into-temp-queue-actor";

    /**
     * Idle gap that triggers the next polling cycle through ReceiveTimeout. The timeout fires only
     * after no message has arrived for this long, so cycles follow each other roughly every 10 ms
     * plus request time.
     */
    private static final int HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC = 10;

    private final String queueUrl;
    private final String tempQueueUrl;
    private final Region region;
    private final ActorRef dnaAccountReceiverActor;
    private final ActorRef masterActor;

    /**
     * Counts consecutive empty fetches. It is reset to zero on Start and whenever a fetch returns
     * messages, so only an unbroken run of MAX_NUMBER_OF_EMPTY_MESSAGE_LIST empty results stops
     * the job.
     */
    private int howManyTimesWeReceiveEmptyMessageList;
    private static final int MAX_NUMBER_OF_EMPTY_MESSAGE_LIST = 10;
    private AmazonSQS sqs;
    private long startTime;
    private long numberOfMessages = 0;

    private static final Logger logger = LoggerFactory.getLogger(ReplaceDnaAccountFromQueueToTempQueueActor.class);

    public static class Start{ }
    /**
     * Summary of one run: elapsed milliseconds, number of messages moved and a description naming
     * the source and target queues.
     */
    public static class Stop{
        private long amountOfTime;
        private long numberOfMessages;
        private String description;

        public Stop(long amountOfTime, long numberOfMessages, String description){
            this.amountOfTime = amountOfTime;
            this.numberOfMessages = numberOfMessages;
            this.description = description;
        }

        public long getAmountOfTime() {
            return amountOfTime;
        }

        public long getNumberOfMessages() {
            return numberOfMessages;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return "Stop{" +
                    "amountOfTime=" + amountOfTime +
                    ", numberOfMessages=" + numberOfMessages +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    public ReplaceDnaAccountFromQueueToTempQueueActor(String queueUrl, String tempQueueUrl, Region region,
                                                      ActorRef dnaAccountReceiverActor, ActorRef master){
        this.queueUrl = queueUrl;
        this.tempQueueUrl = tempQueueUrl;
        this.region = region;
        this.dnaAccountReceiverActor = dnaAccountReceiverActor;
        this.masterActor = master;
    }

    public static Props props(final String urlQueue, final String tempUrlQueue, final Region currentRegion,
                              final ActorRef currentDnaAccountReceiverActor, final ActorRef master){
        return new Props(new UntypedActorFactory() {
            @Override
            public Actor create() throws Exception {
                return new ReplaceDnaAccountFromQueueToTempQueueActor(urlQueue, tempUrlQueue, currentRegion,
                        currentDnaAccountReceiverActor, master);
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
        if(o instanceof Start || o == ReceiveTimeout.getInstance()){

            if(o instanceof Start) {
                logger.info("Start replacing accounts from queue to tempQueue");
                howManyTimesWeReceiveEmptyMessageList = 0;
                startTime = System.currentTimeMillis();
                numberOfMessages = 0;
                // In Sqs the master is a ReporterActor, which counts these Starts so it can match
                // them against the later Stops.
                masterActor.tell(o, null);
                // Arms the loop: when no other message arrives, ReceiveTimeout comes back after 10
                // ms and runs the next cycle.
                getContext().setReceiveTimeout(Duration.create(HOW_LONG_WAIT_BEFORE_NEXT_CIRCLE_IN_MILLISEC, TimeUnit.MILLISECONDS));
            } else {
                logger.info("Proceed replacing accounts from queue to tempQueue");
            }

            List<Message> messages = fetchMessagesFromTheQueue(queueUrl);

            if (messages == null || messages.isEmpty()){
                howManyTimesWeReceiveEmptyMessageList++;
                // The check uses ==, so the Stop is sent once per run. Right after that the
                // timeout is switched off, so the counter does not keep climbing past the limit.
                if (howManyTimesWeReceiveEmptyMessageList == MAX_NUMBER_OF_EMPTY_MESSAGE_LIST) {
                    logger.info("Receive empty list " + MAX_NUMBER_OF_EMPTY_MESSAGE_LIST + " times. Stop job.");
                    if (masterActor != null) {
                        Stop stop = new Stop(System.currentTimeMillis() - startTime, numberOfMessages, "From " + queueUrl + " to " + tempQueueUrl );
                        masterActor.tell(stop, null);
                    }
                    // Without this the timeout would keep firing and the actor would poll the
                    // empty queue indefinitely.
                    getContext().setReceiveTimeout(Duration.Undefined());
                }
            } else {
                howManyTimesWeReceiveEmptyMessageList = 0;

                // The send comes before the delete, and its result replaces the list. A message
                // that failed to reach the target therefore stays in the source queue and is
                // neither counted nor forwarded.
                messages = putMessagesIntoQueue(tempQueueUrl, messages);
                deleteMessagesFromQueue(queueUrl, messages);
                numberOfMessages += messages.size();

                // The receiver is optional. The actor that moves messages back from the temp queue
                // gets null here and only moves them.
                if (dnaAccountReceiverActor != null){
                    for(Message eachMessage : messages){
                        dnaAccountReceiverActor.tell(eachMessage.getBody(), null);
                    }
                }
            }
        } else {
            unhandled(o);
        }
    }

    /**
     * Asks for at most ten messages, the most one SQS receive call allows. The returned list may
     * be empty when the queue has nothing visible.
     */
    public List<Message> fetchMessagesFromTheQueue(String url){
        logger.info("fetchMessagesFromTheQueue : " + url);
        // get 10 messages
        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(url);
        receiveMessageRequest.setMaxNumberOfMessages(10);
        return sqs.receiveMessage(receiveMessageRequest).getMessages();
    }

    /**
     * Deletes by receipt handle in batches of up to ten entries, the SQS batch limit. Entry ids
     * only need to be unique within a batch, so random UUIDs serve. Example: 23 messages go out as
     * batches of 10, 10 and 3, and an empty list sends nothing.
     */
    public void deleteMessagesFromQueue(String url, List<Message> messages){
        logger.info("deleteMessagesFromQueue : " + url);
        List<DeleteMessageBatchRequestEntry> deleteMessageBatchRequestEntries = new ArrayList<>();
        for(Message eachMessage : messages){
            DeleteMessageBatchRequestEntry entry = new DeleteMessageBatchRequestEntry(UUID.randomUUID().toString(), eachMessage.getReceiptHandle());
            deleteMessageBatchRequestEntries.add(entry);

            if(deleteMessageBatchRequestEntries.size() == 10){
                DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(url, deleteMessageBatchRequestEntries);
                sqs.deleteMessageBatch(deleteMessageBatchRequest);
                deleteMessageBatchRequestEntries = new ArrayList<>();
            }
        }
        if(!deleteMessageBatchRequestEntries.isEmpty()){
            DeleteMessageBatchRequest deleteMessageBatchRequest = new DeleteMessageBatchRequest(url, deleteMessageBatchRequestEntries);
            sqs.deleteMessageBatch(deleteMessageBatchRequest);
        }
    }

    /**
     * Copies the messages to url in batches of ten. Each source message id is used as the batch
     * entry id, so failed entries can be matched back to their messages. Example: of 10 messages,
     * if the entries with ids A and B fail, the returned list holds the other 8 in their original
     * order.
     */
    public List<Message> putMessagesIntoQueue(String url, List<Message> messages){
        logger.info("putMessagesIntoQueue : " + url);
        List<BatchResultErrorEntry> failedEntries = new ArrayList<>();
        List<SendMessageBatchRequestEntry> sendMessageBatchRequestEntries = new ArrayList<>();
        for(Message eachMessage : messages){
            SendMessageBatchRequestEntry entry = new SendMessageBatchRequestEntry(eachMessage.getMessageId(), eachMessage.getBody());
            sendMessageBatchRequestEntries.add(entry);

            if(sendMessageBatchRequestEntries.size() == 10) {
                SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(url, sendMessageBatchRequestEntries);
                // Only the failed part of each batch result is kept. Everything not listed as
                // failed is treated as sent.
                failedEntries.addAll(sqs.sendMessageBatch(sendMessageBatchRequest).getFailed());
                sendMessageBatchRequestEntries = new ArrayList<>();
            }
        }

        if(!sendMessageBatchRequestEntries.isEmpty()) {
            SendMessageBatchRequest sendMessageBatchRequest = new SendMessageBatchRequest(url, sendMessageBatchRequestEntries);
            failedEntries.addAll(sqs.sendMessageBatch(sendMessageBatchRequest).getFailed());
        }

        // only the messages that reached the queue may be deleted from where they came
        List<Message> sentMessages = new ArrayList<>(messages);
        for(BatchResultErrorEntry eachFailedEntry : failedEntries){
            // Matching on message id works because that same id was used as the batch entry id
            // above.
            sentMessages.removeIf(eachMessage -> eachMessage.getMessageId().equals(eachFailedEntry.getId()));
        }
        return sentMessages;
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
     * Akka's default postRestart would call preStart, but this override replaces it, so the SQS
     * client is rebuilt here explicitly.
     */
    @Override
    public void postRestart(Throwable reason) {
        logger.info("postRestart()");
        initializeSqs();
    }
}
