/*
 * Scans compiled classes under a build directory with Javassist and turns the Spring, JAX-WS or
 * JAX-RS endpoints it finds into a Structure, which json() renders as pretty-printed JSON through
 * Gson. init() must run first: it sorts annotated classes into three sets and rejects a project
 * with none or with more than one kind. createServiceStructure then hands the one non-empty set to
 * its helper together with the base URL. The static getType, genericType and createComplexType map
 * Java types to type names and register every described class as a ComplexType in the shared
 * Structure. All class lookups go through the process-wide default ClassPool, which subclasses
 * fill through setBuildDirectory and addClassPath.
 */
package de.jalvovia.vs.apirepo.plugins.definitionGenerator.json;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.jalvovia.vs.apirepo.model.structure.ComplexType;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.ASPUtil;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.ByteUtil;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.ClassUtil;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.RestWSUtil;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.SpringUtil;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.WSUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMember;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.SignatureAttribute;
import javassist.bytecode.annotation.Annotation;

import javax.jws.WebService;
import javax.ws.rs.Path;

import org.springframework.web.bind.annotation.RestController;

public abstract class JsonGenerator {

    /**
     * Set only at the end of a successful init(). Until then createServiceStructure returns null,
     * so json() gives Gson's text for null and getServiceInformation returns null.
     */
    private boolean init = false;
    private File buildDirectory;
    private String classFilter;
    private String baseUrl;

    /**
     * Endpoint classes sorted by init(). A class goes into at most one set, tested in the order
     * RestController, WebService, Path.
     */
    private Set<CtClass> springRestController = new HashSet<>();
    private Set<CtClass> webServiceClasses = new HashSet<>();
    private Set<CtClass> restWebServiceClasses = new HashSet<>();

    /**
     * Holds lower-case names. getType tests the simple name as it is, so "Integer" misses here and
     * is caught by the java.lang package check instead, while genericType lowercases the name
     * before testing.
     */
    private static final List<String> primitiveTypes = Arrays.asList("void", "boolean", "byte", "short", "int", "float", "double", "long", "char", "string", "integer", "charsequence");
    private static final List<String> jsonIgnoreAnnotations = Arrays.asList(JsonBackReference.class.getName(), JsonIgnore.class.getName());
    /**
     * Compared with fully qualified class names. java.sql.Date maps to "date", but java.util.Date
     * sits in the date-time list and maps to "datetime".
     */
    private static final List<String> dateTypes = Arrays.asList("java.time.LocalDate", "org.threeten.bp.LocalDate", "org.joda.time.LocalDate", "java.sql.Date");
    private static final List<String> dateTimeTypes = Arrays.asList("java.time.LocalDateTime", "java.time.Instant", "java.time.OffsetDateTime", "java.time.ZonedDateTime", "org.threeten.bp.LocalDateTime", "org.threeten.bp.Instant", "org.threeten.bp.OffsetDateTime", "org.threeten.bp.ZonedDateTime", "org.joda.time.LocalDateTime", "org.joda.time.Instant", "org.joda.time.DateTime", "org.joda.time.ReadableDateTime", "org.joda.time.ReadableInstant", "org.joda.time.DateMidnight", "java.util.Date");

    /**
     * Registers the directory on the JVM-wide default ClassPool, not a per-instance pool, so every
     * generator in the process sees the same class path. It must be set before init() scans it.
     */
    void setBuildDirectory(File directory) throws NotFoundException {
        this.buildDirectory = directory;
        ClassPool.getDefault().insertClassPath(directory.getPath());
    }

    File getBuildDirectory() {
        return this.buildDirectory;
    }

    /**
     * Adds the entry to the same shared pool, so types from dependencies resolve during getType.
     */
    void addClassPath(File classPath) throws NotFoundException {
        ClassPool.getDefault().insertClassPath(classPath.getPath());
    }

    void setClassFilter(String classFilter) {
        this.classFilter = classFilter;
    }

