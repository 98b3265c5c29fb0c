/*
 * Base for the program's actors that reports failures as ErrorMessage events on an event stream. A
 * restart publishes the cause, plus the failing message when one exists, and an unhandled
 * Status.Failure publishes its cause.
 */
package dna;

import akka.actor.Status;
import akka.actor.UntypedActor;

import audit.Audit;
import audit.messages.ErrorMessage;

import scala.Option;

public abstract class BaseActor extends UntypedActor {

    @Override
    public void preRestart(Throwable reason, Option<Object> message) {
        super.preRestart(reason, message);
        ErrorMessage errorMessage;
        if (message.isDefined()) {
            errorMessage = new ErrorMessage(reason, message.get(), null);
        } else {
            errorMessage = new ErrorMessage(reason);
        }
        getContext().system().eventStream().publish(errorMessage);
    }

    @Override
    public void unhandled(Object message) {
        if(message instanceof Status.Failure){
            Status.Failure failure = ((Status.Failure)message);
            ErrorMessage errorMessage = new ErrorMessage(failure.cause());
            Audit.getActorSystem().eventStream().publish(errorMessage);
        }else {
            // Messages other than Status.Failure keep the default unhandled handling.
            super.unhandled(message);
        }
    }
    
}
