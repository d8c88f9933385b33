package de.jalvovia.vs.apirepo.plugins.clientGenerator.java;

import com.google.gson.Gson;

import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.model.structure.ComplexType;
import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.GeneratorException;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.LanguageGenerator;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.java.util.ClassUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaGenerator extends LanguageGenerator {

    final private static List<String> primitiveTypes = Arrays.asList("void", "boolean",
            "byte", "short", "int", "float", "double", "long", "char");

    private Set<String> imports;
    private Structure structure;

    final private static String SOAP_RESULT_METHOD = "\tprivate JsonElement getResult(JsonElement jsonElement) {\n" +
            "\t\tfor (String key : jsonElement.getAsJsonObject().keySet()) {\n" +
            "\t\t\tif (key.equals(\"return\")) {\n" +
            "\t\t\t\tjsonElement = jsonElement.getAsJsonObject().get(\"return\");\n" +
            "\t\t\t\tbreak;\n" +
            "\t\t\t}\n" +
            "\t\t\tJsonElement next = jsonElement.getAsJsonObject().get(key);\n" +
            "\t\t\tif (next != null && !next.isJsonPrimitive()) {\n" +
            "\t\t\t\treturn getResult(next);\n" +
            "\t\t\t}\n" +
            "\t\t}\n" +
            "\t\treturn jsonElement;\n" +
            "\t}\n";

    public JavaGenerator(File outputDir, Version version, String groupId, String name, String versionNumber) {
        super(outputDir, version, groupId, name, versionNumber);
    }

    /**
     * Generates the Java client library
     * @throws Exception if an error occurred reading the json, writing the java model or service classes.
     */
    @Override
    public void generate() throws Exception {
        // Parses the model and checks every name it will later splice into generated source before
        // any class file is written, so a bad name fails the run without leaving partial output.
        structure = new Gson().fromJson(version.getJson(), Structure.class);

        for (ComplexType complexType : structure.getComplexTypes()) {
            // Type strings are not checked here; getType validates them as dotted identifiers when
            // they are emitted.
            javaIdentifier(complexType.getName(), false);
            for (Type type : complexType.getTypes()) {
                javaIdentifier(type.getName(), false);
            }
        }
        for (Service service : structure.getServices()) {
            javaIdentifier(service.getName(), false);
            for (Method method : service.getMethods()) {
                javaIdentifier(method.getName(), false);
                // The request method is checked too, because for non-SOAP methods it becomes the
                // Unirest call name, e.g. "get" yields Unirest.get(...).
                javaIdentifier(method.getRequestMethod(), false);
                if (method.getParameters() != null) {
                    for (Type parameter : method.getParameters()) {
                        javaIdentifier(parameter.getName(), false);
                    }
                }
            }
        }

        for (ComplexType complexType : structure.getComplexTypes()){
            // getType adds to this field, so it must be reset before any getType call for this
            // class, or imports would carry over from the previous class.
            imports = new HashSet<>();

            Set<String> constructors = new HashSet<>();
            Set<String> fields = new HashSet<>();
            Set<String> getters = new HashSet<>();
            Set<String> setters = new HashSet<>();
            String superClass = "";
            Set<String> interfaces = new HashSet<>();
            Set<String> methods = new HashSet<>();

            //create package string
            String packageString = groupId + "." + name + ".model";

            String className = ClassUtil.capitalizeString(complexType.getName());

            //empty constructor
            StringBuilder constructorSignature = new StringBuilder("\tpublic " + className + "(");
            // Added before the loop grows the signature, so this is the no-argument constructor
            // "\tpublic X() {}".
            constructors.add(constructorSignature + ") {}\n");

            //all args constructor
            StringBuilder aaConstructorBody = new StringBuilder(") {\n");

            //generate java code for each complex type object
            for (Type type : complexType.getTypes()) {

                // Parameters follow field order, matching the assignments in the body built
                // alongside.
                constructorSignature.append(getType(type.getType())).append(" ").append(type.getName()).append(", ");

                aaConstructorBody.append("\t\tthis.").append(type.getName()).append(" = ").append(type.getName()).append(";\n");

                // Fields that are not required are marked transient, which Gson skips when
                // serializing and deserializing.
                fields.add("\tprivate " + (type.isRequired() ? "" : "transient ") + getType(type.getType()) + " " + type.getName() + ";");
                getters.add("\tpublic " + getType(type.getType()) + " get" + ClassUtil.capitalizeString(type.getName()) + "() { return this." + type.getName() + "; }");
                setters.add("\tpublic void set" + ClassUtil.capitalizeString(type.getName()) + "(" + getType(type.getType()) + " " + type.getName() + ") { this." + type.getName() + " = " + type.getName() + "; }");
            }
            // A type without fields has only the no-argument constructor.
            if (!complexType.getTypes().isEmpty()) {
                constructorSignature.delete(constructorSignature.length() - 2, constructorSignature.length());
                constructors.add(constructorSignature.append(aaConstructorBody).append("\t}\n").toString());
            }

            makeClass(packageString, imports, className, superClass, interfaces, fields, constructors, getters, setters, methods);
        }

        for (Service service : structure.getServices()) {
            imports = new HashSet<>();

            // Service classes get no constructors; makeClass only reads this set, so an immutable
            // empty set is enough.
            Set<String> constructors = Collections.emptySet();
            Set<String> fields = new HashSet<>();
            Set<String> getters = new HashSet<>();
            Set<String> setters = new HashSet<>();
            String superClass = "";
            Set<String> interfaces = new HashSet<>();
            Set<String> methods = new HashSet<>();

            //create package string
            String packageString = groupId + "." + name;

            imports.add("java.util.*");
            imports.add(groupId + "." + name + ".model.*");

            // The description is escaped because it is emitted inside a Java string literal.
            fields.add("\tprivate String description = \"" + escapeJava(service.getDescription()) + "\";");

            //generate java code for each service method
            for (Method method : service.getMethods()) {
                imports.add("com.google.gson.*");
                imports.add("com.google.gson.reflect.*");
                // "soap" selects the SOAP path; any other value is used as the Unirest method
                // name.
                if (method.getRequestMethod().equals("soap")) {
                    imports.add("org.json.*");
                    imports.add("org.w3c.dom.ls.*");
                    imports.add("javax.xml.namespace.*");
                    imports.add("javax.xml.soap.*");
                    imports.add("javax.xml.ws.*");
                    imports.add("javax.xml.ws.soap.*");

                    methods.add(createSOAPEndPointMethod(method, service));
                    // Added once per SOAP method, but methods is a Set, so the identical helper
                    // text is emitted only once per class.
                    methods.add(SOAP_RESULT_METHOD);
                } else {
                    imports.add("com.mashape.unirest.http.*");

                    methods.add(createRestEndpointMethod(method));
                }
            }
            makeClass(packageString, imports, service.getName(), superClass, interfaces, fields, constructors, getters, setters, methods);
        }
    }

    /**
     * Creates a java method for SOAP requests.
     * @param method the models method object
     * @param service the service
     * @return the java method code
     */
    private String createSOAPEndPointMethod(Method method, Service service) {
        StringBuilder methodParamBuilder = new StringBuilder();
        StringBuilder soapParamBuilder = new StringBuilder();

        // A null parameter list is treated as empty, giving a method with no arguments.
        List<Type> types = method.getParameters() != null ? method.getParameters() : Collections.emptyList();
        for (int i = 0; i < types.size(); i++) {
            Type parameter = types.get(i);
            methodParamBuilder.append(getType(parameter.getType())).append(" ").append(parameter.getName()).append(", ");
            // SOAP arguments are named by position (arg0, arg1, ...), and each element variable is
            // the parameter name plus "Param", which createSOAPParameters relies on.
            soapParamBuilder.append("\t\tSOAPElement ").append(parameter.getName()).append("Param = operation.addChildElement(\"").append("arg").append(i).append("\");\n");
            soapParamBuilder.append(createSOAPParameters(parameter.getName(), parameter, false));
            soapParamBuilder.append("\n");
        }
        // Drops the trailing ", " only when at least one parameter was written.
        if (methodParamBuilder.length() > 2) methodParamBuilder.delete(methodParamBuilder.length()-2, methodParamBuilder.length());

        String returnType = getType(method.getReturnType());

        String signature = "\tpublic " + returnType + " " + method.getName() + "(" + methodParamBuilder.toString() + ") throws Exception";

        String nameSpace = "\"http://" + ClassUtil.invertGroupId(groupId) + "/\"";
        String body;
        // A void method still invokes the call, but skips converting and parsing the response.
        if (returnType.equals("void"))
            body = addGsonBuilder() +
                "\n" +
                "\t\tString endpointUrl = \"" + escapeJava(method.getPath()) + "\";\n" +
                "\t\tQName serviceName = new QName(" + nameSpace + ", \"" + service.getName() + "\");\n" +
                "\t\tQName portName = new QName(" + nameSpace + ", \"" + service.getName() + "Port\");\n" +
                "\n" +
                "\t\tService service = Service.create(serviceName);\n" +
                "\t\tservice.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, endpointUrl);\n" +
                "\t\tDispatch<SOAPMessage> dispatch = service.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);\n" +
                "\n" +
                "\t\tSOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();\n" +
                "\t\tSOAPBody body = request.getSOAPPart().getEnvelope().getBody();\n" +
                "\n" +
                "\t\tSOAPElement operation = body.addChildElement(\"" + method.getName() + "\", \"ns1\", " + nameSpace + ");\n" +
                "\n" +
                soapParamBuilder.toString() + new StringBuilder("\t\trequest.saveChanges();\n")
                    .append("\n")
                    .append("\t\tSOAPMessage response = dispatch.invoke(request);\n").toString();
        else
            body = addGsonBuilder() +
                "\n" +
                "\t\tString endpointUrl = \"" + escapeJava(method.getPath()) + "\";\n" +
                "\t\tQName serviceName = new QName(" + nameSpace + ", \"" + service.getName() + "\");\n" +
                "\t\tQName portName = new QName(" + nameSpace + ", \"" + service.getName() + "Port\");\n" +
                "\n" +
                "\t\tService service = Service.create(serviceName);\n" +
                "\t\tservice.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, endpointUrl);\n" +
                "\t\tDispatch<SOAPMessage> dispatch = service.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);\n" +
                "\n" +
                "\t\tSOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();\n" +
                "\t\tSOAPBody body = request.getSOAPPart().getEnvelope().getBody();\n" +
                "\n" +
                "\t\tSOAPElement operation = body.addChildElement(\"" + method.getName() + "\", \"ns1\", " + nameSpace + ");\n" +
                "\n" +
                soapParamBuilder.toString() + new StringBuilder("\t\trequest.saveChanges();\n")
                    .append("\n")
                    .append("\t\tSOAPMessage response = dispatch.invoke(request);\n")
                    .append("\t\tSOAPBody soapBody = response.getSOAPBody();\n")
                    .append("\n")
                    .append("\t\tDOMImplementationLS domImplementationLS = (DOMImplementationLS) soapBody.getOwnerDocument().getImplementation().getFeature(\"LS\", \"3.0\");\n")
                    .append("\t\tLSSerializer serializer = domImplementationLS.createLSSerializer();\n")
                    .append("\t\tJsonElement jsonElement = new JsonParser().parse(XML.toJSONObject(serializer.writeToString(soapBody)).toString());\n")
                    .append("\t\treturn gson.fromJson(getResult(jsonElement), ").append(getGsonReturnType(method.getReturnType())).append(");").toString();

        return new StringBuilder(signature).append(" {\n").append(body).append("\n\t}\n").toString();
    }

    /**
     * Recursive method to create the parameters of a SOAP call.
     * @param parent the parent models type.
     * @param parameter the current parameter.
     * @param wasComplex indicator if the current parameter was complex (useful for passing the parent correctly).
     * @return the java code for the soap parameters.
     */
    private String createSOAPParameters(String parent, Type parameter, boolean wasComplex) {
        StringBuilder soapParamBuilder = new StringBuilder();

        // Looks up the parameter's type by exact name among the model's complex types; the first
        // match wins.
        Optional<ComplexType> first = structure.getComplexTypes().stream().filter(cp -> cp.getName().equals(parameter.getType())).findFirst();
        if (first.isPresent()) {
            ComplexType complexType = first.get();

            // A complex parameter becomes one child element per field, added under the parent's
            // "Param" element, and recursion continues until a type that is not complex is
            // reached.
            for (Type type : complexType.getTypes()) {
                soapParamBuilder.append("\t\tSOAPElement ")
                        .append(type.getName())
                        .append("Param = ")
                        .append(parent)
                        .append("Param")
                        .append(".addChildElement(\"")
                        .append(type.getName())
                        .append("\");\n");
                soapParamBuilder.append(createSOAPParameters(parent, type, true));
            }
        } else {
            // Leaf fields of a complex type are read through the getter on parent; a top-level
            // simple parameter is written directly, and here parent is the parameter name itself.
            if (wasComplex) {
                soapParamBuilder.append("\t\t")
                        .append(parameter.getName())
                        .append("Param.addTextNode(String.valueOf(");
                soapParamBuilder.append(parent)
                        .append(".get")
                        .append(ClassUtil.capitalizeString(parameter.getName()))
                        .append("()");
            } else {
                soapParamBuilder.append("\t\t")
                        .append(parent)
                        .append("Param.addTextNode(String.valueOf(");
                soapParamBuilder.append(parameter.getName());
            }
            soapParamBuilder.append("));\n");
        }
        return soapParamBuilder.toString();
    }

    /**
     * Creates the java code for REST requests.
     * @param method the models method object.
     * @return the java code for the REST request.
     * @throws Exception if the request body could not be created.
     */
    private String createRestEndpointMethod(Method method) throws Exception {
        StringBuilder types = new StringBuilder();
        // An empty set stands in for a null parameter list, so the loop runs zero times.
        for (Type parameter : method.getParameters() != null ? method.getParameters() : new HashSet<Type>()) {
            types.append(getType(parameter.getType())).append(" ").append(parameter.getName()).append(", ");
        }
        if (types.length() > 2) types.delete(types.length()-2, types.length());

        // The signature is built from the full parameter list before getPath and addQueries remove
        // entries from it.
        String returnType = getType(method.getReturnType());

        String signature = "\tpublic " + returnType + " " + method.getName() + "(" + types.toString() + ") throws Exception";

        String body;
        if (returnType.equals("void"))
            body = addGsonBuilder() +
                "\t\tHttpResponse<JsonNode> jsonResponse = Unirest." + method.getRequestMethod() + "(" + getPath(method) + ")" +
                    addQueries(method) + addHeader() + getRequestBody(method) + ".asJson();\n" +
                "\t\tif ((jsonResponse.getStatus() / 100) != 2) {\n" +
                "\t\t\tthrow new Exception(\"Got status: \" + jsonResponse.getStatus() + \" from server!\");\n" +
                "\t\t}";
        else
            body = addGsonBuilder() +
                "\t\tHttpResponse<String> jsonResponse = Unirest." + method.getRequestMethod() + "(" + getPath(method) + ")" +
                addQueries(method) + addHeader() + getRequestBody(method) + ".asString();\n" +
                "\t\tif ((jsonResponse.getStatus() / 100) != 2) {\n" +
                "\t\t\tthrow new Exception(\"Got status: \" + jsonResponse.getStatus() + \" from server!\");\n" +
                "\t\t}\n" +
                "\t\tString jsonString = jsonResponse.getBody().toString();\n" +
                "\t\treturn gson.fromJson(jsonString, " + getGsonReturnType(method.getReturnType()) + ");\n";

        return new StringBuilder(signature).append(" {\n").append(body).append("\n}\n").toString();
    }

    /**
     * Generates the appropriate Gson return type (handles primitive types, normal objects, lists and maps)
     * @param type the models type
     * @return the java representation of the type for use in Gson.
     */
    private String getGsonReturnType(String type) {
        if (type.startsWith("map(")) {
            // Strips the "map(" prefix and the final ")" before splitting the key and value types.
            String mapKeysValuesString = type.replaceAll("^map\\(", "").replaceAll("\\)$", "");

            String[] childTypes = ClassUtil.getChildTypes(mapKeysValuesString);
            return "TypeToken.getParameterized(Map.class, " + getGsonReturnType(childTypes[0]) + ", " + getGsonReturnType(childTypes[1]) + ").getType()";
        } else if (type.startsWith("array(")) {
            imports.add("java.util.List");
            String listType = type.replaceAll("^array\\(", "").replaceAll("\\)$", "");
            // e.g. "array(int)" becomes "TypeToken.getParameterized(List.class,
            // Integer.class).getType()", which keeps the element type that List.class alone would
            // lose.
            return "TypeToken.getParameterized(List.class, " + getGsonReturnType(listType) + ").getType()";
        }
        // Boxed, because a type argument of TypeToken.getParameterized can't be primitive.
        return boxed(getType(type)) + ".class";
    }

    /**
     * Generates the appropriate java type representation. (handles lists, maps and primitive java types)
     * @param type the models type.
     * @return the java representation of the type.
     */
    private String getType(String type) {
        // Nested types are handled recursively, e.g. "array(int)" becomes "List<Integer>" and adds
        // the java.util.List import.
        if (type.startsWith("map(")) {
            imports.add("java.util.Map");
            String mapKeysValuesString = type.replaceAll("^map\\(", "").replaceAll("\\)$", "");
            String[] childTypes = ClassUtil.getChildTypes(mapKeysValuesString);
            return "Map<" + boxed(getType(childTypes[0])) + ", " + boxed(getType(childTypes[1])) + ">";
        } else if (type.startsWith("array(")) {
            imports.add("java.util.List");
            String listType = type.replaceAll("^array\\(", "").replaceAll("\\)$", "");
            return "List<" + boxed(getType(listType)) + ">";
        } else if(primitiveTypes.contains(type)) {
            return type;
        } else if (type.equals("date")) {
            // Qualified, so that a class using datetime's java.util.Date as well still compiles.
            return "java.sql.Date";
        } else if (type.equals("datetime")) {
            imports.add("java.util.Date");
            return "Date";
        }
        // Any other type is treated as a model class name and may be package qualified.
        return javaIdentifier(ClassUtil.capitalizeString(type), true);
    }

    /**
     * A type argument can't be primitive: "int" gives "Integer", other types stay as they are.
     */
    private static String boxed(String type) {
        if (!primitiveTypes.contains(type)) return type;
        return type.equals("int") ? "Integer" : type.equals("char") ? "Character" : ClassUtil.capitalizeString(type);
    }

    /**
     * Creates the java action and model classes.
     * @param packageString the package name.
     * @param imports all the imports this class needs.
     * @param name the class name.
     * @param superClass the name of a parent class if exists.
     * @param interfaces the possible interfaces the class implements.
     * @param fields all the fields.
     * @param constructors the constructors for the class.
     * @param getters all the getter field methods.
     * @param setters all the setter field methods.
     * @param methods all additional methods.
     * @throws Exception if the client library generation fails and a class could not be writen
     */
    private void makeClass(String packageString, Set<String> imports, String name, String superClass,
                           Set<String> interfaces, Set<String> fields, Set<String> constructors,
                           Set<String> getters, Set<String> setters,Set<String> methods) throws Exception {
        StringBuilder builder = new StringBuilder("package ").append(packageString).append(";\n\n");

        // append import statements
        for (String importString : imports) {
            builder.append("import ").append(importString).append(";\n");
        }
        // HashSet iteration order is unspecified, so the order of imports and members in the
        // output can vary between runs.
        builder.append("\n").append("public class ").append(ClassUtil.capitalizeString(name));

        // if extends a superclass append the superclass at the end
        if (!superClass.isEmpty()) {
            builder.append(" extends ").append(superClass).append(" ");
        }

        // append all interfacenames at the end or creates an empty String
        StringBuilder interfaceBuilder = new StringBuilder();
        if (!interfaces.isEmpty()) {
            interfaceBuilder.append(" implements ");
            for (String interfaceName : interfaces) {
                interfaceBuilder.append(interfaceName).append(", ");
            }
            interfaceBuilder.delete(interfaceBuilder.length()-2, interfaceBuilder.length());
        }
        builder.append(interfaceBuilder).append(" {\n");

        // append all class fields
        for (String field : fields) {
            builder.append(field).append("\n");
        }

        // append all constructors
        for (String constructor : constructors) {
            builder.append("\n").append(constructor).append("\n");
        }

        // append all getter operations
        for (String getter : getters) {
            builder.append(getter).append("\n");
        }
        builder.append("\n");

        // append all setter operations
        for (String setter : setters) {
            builder.append(setter).append("\n");
        }
        builder.append("\n");

        for (String method : methods) {
            builder.append(method).append("\n");
        }

        // append final code-block
        builder.append("}");

        //Create File
        File classFile = getClassFile(getOutputDir(), packageString, name);
        try (FileWriter writer = new FileWriter(classFile)) {
            writer.write(builder.toString());
        }
    }

    /**
     * Creates the class file with the classname in the given folder -> outputFolder/package/ClassName.java
     * @param dir The project output directory.
     * @param packageName The package name inside the folder structure.
     * @param name The classname itself.
     * @return The correct classfile.
     */
    private File getClassFile(File dir, String packageName, String name) throws GeneratorException {
        // Package dots become directory levels, e.g. "a.b.model" becomes dir/a/b/model.
        File packageDir = new File(dir, packageName.replace('.' , File.separatorChar));
        if (!packageDir.exists()) {
            // Fails when the directory is missing and cannot be created.
            if (!packageDir.mkdirs())
                throw new GeneratorException("Can't create classfile.");
        }
        return new File(packageDir, ClassUtil.capitalizeString(name) + ".java");
    }

    /**
     * Adds a java code gson builder with enabled date serialization and deserialization.
     * @return the java code of the gson builder.
     */
    private String addGsonBuilder() {
        return "\t\tGsonBuilder gsonBuilder = new GsonBuilder();\n" +
                "\t\tgsonBuilder.setDateFormat(\"yyyy-MM-dd'T'HH:mm:ss.SSSZ\");\n" +
                "\t\tGson gson = gsonBuilder.create();\n";
    }

    /**
     * Returns the java header definition for a http call.
     * @return the java code for the http header.
     */
    private static String addHeader() {
        return ".header(\"Content-Type\", \"application/json\").header(\"Accept\", \"application/json\")";
    }

    /**
     * Escapes a value for use inside a java string literal.
     * @param value the value.
     * @return the escaped content of the string literal.
     */
    private static String escapeJava(String value) {
        StringBuilder sb = new StringBuilder();
        // The cast selects String.valueOf(Object), which turns null into "null"; the char[]
        // overload would throw on null.
        for (char c : String.valueOf((Object) value).toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Checks that a name is a valid java identifier (or a dot separated name if qualified).
     * @param name the name.
     * @param qualified whether dot separated names are allowed.
     * @return the name.
     */
    private static String javaIdentifier(String name, boolean qualified) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Invalid java name: " + name);
        }
        // The limit of -1 keeps empty trailing parts, so "a." and "a..b" are rejected along with
        // ".a".
        for (String part : qualified ? name.split("\\.", -1) : new String[]{name}) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                throw new IllegalArgumentException("Invalid java name: " + name);
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    throw new IllegalArgumentException("Invalid java name: " + name);
                }
            }
        }
        // Returns the name unchanged so callers can validate inline.
        return name;
    }

    /**
     * Creates the java request body (JSON) for a http call.
     * @param method the models method object.
     * @return the java code for the request body.
     * @throws Exception if more than one parameter is left for the request body.
     */
    private String getRequestBody(Method method) throws Exception {
        List<Type> parameters = method.getParameters();
        if (parameters == null || parameters.size() == 0) {
            return "";
        }
        // Only one parameter may remain after path and query parameters are removed; it becomes
        // the whole body.
        if (parameters.size() > 1) {
            throw new GeneratorException("Error in parameter creation. (Maybe Queryparameter in POST method)");
        }
        Type type = parameters.get(0);
        // Primitive values are sent as their string form; everything else is sent as Gson JSON.
        if (primitiveTypes.contains(type.getType())) {
            return ".body(String.valueOf(" + type.getName() + "))";
        }
        return ".body(gson.toJson(" + type.getName() + "))";
    }

    /**
     * Generates the java code for the http url.
     * @param method the models method object.
     * @return the java code for the method path.
     */
    private String getPath(Method method) {
        String path = method.getPath();
        List<Type> parameters = method.getParameters();
        // Matching runs on the raw path while replacement runs on the escaped copy; braces,
        // letters and digits are unchanged by escaping, so "{id}" looks the same in both.
        String result = escapeJava(path);
        // pattern to search for a "{word}" structure
        Pattern p = Pattern.compile("\\{([a-zA-Z0-9]+)\\}{1}");
        Matcher m = p.matcher(path);
        while (m.find()) {
            String pathVar = m.group(1);

            // this is necessary since you cant remove elements from a list while iterate through it.
            Iterator<Type> iterator = parameters.iterator();
            while (iterator.hasNext()) {
                Type type = iterator.next();
                if (type.getName().equals(pathVar)) {
                    // Closes the literal around the variable, e.g. "/users/{id}" becomes
                    // "\"/users/\" + id + \"\"".
                    result = result.replace("{" + pathVar + "}", "\" + " + pathVar + " + \"");
                    // Removed so that addQueries and getRequestBody do not use a path parameter
                    // again. This changes the model's own parameter list.
                    iterator.remove();
                }
            }
        }
        return "\"" + result + "\"";
    }

    /**
     * Adds all query parameter for a http request to the method.
     * @param method the models method object.
     * @return the java code for the method and its query parameters.
     */
    private String addQueries(Method method) {
        StringBuilder result = new StringBuilder();
        List<Type> parameters = method.getParameters();
        // Only GET and DELETE send parameters as a query string; every remaining parameter is used
        // and removed, so these methods never get a body.
        if (
            (method.getRequestMethod().equals("get") || method.getRequestMethod().equals("delete")
        ) && parameters != null && parameters.size() > 0) {

            Iterator<Type> iterator = parameters.iterator();
            while (iterator.hasNext()) {
                result.append(".queryString(");
                Type type = iterator.next();
                // getType returns primitive names unchanged, so this is a check on the model type.
                // Primitives and strings are sent as they are, other values as JSON text.
                if (primitiveTypes.contains(getType(type.getType())) || type.getType().equals("string")) {
                    result.append("\"").append(type.getName()).append("\", ").append(type.getName()).append(")");
                    iterator.remove();
                } else {
                    result.append("\"").append(type.getName()).append("\", gson.toJson(").append(type.getName()).append("))");
                    iterator.remove();
                }
            }
        }
        return result.toString();
    }
}
