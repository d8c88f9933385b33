/*
 * Records that a consumer, named by usedBy, used a given version and when it last did so, with at
 * most one row per version and consumer. Identity in sets rests on usedBy alone. equals and
 * hashCode compare only that field, and compareTo returns 0 for an equal usedBy, so a HashSet or
 * TreeSet keeps one usage per consumer. Otherwise usages order with the newest lastUsed first.
 */
package de.jalvovia.vs.apirepo.model.repository;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.time.Instant;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Table(name = "de.jalvovia.vs.apirepo_usage", uniqueConstraints = @UniqueConstraint(columnNames = { "version_id", "usedBy" }))
@Entity
public class Usage extends DatabaseObject
{
    private Instant lastUsed;

    private String usedBy;

    @OneToOne
    @JsonBackReference
    private Version version;

    public Version getVersion() { return version; }

    public Instant getLastUsed() { return lastUsed; }

    public String getUsedBy() { return usedBy; }

    public void setVersion(Version version) {
        this.version = version;
    }

    public void setLastUsed(Instant lastUsed) {
        this.lastUsed = lastUsed;
    }

    // Runs before the first insert and keeps any time given through the other overload, filling in
    // the current time only when none was set.
    @PrePersist
    public void setLastUsed() {
        if(lastUsed == null) lastUsed = Instant.now();
    }

    @Override
    public String toString() {
        return "Version {id=" + this.getID() +
                ", createdAt='" + getCreatedAt() +
                "', lastUsed='" + getLastUsed() +
                "', usedBy='" + getUsedBy() +
                "'}";
    }

    @Override
    public int compareTo(DatabaseObject o) {
        if(o instanceof Usage) {
            if(((Usage)o).getUsedBy().equals(this.getUsedBy())) return 0;
            else if(((Usage)o).lastUsed != null) {
                return ((Usage)o).lastUsed.compareTo(this.lastUsed);
            }
            return 0;
        }
        // Against other entity types the base descending-id order applies.
        return super.compareTo(o);
    }

    @Override
    public String simpleString() {
        return this.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Usage) {
            return this.getUsedBy().equals(((Usage)o).getUsedBy());
        }else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(usedBy);
    }
}
