/*
 * Holds one success flag as a reusable, mutable register-node reply. It can be set directly,
 * copied from any RegisterNodeResponse, compared and hashed by that flag alone, and written as
 * one-line JSON for log entries. reuse sets the flag back to its false default so one instance can
 * be recycled.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableRegisterNodeResponse implements RegisterNodeResponse, Reusable {

    @Required
    protected boolean                              success = false;

    public MutableRegisterNodeResponse() {
    }

    public MutableRegisterNodeResponse(RegisterNodeResponse object) {
        this.success = object.isSuccess();
    }

    public final void setSuccess(@Required boolean success) {
        this.success = success;
    }

    @Required
    public final boolean isSuccess() {
        return this.success;
    }

    @Override
    public void reuse() {
        this.success = false;
    }

    public void copyFrom(RegisterNodeResponse object) {
        this.success = object.isSuccess();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof RegisterNodeResponse)) return false;
        RegisterNodeResponse that = (RegisterNodeResponse) object;
        // Equality checks only the flag, so this object equals any RegisterNodeResponse
        // implementation with the same isSuccess value.
        if (this.success != that.isSuccess()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Boolean.hashCode gives 1231 for true and 1237 for false, and the starting hash is 0, so
        // the result is always one of those two numbers.
        hash = 31 * hash + Boolean.hashCode(this.success);
        return hash;
    }

    @Override
    public MutableRegisterNodeResponse copy() {
        return new MutableRegisterNodeResponse(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"RegisterNodeResponse\"");
        entry.append(",\"success\":").append(this.isSuccess());
        entry.append('}');
    }

    @Override
    public String toString () {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(64);
        appendTo(entry);
        return entry.toString();
    }
}