    String getClassFilter() {
        return this.classFilter;
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getBaseUrl(){
        return this.baseUrl;
    }

    /**
     * A class carrying several of these annotations counts only for the first one in the chain.
     * Exactly one set must end up non-empty: none throws, and a mix prints "Mixed Project" and
     * throws, which leaves init false.
     */
    public void init() throws Exception {
        for(CtClass ctClass : ClassUtil.findClasses(getBuildDirectory())) {
            if (ctClass.hasAnnotation(RestController.class)) {
                springRestController.add(ctClass);
            } else if (ctClass.hasAnnotation(WebService.class)) {
                webServiceClasses.add(ctClass);
            } else if (ctClass.hasAnnotation(Path.class)) {
                restWebServiceClasses.add(ctClass);
            }
        }
        if(springRestController.isEmpty() && webServiceClasses.isEmpty() && restWebServiceClasses.isEmpty()) {
            throw new RuntimeException("\u2757\tNo Spring, JAX-RS or JAX-WS component found!");
        }
        if (!webServiceClasses.isEmpty() && springRestController.isEmpty() && restWebServiceClasses.isEmpty()) {
            System.out.println("\uD83C\uDFAF\tJAX-WS Project");
        } else if (!springRestController.isEmpty() && webServiceClasses.isEmpty() && restWebServiceClasses.isEmpty()) {
            System.out.println("\uD83C\uDFAF\tSpring Project");
        } else if (!restWebServiceClasses.isEmpty() && webServiceClasses.isEmpty() && springRestController.isEmpty()) {
            System.out.println("\uD83C\uDFAF\tJAX-RS Project");
        } else {
            System.out.println("\uD83C\uDFAF\tMixed Project");
            throw new RuntimeException("\u2757\tMixed Projects not supported!");
        }
        this.init = true;
    }

    /**
     * Builds a fresh Structure on every call, so complex types are recomputed and not cached
     * between calls.
     */
    public String json() throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Structure structure = createServiceStructure();
        return gson.toJson(structure);
    }

    /**
     * A CannotCompileException is printed and replaced by a new Structure(false) instead of being
     * propagated. The other checked exceptions still reach the caller.
     */
    public Structure getServiceInformation() throws NotFoundException, ClassNotFoundException {
        try {
            return createServiceStructure();
        } catch (CannotCompileException e) {
            e.printStackTrace();
            return new Structure(false);
        }
    }

    /**
     * Every non-empty set is passed with the base URL to its helper, and all helpers add to the
     * same Structure. After a valid init only one of the three branches runs.
     */
    private Structure createServiceStructure() throws NotFoundException, ClassNotFoundException, CannotCompileException {
        Structure structure = null;
        if (this.init) {
            structure = new Structure(false);
            if (!springRestController.isEmpty()) {
                SpringUtil.addSpringClassesToStructure(this.baseUrl, springRestController, structure);
            }
            if (!webServiceClasses.isEmpty()) {
                WSUtil.addWebServiceClassesToStructure(this.baseUrl, webServiceClasses, structure);
            }
            if (!restWebServiceClasses.isEmpty()) {
                RestWSUtil.addRestWebServiceClassesToStructure(this.baseUrl, restWebServiceClasses, structure);
            }
        }
        return structure;
    }

    /**
     * Resolves a name in a fixed order: primitive or java.lang names, date, date-time, the
     * member's generic signature, then raw List or Map, and otherwise a registered complex type.
     * ctMember may be null, which skips the generic branch.
     */
    public static String getType(CtClass ctClass, CtMember ctMember, Structure structure) throws NotFoundException, CannotCompileException {
        // Every "[]" is stripped and the array wrapper is added once at the end, so int[][] gives
        // array(...) around int's name with a single level. Enums report as string.
        String name = ctClass.getSimpleName().replace("[]", "");
        name = ctClass.isEnum() ? "string" : name;

        // Example: java.lang.Integer is not in the list under its simple name, but its package
        // matches and the switch maps it to "int". java.lang.Long falls to the default case and
        // only passes through makeNameASPConform.
        if (primitiveTypes.contains(name) || ctClass.getPackageName().equals("java.lang")) {
            switch (name) {
                case "CharSequence":
                case "String":
                case "char":
                    name = "string";
                    break;
                case "Integer":
                case "Short":
                case "short":
                    name = "int";
                    break;
                case "byte":
                    name = "byte";
                    break;
                default:
                    name = ASPUtil.makeNameASPConform(name);
                    break;
            }
        } else if (dateTypes.contains(ctClass.getName())) {
            name = "date";
        } else if (dateTimeTypes.contains(ctClass.getName())) {
            name = "datetime";
        } else if (ctMember != null && ctMember.getGenericSignature() != null) {
            String genericSignature;
            if (ctMember instanceof CtMethod) {
                CtMethod ctMethod = (CtMethod) ctMember;
                genericSignature = ((SignatureAttribute) ctMethod.getMethodInfo().getAttribute(SignatureAttribute.tag)).getSignature();
            } else if (ctMember instanceof CtField) {
                CtField ctField = (CtField) ctMember;
                genericSignature = ((SignatureAttribute) ctField.getFieldInfo().getAttribute(SignatureAttribute.tag)).getSignature();
            } else {
                // Only methods and fields are read here. Any other member kind aborts with
                // NotFoundException.
                throw new NotFoundException("");
            }

            String classNameWithGenericTypes = ByteUtil.getClassNameWithGenericTypes(genericSignature);
            name = genericType(classNameWithGenericTypes, structure);
        } else {
            // A List or Map without a generic signature has no element type to report. These
            // returns bypass the array wrapping below.
            if (name.toLowerCase().equals("list")) {
                return "array(object)";
            }
            if (name.toLowerCase().equals("map")) {
                return "map(object, object)";
            }
            name = createComplexType(ctClass, ASPUtil.makeNameASPConform(name), structure);
        }

        if (ctClass.isArray()) {
            return "array(" + name + ")";
        } else {
            return name;
        }
    }

