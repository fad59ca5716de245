/*
 * Stands for a start command that carries no data; copying, reuse and JSON logging are supported,
 * but none of them has anything to move or reset.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableStartOperation implements StartOperation, Reusable {

    public MutableStartOperation() {
    }

    public MutableStartOperation(StartOperation object) {
    }

    @Override
    public void reuse() {
    }

    public void copyFrom(StartOperation object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof StartOperation)) return false;
        // Having no fields, every StartOperation counts as equal to this one, in line with the
        // hash of zero.
        StartOperation that = (StartOperation) object;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        return hash;
    }

    @Override
    public MutableStartOperation copy() {
        return new MutableStartOperation(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        // The output is only the type tag inside braces.
        entry.append("{\"$type\":\"StartOperation\"");
        entry.append('}');
    }

    @Override
    public String toString () {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(16);
        appendTo(entry);
        return entry.toString();
    }
}
