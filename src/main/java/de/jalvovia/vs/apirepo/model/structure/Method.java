/*
 * Mutable description of one endpoint: the name is fixed at construction, while path, HTTP verb,
 * return type, descriptive context and typed parameters are filled in afterwards through setters.
 */
package de.jalvovia.vs.apirepo.model.structure;

import java.util.List;

/**
 * An endpoint of a service. The parameters stay null until set, which AspGenerator and the
 * client generators read as "no parameters".
 */
public class Method
{
    private String name;
    private String path;
    /**
     * Lower-case verb such as "get" or "post".
     */
    private String requestMethod;
    private String returnType;
    /**
     * Description of the endpoint: the Operation description when one is given, otherwise the
     * method name.
     */
    private String context;
    private List<Type> parameters;

    public String getName() { return name; }
    public String getPath() { return path; }
    public String getRequestMethod() { return requestMethod; }
    public String getReturnType() { return returnType; }
    public String getContext() { return context; }
    public List<Type> getParameters() { return parameters; }

    public void setName(String name) { this.name = name; }
    public void setPath(String path) { this.path = path; }
    public void setRequestMethod(String requestMethod) { this.requestMethod = requestMethod; }
    public void setReturnType(String returnType) { this.returnType = returnType; }
    public void setContext(String context) { this.context = context; }
    public void setParameters(List<Type> parameters) { this.parameters = parameters; }

    public Method(String name) { this.name = name; }
}
