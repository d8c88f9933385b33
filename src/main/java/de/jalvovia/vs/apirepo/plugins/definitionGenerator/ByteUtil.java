package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import java.util.ArrayList;
import java.util.List;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.SignatureAttribute;

/**
 * Reads generic signatures from bytecode as Java type names, e.g.
 * "java.util.Map<java.lang.String, org.example.User>".
 */
public class ByteUtil {

    /**
     * A field's generic signature gives its type, a method's gives its return type.
     */
    public static String getClassNameWithGenericTypes(String genericSignature) {
        try {
            if (genericSignature.startsWith("(") || genericSignature.startsWith("<")) {
                return SignatureAttribute.toMethodSignature(genericSignature).getReturnType().toString();
            }
            return SignatureAttribute.toFieldSignature(genericSignature).toString();
        } catch (BadBytecode e) {
            throw new IllegalArgumentException("Bad signature: " + genericSignature, e);
        }
    }

    /**
     * "java.util.List<org.example.User>" gives "java.util.List".
     */
    public static String getParentClass(String classNameWithGenericTypes) {
        int index = classNameWithGenericTypes.indexOf('<');
        return (index < 0 ? classNameWithGenericTypes : classNameWithGenericTypes.substring(0, index)).trim();
    }

    /**
     * The simple name: "java.util.List" gives "List".
     */
    public static String getClassName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * The text inside the outer angle brackets, "" when there are none.
     */
    public static String removeParentClass(String classNameWithGenericTypes) {
        int index = classNameWithGenericTypes.indexOf('<');
        if (index < 0) return "";
        return classNameWithGenericTypes.substring(index + 1, classNameWithGenericTypes.lastIndexOf('>')).trim();
    }

    /**
     * Splits at top-level commas: "java.lang.String, java.util.Map<A, B>" gives two types.
     */
    public static String[] getChildTypes(String childGenericTypes) {
        List<String> children = new ArrayList<>();
        int open = 0;
        int start = 0;
        for (int i = 0; i < childGenericTypes.length(); i++) {
            char c = childGenericTypes.charAt(i);
            if (c == '<') open++;
            if (c == '>') open--;
            if (c == ',' && open == 0) {
                children.add(childGenericTypes.substring(start, i).trim());
                start = i + 1;
            }
        }
        children.add(childGenericTypes.substring(start).trim());
        return children.toArray(new String[0]);
    }

    /**
     * A name suffix from the type arguments, letters and digits only: "org.example.User" gives
     * "User", "java.util.List<org.example.User>" gives "ListUser".
     */
    public static String getChildSuffix(String childGenericTypes) {
        return childGenericTypes.replaceAll("([a-zA-Z0-9_$]+\\.)+", "").replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * The name of parameter index from the LocalVariableTable, found by its slot: slot 0 is "this"
     * for instance methods, and long and double take two slots. "arg" + index without the table.
     */
    public static String getParameterName(CtMethod ctMethod, int index) throws NotFoundException {
        CtClass[] parameterTypes = ctMethod.getParameterTypes();
        int slot = Modifier.isStatic(ctMethod.getModifiers()) ? 0 : 1;
        for (int i = 0; i < index; i++) {
            slot += parameterTypes[i] == CtClass.longType || parameterTypes[i] == CtClass.doubleType ? 2 : 1;
        }
        CodeAttribute code = ctMethod.getMethodInfo().getCodeAttribute();
        LocalVariableAttribute nameTable = code == null ? null : (LocalVariableAttribute) code.getAttribute(LocalVariableAttribute.tag);
        for (int i = 0; nameTable != null && i < nameTable.tableLength(); i++) {
            if (nameTable.index(i) == slot && nameTable.startPc(i) == 0) return nameTable.variableName(i);
        }
        return "arg" + index;
    }
}
