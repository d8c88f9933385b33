/*
 * JPA entity holding a contact's name and email in its own table; there are no setters and the
 * no-arg constructor is private, so the fields are filled in by JPA when rows are loaded.
 */
package de.jalvovia.vs.apirepo.model.repository;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Who to contact about a version.
 */
@Entity
@Table(name = "de.jalvovia.vs.apirepo_contact")
public class Contact extends DatabaseObject
{
    private String name;
    private String email;

    //no-arg constructor for JPA
    private Contact() {}

    public String getName() { return name; }

    public String getEmail() { return email; }

    @Override
    public String toString() {
        return "Contact {name='" + getName() +
                "', email='" + getEmail() +
                "'}";
    }

    @Override
    public String simpleString() {
        // Gives the same text as toString, e.g. Contact {name='a', email='b'}.
        return this.toString();
    }
}
