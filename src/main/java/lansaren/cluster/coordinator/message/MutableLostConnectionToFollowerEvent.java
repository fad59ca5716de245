/*
 * Empty mutable event for a lost follower connection: nothing is stored, so construction, reuse
 * and copying need no work, copy returns a new object from the copy constructor, and toString
 * builds its text by calling appendTo on a fresh builder.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableLostConnectionToFollowerEvent implements LostConnectionToFollowerEvent, Reusable {

    public MutableLostConnectionToFollowerEvent() {
    }

    public MutableLostConnectionToFollowerEvent(LostConnectionToFollowerEvent object) {
    }

    public void reuse() {
    }

    public void copyFrom(LostConnectionToFollowerEvent object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LostConnectionToFollowerEvent)) {
            return false;
        }

        LostConnectionToFollowerEvent that = (LostConnectionToFollowerEvent)object;

        // Reached for any LostConnectionToFollowerEvent, so all such events compare equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Hash stays zero, which keeps equal events hashing alike.
        int hash = 0;

        return hash;
    }

    @Override
    public MutableLostConnectionToFollowerEvent copy() {
        return new MutableLostConnectionToFollowerEvent(this);
    }

    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"LostConnectionToFollowerEvent\"");
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}
