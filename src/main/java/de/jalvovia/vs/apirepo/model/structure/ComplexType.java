package de.jalvovia.vs.apirepo.model.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * A model class of the API with its fields. The type list starts empty.
 */
public class ComplexType
{
    private String name;
    private List<Type> types = new ArrayList<>();

    public String getName() { return name; }
    public List<Type> getTypes() { return types; }

    public void setName(String name) { this.name = name; }
    public void setTypes(List<Type> types) { this.types = types; }

    public ComplexType(String name) { this.name = name; }
}
