/*
 * Immutable value for one audit record: id, type, Joda time and description are set once by the
 * constructor, read through getters, and all four are printed by toString.
 */
package audit.messages;

import org.joda.time.DateTime;

public class AuditMessage {

    private final String uniqueId;
    private final String type;
    private final DateTime when;
    private final String description;

    /**
     * No argument is checked, so nulls are stored as given and show as null in toString.
     */
    public AuditMessage(String uniqueId, String type, DateTime when, String description) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.when = when;
        this.description = description;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getType() {
        return type;
    }

    public DateTime getWhen() {
        return when;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "AuditMessage{" +
                "uniqueId='" + uniqueId + '\'' +
                ", type='" + type + '\'' +
                ", when=" + when +
                ", description='" + description + '\'' +
                '}';
    }
}
