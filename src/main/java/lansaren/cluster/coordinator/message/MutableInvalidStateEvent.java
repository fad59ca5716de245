/*
 * Mutable form of the invalid-state event that holds no data, so its constructors, reuse and
 * copyFrom are empty and a copy is simply a new instance; equals, hashCode and toString follow
 * from that absence of state.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableInvalidStateEvent implements InvalidStateEvent, Reusable {

    public MutableInvalidStateEvent() {
    }

    public MutableInvalidStateEvent(InvalidStateEvent object) {
    }

    public void reuse() {
    }

    public void copyFrom(InvalidStateEvent object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof InvalidStateEvent)) {
            return false;
        }

        InvalidStateEvent that = (InvalidStateEvent)object;

        // True for any InvalidStateEvent, not only this class, as nothing is compared.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        return hash;
    }

    @Override
    public MutableInvalidStateEvent copy() {
        return new MutableInvalidStateEvent(this);
    }

    public void appendTo(AppendableEntry entry) {
        // Produces {"$type":"InvalidStateEvent"} with no field entries.
        entry.append("{\"$type\":\"InvalidStateEvent\"");
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}