    /**
     * Works on a class name with its generic arguments, peeling off the outer class and recursing
     * into the arguments. Example: java.util.List<org.example.User> matches "list" and gives
     * array(...) around the description of org.example.User.
     */
    private static String genericType(String classNameWithGenericTypes, Structure structure) throws NotFoundException, CannotCompileException {
        String parentClass = ByteUtil.getParentClass(classNameWithGenericTypes);
        String parentClassName = ASPUtil.makeNameASPConform(ByteUtil.getClassName(parentClass));
        String childGenericTypes = ByteUtil.removeParentClass(classNameWithGenericTypes);
        switch (parentClassName.toLowerCase()) {
            case "list":
            case "set":
            case "hashset":
            case "treeset":
            case "linkedlist":
            case "arraylist":
            case "iterable":
                return "array(" + genericType(childGenericTypes, structure) + ")";
            case "map":
            case "hashmap":
                // Takes the first child type as the key and the second as the value, so a map name
                // is expected to arrive with two arguments.
                return "map(" + genericType(ByteUtil.getChildTypes(childGenericTypes)[0], structure) + ", " + genericType(ByteUtil.getChildTypes(childGenericTypes)[1], structure) + ")";
            // ResponseEntity is unwrapped to its body type. With no argument the endpoint reports
            // void.
            case "responseentity":
                if(childGenericTypes == null || childGenericTypes.isEmpty()) {
                    return "void";
                } else {
                    return genericType(childGenericTypes, structure);
                }
            default:
                if (primitiveTypes.contains(parentClassName.toLowerCase())) {
                    switch (parentClassName) {
                        case "String":
                        case "char":
                        case "CharSequence":
                            parentClassName = "string";
                            break;
                        case "short":
                        case "Short":
                        case "Integer":
                            parentClassName = "int";
                            break;
                        case "byte":
                            parentClassName = "byte";
                            break;
                        default:
                            parentClassName = ASPUtil.makeNameASPConform(parentClassName);
                            break;
                    }
                    return parentClassName;
                } else if (dateTypes.contains(parentClass)) {
                    return "date";
                } else if (dateTimeTypes.contains(parentClass)) {
                    return "datetime";
                } else {
                    // Object is loaded first, so a class missing from the pool still yields a
                    // name, Object's simple name, instead of an exception.
                    CtClass ctClass = ClassPool.getDefault().get(Object.class.getName());
                    try {
                        ctClass = ClassPool.getDefault().get(parentClass);
                    } catch (NotFoundException notFoundException) {
                        return ASPUtil.makeNameASPConform(ctClass.getSimpleName());
                    }
                    // A non-empty class signature means the class declares type parameters. Each
                    // concrete use therefore gets its own complex type, named from the outer name
                    // plus the suffix built from the arguments.
                    String genericSignature = ctClass.getGenericSignature();
                    if (genericSignature != null && !genericSignature.isEmpty()) {
                        String complexName = parentClassName + ByteUtil.getChildSuffix(childGenericTypes);
                        Optional<ComplexType> first = structure.getComplexTypes().stream().filter(complexType1 -> complexType1.getName().equals(complexName)).findFirst();
                        if (first.isPresent()) {
                            return first.get().getName();
                        }

                        // Registered before its fields are walked, so a field that refers back to
                        // the same instantiation finds it through the lookup above instead of
                        // recursing without end.
                        ComplexType complexType = new ComplexType(ASPUtil.makeNameASPConform(complexName));
                        structure.getComplexTypes().add(complexType);
                        // Fields declared with the class's first type parameter take the concrete generic argument
                        for (CtField field : ctClass.getDeclaredFields()) {
                            // Static fields are no part of an instance's JSON.
                            if (Modifier.isStatic(field.getModifiers())) continue;
                            // Any NullPointerException in this block, such as getSignature on a
                            // field with no Signature attribute, is swallowed, and the field then
                            // falls through to plain getType.
                            try {
                                String signature = ((SignatureAttribute) field.getFieldInfo().getAttribute(SignatureAttribute.tag)).getSignature();
                                // Only the first type parameter is used. A class signature
                                // "<T:Ljava/lang/Object;>Ljava/lang/Object;" matches "<T:" and
                                // gives "T".
                                Matcher matcher = Pattern.compile("<(.*?):").matcher(genericSignature);
                                if (matcher.find()) {
                                    String group = matcher.group().replace("<", "").replace(":", "");
                                    // The field's type with the parameter as a whole word replaced
                                    // by the argument: "java.util.List<T>" gives "java.util.List<org.example.User>".
                                    String fieldType = ByteUtil.getClassNameWithGenericTypes(signature);
                                    String parameterName = "\\b" + Pattern.quote(group) + "\\b";
                                    if (Pattern.compile(parameterName).matcher(fieldType).find()) {
                                        Type type = new Type(ASPUtil.makeNameASPConform(field.getName()));
                                        type.setType(genericType(fieldType.replaceAll(parameterName, Matcher.quoteReplacement(childGenericTypes)), structure));
                                        complexType.getTypes().add(type);
                                        // Fields that don't use the parameter are described like any other field below.
                                        continue;
                                    }
                                }
                            } catch (NullPointerException ignored) {}
                            Type type = new Type(ASPUtil.makeNameASPConform(field.getName()));
                            type.setType(getType(field.getType(), field, structure));
                            complexType.getTypes().add(type);
                        }
                        return complexType.getName();
                    }
                    // A class without type parameters is described field by field, like any other
                    // complex type.
                    return createComplexType(ctClass, ASPUtil.makeNameASPConform(ctClass.getSimpleName()), structure);
                }
        }
    }

