/*
 * Mutable, reusable lost-leader-connection event without fields; reuse and copyFrom therefore
 * leave the object as it is, and copy produces a distinct but equal instance.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableLostConnectionToLeaderEvent implements LostConnectionToLeaderEvent, Reusable {

    public MutableLostConnectionToLeaderEvent() {
    }

    public MutableLostConnectionToLeaderEvent(LostConnectionToLeaderEvent object) {
    }

    public void reuse() {
    }

    public void copyFrom(LostConnectionToLeaderEvent object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LostConnectionToLeaderEvent)) {
            return false;
        }

        LostConnectionToLeaderEvent that = (LostConnectionToLeaderEvent)object;

        // Every object implementing LostConnectionToLeaderEvent is equal to this one, since the
        // event carries no values.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        // Constant zero, as required for events that all compare equal.
        return hash;
    }

    @Override
    public MutableLostConnectionToLeaderEvent copy() {
        return new MutableLostConnectionToLeaderEvent(this);
    }

    public void appendTo(AppendableEntry entry) {
        // The entry becomes {"$type":"LostConnectionToLeaderEvent"}; there are no fields to write
        // before the brace.
        entry.append("{\"$type\":\"LostConnectionToLeaderEvent\"");
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}
