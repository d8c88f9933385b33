package de.jalvovia.vs.apirepo.model.structure;

/**
 * A named, typed value: a parameter of a method or a field of a complex type. Required starts
 * true; only fields that JSON skips are not required.
 */
public class Type
{
    private String name;
    private String type;
    private String context;
    private boolean required = true;

    public String getName() { return name; }
    public String getType() { return type; }
    public String getContext() { return context; }
    public boolean isRequired() { return required; }

    public void setName(String name) { this.name = name; }
    public void setType(String type) { this.type = type; }
    public void setContext(String context) { this.context = context; }
    public void setRequired(boolean required) { this.required = required; }

    public Type(String name) { this.name = name; }
}
