/*
 * Holds the connected-to-leader event as a field-less mutable object, so creating, reusing or
 * copying from another instance changes no state; copy returns a new object through the copy
 * constructor.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableConnectedToLeaderEvent implements ConnectedToLeaderEvent, Reusable {

    public MutableConnectedToLeaderEvent() {
    }

    public MutableConnectedToLeaderEvent(ConnectedToLeaderEvent object) {
    }

    public void reuse() {
    }

    public void copyFrom(ConnectedToLeaderEvent object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ConnectedToLeaderEvent)) {
            return false;
        }

        ConnectedToLeaderEvent that = (ConnectedToLeaderEvent)object;

        // Equal to any instance of the interface, since there is no state.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        return hash;
    }

    @Override
    public MutableConnectedToLeaderEvent copy() {
        return new MutableConnectedToLeaderEvent(this);
    }

    public void appendTo(AppendableEntry entry) {
        // Output is always {"$type":"ConnectedToLeaderEvent"}: the type tag opens the object and,
        // with no fields to add, the closing brace follows at once.
        entry.append("{\"$type\":\"ConnectedToLeaderEvent\"");
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}
