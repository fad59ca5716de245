/*
 * Models a ready notice that carries no data: the constructors, copyFrom and reuse have nothing to
 * transfer or reset, and the class is passed, copied and logged as a typed message.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableServerIsReadyEvent implements ServerIsReadyEvent, Reusable {

    public MutableServerIsReadyEvent() {
    }

    public MutableServerIsReadyEvent(ServerIsReadyEvent object) {
    }

    @Override
    public void reuse() {
    }

    public void copyFrom(ServerIsReadyEvent object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof ServerIsReadyEvent)) return false;
        ServerIsReadyEvent that = (ServerIsReadyEvent) object;
        // With no fields to compare, any ServerIsReadyEvent equals this one, which fits the
        // constant hash of zero.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        return hash;
    }

    @Override
    public MutableServerIsReadyEvent copy() {
        return new MutableServerIsReadyEvent(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        // The output is only the type tag inside braces, 30 characters, which fits the
        // 32-character builder in toString.
        entry.append("{\"$type\":\"ServerIsReadyEvent\"");
        entry.append('}');
    }

    @Override
    public String toString () {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}
