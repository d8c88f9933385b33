/*
 * Models a service identified by the unique pair of name and groupId, and owns its versions with
 * every persistence operation cascaded to them. The usage statistics are not kept current by the
 * mutators. JPA calls computeStatistics after loading, which counts the versions, sums each
 * version's usage count and picks the latest lastUsed. Versions sit in a TreeSet, so their order
 * and duplicate detection follow Version.compareTo. getVersions hands out a copy, so only
 * addVersion and removeVersion change the owned set.
 */
package de.jalvovia.vs.apirepo.model.repository;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "de.jalvovia.vs.apirepo_apiservice", uniqueConstraints={@UniqueConstraint(columnNames = {"name", "groupId"})})
public class APIService extends DatabaseObject
{
    private String name;
    private String groupId;
    // numberOfVersions, numberOfUsages and lastUsed are derived values, overwritten on every load
    // by computeStatistics.
    private int numberOfVersions;
    private int numberOfUsages;
    private Instant lastUsed;

    @OneToMany(cascade = CascadeType.ALL)
    @JsonManagedReference
    private Set<Version> versions;

    //no-arg constructor for JPA
    private APIService() {}

    private APIService(String name, String groupId, int numberOfVersions, int numberOfUsages, Instant lastUsed, Set<Version> versions) {
        this.name = name;
        this.groupId = groupId;
        this.numberOfVersions = numberOfVersions;
        this.numberOfUsages = numberOfUsages;
        this.lastUsed = lastUsed;
        this.versions = versions;
    }

    // Leaves versions null; getVersions and addVersion create the set on first use.
    public static APIService from(String name, String groupId) {
        return new APIService(name, groupId,0, 0, null, null);
    }

    // Name and groupId stay null here; only the single given version is set.
    public static APIService from(Version initialVersion) {
        return new APIService(null, null,0,0,null, new TreeSet<>(Collections.singleton(initialVersion)));
    }

    public String getName() { return name; }

    public String getGroupId() { return groupId; }

    public int getNumberOfVersions() { return numberOfVersions; }

    public int getNumberOfUsages() { return numberOfUsages; }

    public Instant getLastUsed() { return lastUsed; }

    // Returns a fresh TreeSet on each call, so adding to or removing from the result leaves this
    // service unchanged.
    public TreeSet<Version> getVersions() {
        if(versions == null) versions = new TreeSet<>();
        return new TreeSet<>(versions);
    }

    public void addVersion(Version version) {
        if(versions == null) versions = new TreeSet<>();
        versions.add(version);
    }

    public void removeVersion(Version version) {
        if(versions != null) versions.remove(version);
    }

    @PostLoad
    public void computeStatistics() {
        this.numberOfVersions = versions.size();
        this.numberOfUsages = countUsage();
        this.lastUsed = findLastUsed();
    }

    private int countUsage() {
        int result = 0;
        if(versions != null && !versions.isEmpty()) {
            for(Version v : versions) {
                result += v.getNumberOfUsages();
            }
        }
        return result;
    }

    // Starts from the epoch instant, so a service without versions reports 1970-01-01T00:00:00Z
    // rather than null. With versions last used at 10:00 and 12:00 the result is 12:00.
    private Instant findLastUsed() {
        Instant result = Instant.ofEpochMilli(0L);

        for(Version v : getVersions()) {
            if(v.getLastUsed().isAfter(result)) result = v.getLastUsed();
        }

        return result;
    }

    @Override
    public String toString() {
        return "APIService {id=" + this.getID() +
                ", name='" + getName() +
                "', groupId='" + getGroupId() +
                "', createdAt='" + getCreatedAt() +
                "', numberOfVersions='" + getNumberOfVersions() +
                "', numberOfUsages='" + getNumberOfUsages() +
                "', lastUsed='" + getLastUsed() +
                "', versions='" + getVersions() +
                "'}";
    }

    @Override
    public int compareTo(DatabaseObject o) {
        return Long.compare(this.getID(), o.getID());
    }

    @Override
    public String simpleString() {
        return "APIService {name='" + getName() +
                "', groupId='" + getGroupId() +
                "'}";
    }
}
