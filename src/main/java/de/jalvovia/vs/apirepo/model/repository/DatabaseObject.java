/*
 * Supplies each entity here with a generated id and a creation instant, filled once just before
 * the first insert and truncated to milliseconds. It also gives a default ordering by id and
 * requires a short simpleString description.
 */
package de.jalvovia.vs.apirepo.model.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

@MappedSuperclass
public abstract class DatabaseObject implements Comparable<DatabaseObject>
{
    /**
     * The id is written in JSON output but ignored when JSON is read.
     */
    @Id
    @GeneratedValue
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private long id;

    private Instant createdAt;

    public long getID() {
        return id;
    }

    public Instant getCreatedAt() { return createdAt; }

    @PrePersist
    public void init() {
        if(createdAt == null) createdAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    @Override
    public String toString() {
        return "DatabaseObject {id=" + this.getID() +
                "}";
    }

    @Override
    public int compareTo(DatabaseObject o) {
        // Descending: an object with id 7 sorts before one with id 3.
        return Long.compare(o.getID(), this.getID());
    }

    public abstract String simpleString();
}