    /**
     * Looks up the name first, so each class is described once per Structure. The new type is
     * added before its fields are resolved, which ends the recursion for self-referencing classes.
     * A raw ResponseEntity maps to void.
     */
    private static String createComplexType(CtClass ctClass, String typeName, Structure structure) throws NotFoundException, CannotCompileException {
        if(typeName.toLowerCase().equals("responseentity")) {
            return "void";
        }

        Optional<ComplexType> first = structure.getComplexTypes().stream().filter(complexType1 -> complexType1.getName().equals(typeName)).findFirst();
        if (first.isPresent()) {
            return first.get().getName();
        }
        ComplexType complexType = new ComplexType(ASPUtil.makeNameASPConform(typeName));
        structure.getComplexTypes().add(complexType);
        Set<CtField> allFieldsIncludingSuperclassAndInterface = getAllFieldsIncludingSuperclassAndInterface(ctClass);
        for (CtField ctField : allFieldsIncludingSuperclassAndInterface) {
            // Static fields and interface constants are no part of an instance's JSON.
            if (Modifier.isStatic(ctField.getModifiers())) continue;
            Type type = new Type(ASPUtil.makeNameASPConform(ctField.getName()));
            type.setType(getType(ctField.getType(), ctField, structure));
            // Required is false for transient or Jackson-ignored fields and true otherwise. The
            // generic path in genericType sets no required flag.
            type.setRequired(checkJsonStrategy(ctField));
            complexType.getTypes().add(type);
        }
        return complexType.getName();
    }

    /**
     * Reads only runtime-visible annotations. An annotation whose type name cannot be read is
     * skipped and does not fail the field.
     */
    private static boolean checkJsonStrategy(CtField ctField) {
        if(Modifier.isTransient(ctField.getModifiers())) {
            return false;
        }
        AnnotationsAttribute attribute = (AnnotationsAttribute) ctField.getFieldInfo().getAttribute(AnnotationsAttribute.visibleTag);
        if(attribute == null) {
            return true;
        } else {
            for(Annotation annotation :attribute.getAnnotations()) {
                try {
                    if(jsonIgnoreAnnotations.contains(annotation.getTypeName())) {
                        return false;
                    }
                } catch (Exception ignored) {}
            }
            return true;
        }
    }

    /**
     * Collects the class's declared fields, then recursively those of its superclass chain and of
     * every interface. The chain ends when getSuperclass returns null. The HashSet merges fields
     * reached through several interfaces, but it leaves the output order unspecified instead of in
     * declaration order.
     */
    private static Set<CtField> getAllFieldsIncludingSuperclassAndInterface(CtClass ctClass) throws NotFoundException {
        if (ctClass != null) {
            Set<CtField> all = new HashSet<>();
            all.addAll(Arrays.asList(ctClass.getDeclaredFields()));
            all.addAll(getAllFieldsIncludingSuperclassAndInterface(ctClass.getSuperclass()));
            for (CtClass ctInterface : ctClass.getInterfaces()) {
                all.addAll(getAllFieldsIncludingSuperclassAndInterface(ctInterface));
            }
            return all;
        } else {
            return Collections.emptySet();
        }
    }

}
