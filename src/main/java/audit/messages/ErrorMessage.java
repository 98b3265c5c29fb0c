/*
 * Immutable record of a failure: the throwable, an optional message object and account id, and a
 * timestamp. The timestamp is read from the clock in the constructor, so it marks when the record
 * was built rather than when the failure happened.
 */
package audit.messages;

import org.joda.time.DateTime;

public class ErrorMessage {

    private final Throwable reason;
    private final Object message;
    private final DateTime when;
    private final String accountId;

    public ErrorMessage(Throwable reason, Object message, String accountId) {
        this.reason = reason;
        this.message = message;
        this.when = DateTime.now();
        this.accountId = accountId;
    }

    /**
     * Leaves the message and account id null, so their getters and toString report null for them.
     */
    public ErrorMessage(Throwable reason) {
        this.reason = reason;
        this.message = null;
        this.when = DateTime.now();
        this.accountId = null;
    }

    public Throwable getReason() {
        return reason;
    }

    public Object getMessage() {
        return message;
    }

    public DateTime getWhen() {
        return when;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return "ErrorMessage{" +
                "reason=" + reason +
                ", message=" + message +
                ", when=" + when +
                ", accountId='" + accountId + '\'' +
                '}';
    }
}
