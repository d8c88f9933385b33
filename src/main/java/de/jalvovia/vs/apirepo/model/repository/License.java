/*
 * JPA entity holding a license's name and URL in its own table; there are no setters and the
 * no-arg constructor is private, so the fields are filled in by JPA when rows are loaded.
 */
package de.jalvovia.vs.apirepo.model.repository;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The license a version is published under.
 */
@Entity
@Table(name = "de.jalvovia.vs.apirepo_license")
public class License extends DatabaseObject
{
    private String name;
    private String url;

    //no-arg constructor for JPA
    private License() {}

    public String getName() { return name; }

    public String getUrl() { return url; }

    @Override
    public String toString() {
        return "License {name='" + getName() +
                "', url='" + getUrl() +
                "'}";
    }

    @Override
    public String simpleString() {
        // Gives the same text as toString, e.g. License {name='a', url='b'}.
        return this.toString();
    }
}
