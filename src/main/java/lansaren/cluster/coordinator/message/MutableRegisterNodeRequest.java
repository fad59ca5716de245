/*
 * Mutable, reusable node registration request holding a group id, node id and initial journal
 * position as longs, with Long.MIN_VALUE marking a field as unset. The has methods test against
 * that marker, reuse restores it, and the copy constructor and copyFrom take all three values
 * through the source's getters. appendTo writes only set fields, and toString renders through it.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableRegisterNodeRequest implements RegisterNodeRequest, Reusable {

    /**
     * Each field starts at Long.MIN_VALUE, the unset marker, so storing that value through a
     * setter also makes the field read as absent.
     */
    @Required
    @Alphanumeric
    protected long groupId = Long.MIN_VALUE;
    @Required
    @Alphanumeric
    protected long nodeId = Long.MIN_VALUE;
    @Required
    protected long initialJournalPosition = Long.MIN_VALUE;

    public MutableRegisterNodeRequest() {
    }

    public MutableRegisterNodeRequest(RegisterNodeRequest object) {
        this.groupId = object.getGroupId();
        this.nodeId = object.getNodeId();
        this.initialJournalPosition = object.getInitialJournalPosition();
    }


    public final void setGroupId(@Required @Alphanumeric long groupId) {
        this.groupId = groupId;
    }

    @Override
    @Required
    @Alphanumeric
    public final long getGroupId() {
        return groupId;
    }

    @Override
    public final boolean hasGroupId() {
        return groupId != Long.MIN_VALUE;
    }


    public final void setNodeId(@Required @Alphanumeric long nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    @Required
    @Alphanumeric
    public final long getNodeId() {
        return nodeId;
    }

    @Override
    public final boolean hasNodeId() {
        return nodeId != Long.MIN_VALUE;
    }


    public final void setInitialJournalPosition(@Required long initialJournalPosition) {
        this.initialJournalPosition = initialJournalPosition;
    }

    @Override
    @Required
    public final long getInitialJournalPosition() {
        return initialJournalPosition;
    }

    @Override
    public final boolean hasInitialJournalPosition() {
        return initialJournalPosition != Long.MIN_VALUE;
    }


    public void reuse() {
        // Puts every field back to the unset marker so the instance can be filled again.
        this.groupId = Long.MIN_VALUE;
        this.nodeId = Long.MIN_VALUE;
        this.initialJournalPosition = Long.MIN_VALUE;
    }

    public void copyFrom(RegisterNodeRequest object) {
        // Copies values as they are, including unset markers; a null source throws
        // NullPointerException.
        this.groupId = object.getGroupId();
        this.nodeId = object.getNodeId();
        this.initialJournalPosition = object.getInitialJournalPosition();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RegisterNodeRequest)) {
            return false;
        }

        RegisterNodeRequest that = (RegisterNodeRequest)object;

        // Compares raw values through the other object's getters, so any RegisterNodeRequest
        // implementation can match, and two requests with all fields unset are equal.
        if (groupId != that.getGroupId()) {
            return false;
        }
        if (nodeId != that.getNodeId()) {
            return false;
        }
        if (initialJournalPosition != that.getInitialJournalPosition()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        // Combines the three longs with multiplier 31; for groupId 1 and the others 0 the hash
        // goes 1, then 31, then 961.
        hash = 31 * hash + Long.hashCode(groupId);
        hash = 31 * hash + Long.hashCode(nodeId);
        hash = 31 * hash + Long.hashCode(initialJournalPosition);

        return hash;
    }

    @Override
    public MutableRegisterNodeRequest copy() {
        return new MutableRegisterNodeRequest(this);
    }

    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"RegisterNodeRequest\"");
        // Unset fields are skipped; with only initialJournalPosition 42 set, the output is
        // {"$type":"RegisterNodeRequest","initialJournalPosition":42}.
        if (hasGroupId()) {
            entry.append(", \"groupId\":");
            // Ids go through JsonUtil.appendAlphanumeric, while the journal position is appended
            // as a plain number.
            JsonUtil.appendAlphanumeric(getGroupId(), entry);
        }

        if (hasNodeId()) {
            entry.append(", \"nodeId\":");
            JsonUtil.appendAlphanumeric(getNodeId(), entry);
        }

        if (hasInitialJournalPosition()) {
            entry.append(",\"initialJournalPosition\":");
            entry.append(getInitialJournalPosition());
        }
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(128);
        appendTo(entry);
        return entry.toString();
    }
}
