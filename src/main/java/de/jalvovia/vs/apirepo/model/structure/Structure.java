/*
 * Describes a parsed structure as lists of services and complex types, plus a flag telling whether
 * it is the original one. Both lists start empty and the getters return them directly, so callers
 * may fill them in place.
 */
package de.jalvovia.vs.apirepo.model.structure;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

public class Structure
{
    @NonNull
    private boolean original;
    private List<Service> services = new ArrayList<>();
    private List<ComplexType> complexTypes = new ArrayList<>();
    @NonNull
    public boolean isOriginal() { return original; }
    public List<Service> getServices() { return services; }
    public List<ComplexType> getComplexTypes() { return complexTypes; }

    public void setOriginal(@NonNull boolean original) { this.original = original; }
    public void setServices(List<Service> services) { this.services = services; }
    public void setComplexTypes(List<ComplexType> complexTypes) { this.complexTypes = complexTypes; }

    public Structure(@NonNull boolean original) { this.original = original; }
}
