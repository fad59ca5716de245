/*
 * Holds the three fields of a ClusterNodeStatusEvent, using the minimum value of each field's type
 * to mean "not set". The has methods test against that marker, reuse restores it so that a decoder
 * can refill the same object, and appendTo writes JSON that leaves out unset fields; toString
 * builds its text through appendTo.
 */
package lansaren.cluster.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.JsonUtil;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableClusterNodeStatusEvent implements ClusterNodeStatusEvent, Reusable {

    /**
     * Long.MIN_VALUE marks the field as unset, so a real value equal to it cannot be told apart
     * from absence.
     */
    @Required
    @Alphanumeric
    protected long groupId = Long.MIN_VALUE;
    @Required
    @Alphanumeric
    protected long leaderNodeId = Long.MIN_VALUE;
    @Required
    protected int term = Integer.MIN_VALUE;

    public MutableClusterNodeStatusEvent() {
    }

    /**
     * Copies the raw values, so unset fields stay unset in the copy.
     */
    public MutableClusterNodeStatusEvent(ClusterNodeStatusEvent object) {
        this.groupId = object.getGroupId();
        this.leaderNodeId = object.getLeaderNodeId();
        this.term = object.getTerm();
    }

    public final void setGroupId(@Required @Alphanumeric long groupId) {
        this.groupId = groupId;
    }

    @Override
    public final long getGroupId() {
        return groupId;
    }

    @Override
    public final boolean hasGroupId() {
        return groupId != Long.MIN_VALUE;
    }

    public final void setLeaderNodeId(@Required @Alphanumeric long leaderNodeId) {
        this.leaderNodeId = leaderNodeId;
    }

    @Override
    public final long getLeaderNodeId() {
        return leaderNodeId;
    }

    @Override
    public final boolean hasLeaderNodeId() {
        return leaderNodeId != Long.MIN_VALUE;
    }

    public final void setTerm(@Required int term) {
        this.term = term;
    }

    @Override
    public final int getTerm() {
        return term;
    }

    @Override
    public final boolean hasTerm() {
        return term != Integer.MIN_VALUE;
    }

    @Override
    public void reuse() {
        this.groupId = Long.MIN_VALUE;
        this.leaderNodeId = Long.MIN_VALUE;
        this.term = Integer.MIN_VALUE;
    }

    @Override
    public MutableClusterNodeStatusEvent copy() {
        // A new independent object built through the copy constructor.
        return new MutableClusterNodeStatusEvent(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"ClusterNodeStatusEvent\"");
        if (hasGroupId()) {
            entry.append(",\"groupId\":");
            JsonUtil.appendAlphanumeric(getGroupId(), entry);
        }
        if (hasLeaderNodeId()) {
            entry.append(",\"leaderNodeId\":");
            JsonUtil.appendAlphanumeric(getLeaderNodeId(), entry);
        }
        if (hasTerm()) entry.append(",\"term\":").append(getTerm());
        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(128);
        appendTo(entry);
        return entry.toString();
    }
}
