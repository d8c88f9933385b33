package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import de.jalvovia.vs.apirepo.model.structure.Structure;

import java.util.Set;

import javassist.CtClass;

public class RestWSUtil {
    public static void addRestWebServiceClassesToStructure(String baseUrl, Set<CtClass> classes, Structure structure) {
    }
}
