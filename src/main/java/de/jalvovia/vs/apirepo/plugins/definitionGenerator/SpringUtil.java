package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import de.jalvovia.vs.apirepo.model.structure.Structure;

import java.util.Set;

import javassist.CtClass;

public class SpringUtil {
    public static void addSpringClassesToStructure(String baseUrl, Set<CtClass> classes, Structure structure) {
    }
}
