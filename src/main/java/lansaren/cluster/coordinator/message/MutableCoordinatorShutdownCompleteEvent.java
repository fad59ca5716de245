/*
 * Field-less mutable carrier for the coordinator shutdown-complete event. Its constructors, reuse
 * and copyFrom leave nothing to set, so equality and hashing treat all instances of the interface
 * alike, and toString reuses appendTo so the entry text and string form match.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableCoordinatorShutdownCompleteEvent implements CoordinatorShutdownCompleteEvent, Reusable {

    public MutableCoordinatorShutdownCompleteEvent() {
    }

    public MutableCoordinatorShutdownCompleteEvent(CoordinatorShutdownCompleteEvent object) {
    }

    public void reuse() {
    }

    public void copyFrom(CoordinatorShutdownCompleteEvent object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CoordinatorShutdownCompleteEvent)) {
            return false;
        }

        CoordinatorShutdownCompleteEvent that = (CoordinatorShutdownCompleteEvent)object;

        return true;
    }

    @Override
    public int hashCode() {
        // Zero for every instance, matching equals, which returns true for any object of the
        // interface type.
        int hash = 0;

        return hash;
    }

    @Override
    public MutableCoordinatorShutdownCompleteEvent copy() {
        return new MutableCoordinatorShutdownCompleteEvent(this);
    }

    public void appendTo(AppendableEntry entry) {
        // Writes just the type tag, giving {"$type":"CoordinatorShutdownCompleteEvent"}.
        entry.append("{\"$type\":\"CoordinatorShutdownCompleteEvent\"");
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(64);
        appendTo(entry);
        return entry.toString();
    }
}
