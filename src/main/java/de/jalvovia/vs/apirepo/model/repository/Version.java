/*
 * Stores one numbered version of an API service: its base URL, the description documents in json,
 * asp and openApi, descriptive metadata, a contact and license saved together with it, and the
 * usages recorded against it. numberOfUsages and lastUsed are recomputed from the usages whenever
 * JPA loads the entity, and APIService builds its own statistics from these values. Equality,
 * hashing and the final tie-break in ordering all use versionNumber. This matches the table's rule
 * that a versionNumber is unique within one service.
 */
package de.jalvovia.vs.apirepo.model.repository;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "de.jalvovia.vs.apirepo_version", uniqueConstraints={@UniqueConstraint(columnNames = {"api_service_id", "versionNumber"})})
public class Version extends DatabaseObject
{
    private String baseUrl;
    private String versionNumber;

    // TEXT columns hold documents longer than the default length JPA gives a string column.
    @Column(columnDefinition = "TEXT")
    private String json;

    @Column(columnDefinition = "TEXT")
    private String asp;

    @Column(columnDefinition = "TEXT")
    private String openApi;

    // Derived fields. computeStatistics overwrites both after every load, so values set before
    // saving are replaced once the entity is read back.
    private int numberOfUsages;
    private Instant lastUsed;

    private String description;
    private String termsOfService;
    private boolean compatibleWithNewest;

    // Cascading ALL means saving or deleting a version does the same to its usages.
    @OneToMany(cascade = CascadeType.ALL)
    @JsonManagedReference
    private Set<Usage> usages;

    // Back reference to the owner. JSON output skips it, which stops the
    // service-to-version-to-service cycle formed with APIService.versions.
    @OneToOne
    @JsonBackReference
    private APIService apiService;

    @OneToOne(cascade = CascadeType.ALL)
    private Contact contact;

    @OneToOne(cascade = CascadeType.ALL)
    private License license;

    //no-arg constructor for JPA
    private Version() { }

    private Version(APIService service, String baseUrl, String versionNumber, String json, String asp, String openApi, int numberOfUsages, Instant lastUsed, String description, boolean compatibleWithNewest, String termsOfService, Contact contact, License license, Set<Usage> usages) {
        this.apiService = service;
        this.baseUrl = baseUrl;
        this.versionNumber = versionNumber;
        this.json = json;
        this.asp = asp;
        this.openApi = openApi;
        this.numberOfUsages = numberOfUsages;
        this.lastUsed = lastUsed;
        this.description = description;
        this.compatibleWithNewest = compatibleWithNewest;
        this.termsOfService = termsOfService;
        this.contact = contact;
        this.license = license;
        this.usages = usages;
    }

    // Only way to build a version outside JPA; every field except description starts null, zero or
    // false.
    public static Version from(String description) {
        return new Version(null,null, null, null, null, null, 0, null, description, false, null, null, null, null);
    }

    public APIService getApiService() { return apiService; }

    public String getBaseUrl() { return baseUrl; }

    public String getVersionNumber() { return versionNumber; }

    public String getJson() { return json; }

    public String getAsp() { return asp; }

    public String getOpenApi() { return openApi; }

    public int getNumberOfUsages() { return numberOfUsages; }

    public Instant getLastUsed() { return lastUsed; }

    public String getDescription() {
        return description;
    }

    public boolean isCompatibleWithNewest() { return compatibleWithNewest; }

    public String getTermsOfService() { return termsOfService; }

    public Contact getContact() { return contact; }

    public License getLicense() { return license; }

    // Unlike APIService.getVersions, this returns the live set, so callers' changes go straight
    // into the entity.
    public Set<Usage> getUsages() {
        if(usages == null) {
            usages = new HashSet<>();
        }
        return usages;
    }

    public void setCompatibleWithNewest(boolean compatibleWithNewest) {
        this.compatibleWithNewest = compatibleWithNewest;
    }

    public void setApiService(APIService apiService) {
        this.apiService = apiService;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    // Because Usage equality rests on usedBy, adding a second usage from the same consumer leaves
    // the set unchanged, with the earlier usage still in place.
    public void addUsage(Usage usage) {
        if(usages == null) usages = new HashSet<>();
        usages.add(usage);
    }

    public void removeUsage(Usage usage) {
        // Removes whichever stored usage has the same usedBy, not necessarily the same instance.
        if(usages != null) usages.remove(usage);
    }

    @PostLoad
    public void computeStatistics() {
        // For example, usages last used at 09:00 and 11:30 give numberOfUsages 2 and lastUsed
        // 11:30.
        this.numberOfUsages = getUsages().size();
        this.lastUsed = findLastUsed();
    }

    private Instant findLastUsed() {
        // The epoch serves as the starting value, so no usages, or only usages without a time,
        // yield 1970-01-01T00:00:00Z instead of null.
        Instant result = Instant.ofEpochMilli(0L);

        for (Usage usage : getUsages()) {
            if (usage.getLastUsed() != null && usage.getLastUsed().isAfter(result)) {
                result = usage.getLastUsed();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Version {id=" + this.getID() +
                ", baseUrl='" + getBaseUrl()+
                "', createdAt='" + getCreatedAt() +
                "', versionNumber='" + getVersionNumber() +
                "', compatibleWithNewest='" + this.isCompatibleWithNewest() +
                "', json='" + getJson() +
                "', asp='" + getAsp() +
                "', openApi='" + getOpenApi() +
                "', numberOfUsages='" + getNumberOfUsages() +
                "', lastUsed='" + getLastUsed() +
                "', description='" + getDescription() +
                "', terms='" + getTermsOfService() +
                "', contact='" + getContact() +
                "', license='" + getLicense() +
                "', usages='" + getUsages() + "'}";
    }

    @Override
    public String simpleString() {
        // Falls back to 'not set' while no service is attached, as for a version built by from.
        return "Version {apiService='" + (getApiService() != null ? getApiService().simpleString() : "not set")+
                "', versionNumber='" + getVersionNumber() +
                "'}";
    }

    // Puts the newest createdAt first. If either side has no createdAt yet, as before the first
    // insert, it falls back to descending id. Versions that tie on both, such as two unsaved ones
    // or two saved within one millisecond, are told apart by versionNumber.
    @Override
    public int compareTo(DatabaseObject o) {
        int result;
        if(o instanceof Version && o.getCreatedAt() != null && this.getCreatedAt() != null) {
            // The operands are reversed to sort newer first. This created at 12:00:01 against o at
            // 12:00:00 gives a negative result, placing this ahead.
            result = o.getCreatedAt().compareTo(this.getCreatedAt());
        }else {
            result = super.compareTo(o);
        }
        // The versionNumber tie-break applies only against another Version; against any other type
        // the id comparison stands as is.
        return result != 0 || !(o instanceof Version) ? result : this.versionNumber.compareTo(((Version) o).getVersionNumber());
    }

    @Override
    public boolean equals(Object o) {
        // Ignores id and owning service, so versions of different services with the same
        // versionNumber are equal.
        if(o instanceof  Version) {
            return this.versionNumber.equals(((Version)o).getVersionNumber());
        }else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(versionNumber);
    }
}
