/*
 * Mutable user record with a numeric id and a name, read and written through getters and setters.
 */
package org.example.users;

public class User {
    private long id;
    private String name;

    public long getId() { return id; }
    public String getName() { return name; }
    public void setId(long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
}
