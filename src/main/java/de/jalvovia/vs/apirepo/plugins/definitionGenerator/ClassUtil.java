package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

public class ClassUtil {

    /**
     * Every class file under the directory, read into the default ClassPool. Reading replaces a
     * class the pool already holds, so a rebuilt class is seen anew.
     */
    public static List<CtClass> findClasses(File directory) throws IOException {
        List<CtClass> classes = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files == null) return classes;
        for (File file : files) {
            if (file.isDirectory()) {
                classes.addAll(findClasses(file));
            } else if (file.getName().endsWith(".class")) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    classes.add(ClassPool.getDefault().makeClass(inputStream));
                }
            }
        }
        return classes;
    }
}
