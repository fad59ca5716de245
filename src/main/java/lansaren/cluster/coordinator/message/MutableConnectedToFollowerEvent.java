/*
 * Mutable, reusable implementation of the connected-to-follower event, which carries no data: the
 * constructors, reuse and copyFrom have nothing to set, copy hands back a fresh instance via the
 * copy constructor, and toString renders the text that appendTo writes.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableConnectedToFollowerEvent implements ConnectedToFollowerEvent, Reusable {

    public MutableConnectedToFollowerEvent() {
    }

    public MutableConnectedToFollowerEvent(ConnectedToFollowerEvent object) {
    }

    public void reuse() {
    }

    public void copyFrom(ConnectedToFollowerEvent object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ConnectedToFollowerEvent)) {
            return false;
        }

        ConnectedToFollowerEvent that = (ConnectedToFollowerEvent)object;

        // There are no fields to compare, so every object implementing the event interface counts
        // as equal, whatever its class.
        return true;
    }

    @Override
    public int hashCode() {
        // Fixed at zero to agree with equals.
        int hash = 0;

        return hash;
    }

    @Override
    public MutableConnectedToFollowerEvent copy() {
        return new MutableConnectedToFollowerEvent(this);
    }

    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"ConnectedToFollowerEvent\"");
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}
