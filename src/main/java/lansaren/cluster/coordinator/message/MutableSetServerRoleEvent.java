/*
 * Carries a server role and a term as a reusable, mutable event. Each field has an unset marker:
 * null for the role and Integer.MIN_VALUE for the term. The has methods test these markers, reuse
 * restores them and appendTo leaves unset fields out of the JSON. copy, copyFrom and the copying
 * constructor move both fields as they are, markers included.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableSetServerRoleEvent implements SetServerRoleEvent, Reusable {

    @Required
    protected ServerRole                           serverRole = null;
    @Required
    protected int                                  term       = Integer.MIN_VALUE;

    public MutableSetServerRoleEvent() {
    }

    public MutableSetServerRoleEvent(SetServerRoleEvent object) {
        this.serverRole = object.getServerRole();
        this.term = object.getTerm();
    }

    public final void setServerRole(@Required ServerRole serverRole) {
        this.serverRole = serverRole;
    }

    @Required
    public final ServerRole getServerRole() {
        return this.serverRole;
    }

    public final boolean hasServerRole() {
        return this.serverRole != null;
    }

    public final void setTerm(@Required int term) {
        this.term = term;
    }

    @Required
    public final int getTerm() {
        return this.term;
    }

    public final boolean hasTerm() {
        return this.term != Integer.MIN_VALUE;
    }

    @Override
    public void reuse() {
        this.serverRole = null;
        this.term = Integer.MIN_VALUE;
    }

    public void copyFrom(SetServerRoleEvent object) {
        this.serverRole = object.getServerRole();
        this.term = object.getTerm();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof SetServerRoleEvent)) return false;
        SetServerRoleEvent that = (SetServerRoleEvent) object;
        // Roles are enum constants, so comparing references compares values; a null role matches
        // only another null role.
        if (this.serverRole != that.getServerRole()) return false;
        if (this.term != that.getTerm()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The role adds its ordinal, or -1 when unset; for example, LEADER (ordinal 1) with term 5
        // gives 31 * 1 + 5 = 36.
        hash = 31 * hash + (this.serverRole == null ? -1 : this.serverRole.ordinal());
        hash = 31 * hash + this.term;
        return hash;
    }

    @Override
    public MutableSetServerRoleEvent copy() {
        return new MutableSetServerRoleEvent(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"SetServerRoleEvent\"");
        // The role is written in quotes. When both fields are unset, only the type tag is written.
        if (hasServerRole()) entry.append(",\"serverRole\":").append('"').append(this.getServerRole()).append('"');
        if (hasTerm()) entry.append(",\"term\":").append(this.getTerm());
        entry.append('}');
    }

    @Override
    public String toString () {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(64);
        appendTo(entry);
        return entry.toString();
    }
}
