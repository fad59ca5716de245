/*
 * Mutable, reusable coordinator shutdown request with no payload; copy, reuse and copyFrom reduce
 * to creating or keeping an empty object, and appendTo supplies the text that toString returns.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableCoordinatorShutdownRequest implements CoordinatorShutdownRequest, Reusable {

    public MutableCoordinatorShutdownRequest() {
    }

    public MutableCoordinatorShutdownRequest(CoordinatorShutdownRequest object) {
    }

    public void reuse() {
    }

    public void copyFrom(CoordinatorShutdownRequest object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CoordinatorShutdownRequest)) {
            return false;
        }

        CoordinatorShutdownRequest that = (CoordinatorShutdownRequest)object;

        // Any CoordinatorShutdownRequest matches, because there is no field whose value could
        // differ, including instances of other implementing classes.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        return hash;
    }

    @Override
    public MutableCoordinatorShutdownRequest copy() {
        return new MutableCoordinatorShutdownRequest(this);
    }

    public void appendTo(AppendableEntry entry) {
        // Rendered form is {"$type":"CoordinatorShutdownRequest"}, the type tag alone inside
        // braces.
        entry.append("{\"$type\":\"CoordinatorShutdownRequest\"");
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(32);
        appendTo(entry);
        return entry.toString();
    }
}
