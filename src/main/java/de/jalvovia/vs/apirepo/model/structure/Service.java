package de.jalvovia.vs.apirepo.model.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * An exposed service: its ASP-conform name, a description and its methods. The method list starts
 * empty.
 */
public class Service
{
    private String name;
    private String description;
    private List<Method> methods = new ArrayList<>();

    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<Method> getMethods() { return methods; }

    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setMethods(List<Method> methods) { this.methods = methods; }
}
