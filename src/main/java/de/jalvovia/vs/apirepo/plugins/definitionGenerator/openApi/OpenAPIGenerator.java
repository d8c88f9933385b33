/*
 * Turns a parsed API Structure and a map of version metadata into one OpenAPI 3 JSON string, built
 * from swagger-core model objects. openApi stores its three inputs in fields that every private
 * builder reads, so the builders only work after openApi has set them, and one instance serves one
 * generation at a time. Info and server come from the version metadata, paths from the services'
 * methods, and components from the complex types. getSchema is the shared type mapper used by
 * parameters, request bodies, responses and component properties, and it recurses into array and
 * map element types.
 */
package de.jalvovia.vs.apirepo.plugins.definitionGenerator.openApi;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.structure.ComplexType;
import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenAPIGenerator {

    private Structure structure;
    private APIService apiService;
    private Map<String, Object> versionInformation;
    /**
     * Type names mapped to a double-format number; the int and long spellings are handled by the
     * prefix checks in getSchema instead.
     */
    private List<String> numberTypes = Arrays.asList("number", "float", "double");
    /**
     * Set by getPaths when any method has the "soap" request method, and read by openApi once the
     * build is done.
     */
    private boolean soap = false;

    /**
     * The whole document is built before the soap check. The soap flag is cleared on each call and
     * only set while getPaths runs, so that check must stay after setPaths.
     */
    public String openApi(Structure structure, APIService apiService, Map<String, Object> versionInformation) throws JsonProcessingException {
        this.soap = false;
        this.structure = structure;
        this.apiService = apiService;
        this.versionInformation = versionInformation;
        OpenAPI openAPI = new OpenAPI();
        openAPI.setInfo(getInfo());
        openAPI.addServersItem(getServer());
        openAPI.setPaths(getPaths());
        openAPI.setComponents(getComponents());

        if (soap) {
            return "{ \"soap\": true }";
        }
        // swagger's own mapper leaves unset and internal model fields out of the JSON, so that
        // OpenAPI parsers accept the document.
        return Json.mapper().writeValueAsString(openAPI);
    }

    /**
     * Each complex type becomes an object schema under its own name, with one property per member
     * typed through getSchema, so a member can be a $ref to another component; a null complex-type
     * list gives empty Components.
     */
    private Components getComponents() {
        Components components = new Components();
        if (this.structure.getComplexTypes() != null) {
            for (ComplexType complexType : this.structure.getComplexTypes()) {
                Schema schema = new Schema();
                schema.setType("object");
                for (Type type : complexType.getTypes()) {
                    schema.addProperties(type.getName(), getSchema(type.getType()));
                }
                components.addSchemas(complexType.getName(), schema);
            }
        }
        return components;
    }

    private Paths getPaths() {
        Paths paths = new Paths();
        // Methods whose paths match once the base URL is removed share one PathItem, e.g. with
        // baseUrl "/api", a get and a post on "/api/users" both land under "/users". Output order
        // follows HashMap iteration, not service order.
        Map<String, List<Method>> structurePaths = new HashMap<>();
        for (Service service : this.structure.getServices()) {
            for (Method method : service.getMethods()) {
                // String.replace removes every occurrence of the base URL, not just a leading one;
                // a null baseUrl makes replace throw NullPointerException.
                String path = method.getPath().replace((CharSequence) this.versionInformation.get("baseUrl"), "");
                structurePaths.computeIfAbsent(path, k -> new ArrayList<>()).add(method);
            }
        }
        for (Map.Entry<String, List<Method>> entry : structurePaths.entrySet()) {
            String path = entry.getKey();
            PathItem pathItem = new PathItem();
            paths.addPathItem(path, pathItem);
            for (Method method : entry.getValue()) {
                Operation operation = new Operation();
                // An unknown request method aborts the whole generation. For "soap" the operation
                // is still filled in below but never attached to the path item.
                switch (method.getRequestMethod()) {
                    case "get": pathItem.get(operation);
                        break;
                    case "post": pathItem.post(operation);
                        break;
                    case "put": pathItem.put(operation);
                        break;
                    case "delete": pathItem.delete(operation);
                        break;
                    case "patch": pathItem.patch(operation);
                        break;
                    case "soap": this.soap = true;
                        break;
                    default: throw new RuntimeException("Error in OpenApi generation!");
                }
                operation.description(method.getContext());
                // nextDouble is in [0,1), so the suffix is 0 to 99, e.g. "getUser" may become
                // "getUser42", and it changes from run to run.
                operation.setOperationId(method.getName() + (int) (new Random().nextDouble() * 100));
                operation.setResponses(getResponses(method));
                if (method.getParameters() != null) {
                    for (Type structureParameter : method.getParameters()) {
                        String in = getIn(method, structureParameter);
                        // getIn only returns "query", "path" or "body", so every parameter takes
                        // one branch; setRequestBody replaces any earlier body, so with several
                        // body parameters the last one is kept.
                        switch (in) {
                            case "query":
                            case "path":
                                operation.addParametersItem(getParameter(structureParameter, in)); break;
                            case "body":
                                operation.setRequestBody(getRequestBody(structureParameter)); break;
                        }
                    }
                }


            }
        }
        return paths;
    }

    /**
     * Always one "200" response whose description is the return type name; a JSON body schema is
     * added only when that name is not "void".
     */
    private ApiResponses getResponses(Method method) {
        ApiResponses apiResponses = new ApiResponses();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setDescription(method.getReturnType());
        if (!method.getReturnType().equals("void")) {
            apiResponse.setContent(getContent(method.getReturnType()));
        }
        apiResponses.addApiResponse("200", apiResponse);
        return apiResponses;
    }

    /**
     * The schema is published under the single media type application/json.
     */
    private Content getContent(String typeName) {
        Content content = new Content();
        MediaType mediaType = new MediaType();
        mediaType.setSchema(getSchema(typeName));
        content.addMediaType("application/json", mediaType);
        return content;
    }

    private RequestBody getRequestBody(Type structureParameter) {
        RequestBody requestBody = new RequestBody();
        requestBody.setDescription(structureParameter.getContext());
        requestBody.setContent(getContent(structureParameter.getType()));
        return requestBody;
    }

    private Parameter getParameter(Type structureParameter, String in) {
        Parameter parameter = new Parameter();
        parameter.setDescription(structureParameter.getContext());
        parameter.setName(structureParameter.getName());
        parameter.setIn(in);
        parameter.setSchema(getSchema(structureParameter.getType()));
        return parameter;
    }

    /**
     * Checks run in a fixed order, so a name is caught by the first prefix it matches: "int",
     * "integer" and "int32" all give int32, and a complex type named like "array..." is
     * referenced, not parsed. For example "array(map(string, int))" gives an ArraySchema whose
     * items are a MapSchema whose values are integer/int32. Names matching no rule are copied as
     * the type, e.g. "string" or "boolean".
     */
    private Schema getSchema(String typeName) {
        Schema schema = new Schema();

        if (numberTypes.contains(typeName)) {
            schema.setType("number");
            schema.format("double");
        } else if (typeName.startsWith("int") || (typeName.startsWith("long"))) {
            schema.setType("integer");
            if (typeName.startsWith("long")) {
                schema.setFormat("int64");
            } else {
                schema.setFormat("int32");
            }
        } else if (typeName.equals("datetime")) {
            schema.setType("string");
            schema.format("date-time");
        } else if (typeName.equals("date")) {
            schema.setType("string");
            schema.format("date");
        } else if (typeName.startsWith("byte")) {
            schema.setType("string");
            schema.setFormat("byte");
        } else if (this.structure.getComplexTypes() != null && this.structure.getComplexTypes().stream().anyMatch(item -> item.getName().equals(typeName))) {
            schema.set$ref("#/components/schemas/" + typeName);
        } else if (typeName.startsWith("array")) {
            // Each regex strips one outer wrapper only, so "array(array(int))" yields items
            // "array(int)", which the recursive call unwraps again.
            String itemsType = typeName.replaceAll("^array\\(", "").replaceAll("\\)$", "");
            ArraySchema arraySchema = new ArraySchema();
            arraySchema.setItems(getSchema(itemsType));
            schema = arraySchema;
        } else if (typeName.startsWith("map")) {
            String mapTypes = typeName.replaceAll("^map\\(", "").replaceAll("\\)$", "");
            MapSchema mapSchema = new MapSchema();
            mapSchema.additionalProperties(getSchema(getMapValueType(mapTypes)));
            schema = mapSchema;
        } else {
            schema.setType(typeName);
        }

        return schema;
    }

    // splits the map's type arguments at top-level commas and returns the value type
    private String getMapValueType(String mapTypes) {
        // openP counts open parentheses, so commas inside nested types stay in the current piece,
        // e.g. "string, map(string, int)" splits into "string" and "map(string, int)". With no
        // top-level comma the list has one element and get(1) throws IndexOutOfBoundsException;
        // pieces after the second are ignored.
        List<String> children = new ArrayList<>();
        String current = "";
        int openP = 0;
        for (char c : mapTypes.toCharArray()) {
            if (c == ',' && openP == 0) {
                children.add(current.trim());
                current = "";
            } else {
                if (c == '(') openP++;
                if (c == ')') openP--;
                current = current+c;
            }
        }
        children.add(current.trim());

        return children.get(1);
    }

    /**
     * A parameter is "path" when its name equals an alphanumeric {name} placeholder in the
     * method's full path; otherwise it is "body", which becomes "query" for get. E.g. on get
     * "/users/{id}", parameters id and filter become path and query; on post, filter becomes the
     * body.
     */
    private String getIn(Method method, Type structureParameter) {
        String in = "body";
        Matcher matcher = Pattern.compile( "\\{([a-zA-Z0-9]+)\\}{1}" ).matcher( method.getPath() );
        while (matcher.find()) {
            String pathVariable = matcher.group(1);
            if (pathVariable.equals(structureParameter.getName())) in = "path";
        }
        if (in.equals("body") && method.getRequestMethod().equals("get")) in = "query";
        return in;
    }

    private Server getServer() {
        Server server = new Server();
        // The server URL is the raw base URL that getPaths removed from each path, so the two join
        // back into the full address.
        server.setUrl((String) this.versionInformation.get("baseUrl"));
        return server;
    }

    /**
     * Each metadata value is cast to String, so a value of any other type throws
     * ClassCastException.
     */
    private Info getInfo() {
        Info info = new Info();
        info.setTitle(this.apiService.getName());
        info.setVersion((String) this.versionInformation.get("versionNumber"));
        info.setDescription((String) this.versionInformation.get("description"));
        info.setTermsOfService((String) this.versionInformation.get("termsOfService"));
        info.setLicense(getLicense(this.versionInformation));
        info.setContact(getContact(this.versionInformation));
        return info;
    }

    private Contact getContact(Map<String, Object> versionInformation) {
        // The "contact" entry must be present; if it is absent, contactMap is null and the get
        // below throws NullPointerException.
        Map<String, String> contactMap = (Map<String, String>) versionInformation.get("contact");
        Contact contact = new Contact();
        contact.setEmail(contactMap.get("email"));
        contact.setName(contactMap.get("name"));
        return contact;
    }

    private License getLicense(Map<String, Object> versionInformation) {
        // As with contact, a missing "license" entry leads to a NullPointerException on the next
        // get.
        Map<String, String> licenseMap = (Map<String, String>) versionInformation.get("license");
        License license = new License();
        license.setName(licenseMap.get("name"));
        license.setUrl(licenseMap.get("url"));
        return license;
    }
}
