/*
 * Runs Generator on a Version's JSON structure or OpenAPI document and checks the clients it
 * writes. For Java, generateAndLoad writes the client, compiles every generated file with the
 * system compiler against the test class path and loads the classes in a child class loader. The
 * tests then drive the generated classes only by reflection through call, because their types do
 * not exist when the test compiles. The REST client runs against an in-process HttpServer and the
 * SOAP client against a JAX-WS Endpoint built from classes compiled at runtime. The Python client
 * is checked by its file layout and imports. All JSON is written with single quotes, which json
 * turns into double quotes.
 */
package de.jalvovia.vs.apirepo.plugins.clientGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.jalvovia.vs.apirepo.TestSources;
import de.jalvovia.vs.apirepo.model.repository.Version;
import de.jalvovia.vs.apirepo.plugins.clientGenerator.gradle.Language;
import de.jalvovia.vs.apirepo.plugins.gradle.util.GsonUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;
import javax.xml.ws.Endpoint;

import org.json.JSONObject;
import org.junit.Test;

public class ClientGeneratorTest {

    @Test
    public void javaRestClientCallsServerAndParsesResults() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path under /api/users. POST echoes the request body back, GETs
        // are routed by exact path or raw query, and anything else gets an empty JSON array.
        server.createContext("/api/users", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            respond(exchange, "POST".equals(exchange.getRequestMethod()) ? body
                    : exchange.getRequestURI().getPath().equals("/api/users/count") ? "3"
                    : exchange.getRequestURI().getPath().equals("/api/users/scores") ? "[4,2]"
                    : exchange.getRequestURI().getPath().equals("/api/users/7") ? json("{'id':7,'name':'Ada'}")
                    : "name=Ada".equals(exchange.getRequestURI().getRawQuery()) ? json("[{'id':7,'name':'Ada'}]") : "[]");
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/users";
            // The methods cover a path parameter, a query parameter, a body parameter, a primitive
            // return and an array of primitives. No method uses profile or tag; the generated code
            // only has to compile with them.
            String structure = json("{'original':true,'services':[{'name':'userController','description':'users','methods':["
                    + method("getUser", "get", url + "/{id}", "user", param("id", "long"))
                    + "," + method("findUsers", "get", url, "array(user)", param("name", "string"))
                    + "," + method("addUser", "post", url, "user", param("user", "user"))
                    + "," + method("count", "get", url + "/count", "int", "")
                    + "," + method("scores", "get", url + "/scores", "array(int)", "")
                    + "]}],'complexTypes':[{'name':'user','types':[" + param("id", "long") + "," + param("name", "string") + "]},"
                    // primitives inside generics, both date kinds and no fields at all still compile
                    + "{'name':'profile','types':[" + param("scores", "array(int)") + "," + param("counts", "map(string, long)")
                    + "," + param("born", "date") + "," + param("updated", "datetime") + "]},{'name':'tag','types':[]}]}");
            // Group id test.rest and name users put the client in package test.rest.users and the
            // model classes in test.rest.users.model.
            ClassLoader loader = generateAndLoad(structure, "test.rest", "users");
            Object client = loader.loadClass("test.rest.users.UserController").getConstructor().newInstance();

            // getUser(7L) fills {id} to request /api/users/7, which the server answers with Ada.
            assertEquals("Ada", call(call(client, "getUser", 7L), "getName"));
            // findUsers must send name=Ada as the raw query, the only query the server answers
            // with a one-element array.
            List<?> found = (List<?>) call(client, "findUsers", "Ada");
            assertEquals(1, found.size());
            assertEquals("Ada", call(found.get(0), "getName"));

            // The generated User is expected to have a constructor taking all fields in declared
            // order: long id, then String name.
            Object user = loader.loadClass("test.rest.users.model.User").getConstructor(long.class, String.class).newInstance(8L, "Grace");
            Object echoed = call(client, "addUser", user);
            assertEquals("Grace", call(echoed, "getName"));
            // The echoed id comes back as a boxed Long 8, so the long type survives the JSON round
            // trip.
            assertEquals(8L, call(echoed, "getId"));
            // The int return comes back boxed as Integer 3, which equals the autoboxed expected
            // value.
            assertEquals(3, call(client, "count"));
            // array(int) is expected to become a List of Integers equal to [4, 2].
            assertEquals(List.of(4, 2), call(client, "scores"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void javaSoapClientCallsJaxWsEndpoint() throws Exception {
        // Plain beans with getters and setters plus an annotated interface and implementation: the
        // shape Endpoint.publish needs.
        File serviceClasses = TestSources.compile(
                "test.soap.Person", "package test.soap; public class Person { private String name; private int age;"
                        + " public String getName() { return name; } public void setName(String n) { name = n; }"
                        + " public int getAge() { return age; } public void setAge(int a) { age = a; } }",
                "test.soap.Greeting", "package test.soap; public class Greeting { private String text; private int count;"
                        + " public String getText() { return text; } public void setText(String t) { text = t; }"
                        + " public int getCount() { return count; } public void setCount(int c) { count = c; } }",
                "test.soap.Greeter", "package test.soap; @javax.jws.WebService public interface Greeter {"
                        + " Greeting greet(Person person, int times); String hello(String name); }",
                "test.soap.GreeterImpl", "package test.soap; @javax.jws.WebService(endpointInterface = \"test.soap.Greeter\")"
                        + " public class GreeterImpl implements Greeter {"
                        + " public String hello(String name) { return \"Hello \" + name; }"
                        + " public Greeting greet(Person person, int times) { Greeting g = new Greeting();"
                        + " g.setText(\"Hi \" + person.getName()); g.setCount(times); return g; } }");
        // The parent is the test's loader, so the compiled classes resolve javax.jws and the other
        // test dependencies.
        ClassLoader serviceLoader = new URLClassLoader(new URL[]{serviceClasses.toURI().toURL()}, getClass().getClassLoader());
        int port;
        // The socket is closed once its port is read, freeing that port for Endpoint.publish to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The endpoint is published under GreeterImplService, the same name the structure's method
        // paths use.
        String url = "http://127.0.0.1:" + port + "/GreeterImplService";
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(serviceLoader); // JAX-WS loads the endpoint interface through it
        Endpoint endpoint = null;
        try {
            endpoint = Endpoint.publish(url, serviceLoader.loadClass("test.soap.GreeterImpl").getConstructor().newInstance());
            // The structure calls greet's first parameter guest while the server names it person;
            // the call below is still expected to succeed.
            String structure = json("{'original':true,'services':[{'name':'greeterImplService','methods':["
                    + method("hello", "soap", url + "/hello", "string", param("name", "string"))
                    + "," + method("greet", "soap", url + "/greet", "greeting", param("guest", "person") + "," + param("times", "int"))
                    + "]}],'complexTypes':[{'name':'person','types':[" + param("name", "string") + "," + param("age", "int") + "]},"
                    + "{'name':'greeting','types':[" + param("text", "string") + "," + param("count", "int") + "]}]}");
            // JAX-WS derives the namespace http://soap.test/ from package test.soap; the client
            // inverts the group id, so group id "test.soap" gives the same namespace.
            ClassLoader loader = generateAndLoad(structure, "test.soap", "greeter");
            // The client class takes the service name, GreeterImplService, inside package
            // test.soap.greeter.
            Object client = loader.loadClass("test.soap.greeter.GreeterImplService").getConstructor().newInstance();

            assertEquals("Hello Ada", call(client, "hello", "Ada"));
            Object person = loader.loadClass("test.soap.greeter.model.Person").getConstructor(String.class, int.class).newInstance("Bob", 42);
            // times is 3 and is expected back as the greeting's count, proving the int parameter
            // reached the server.
            Object greeting = call(client, "greet", person, 3);
            assertEquals("Hi Bob", call(greeting, "getText"));
            assertEquals(3, call(greeting, "getCount"));
        } finally {
            // The context loader is restored even on failure; endpoint stays null if publish
            // threw, so only a started endpoint is stopped.
            Thread.currentThread().setContextClassLoader(previous);
            if (endpoint != null) endpoint.stop();
        }
    }

    @Test
    public void otherLanguageIsGeneratedFromOpenApiDocument() throws Exception {
        // A minimal OpenAPI 3 document: one GET operation with an int64 path parameter and a
        // single user schema.
        String openApi = json("{'openapi':'3.0.0','info':{'title':'users','version':'1.0.0'},'paths':{'/users/{id}':{'get':{"
                + "'operationId':'getUser','parameters':[{'name':'id','in':'path','required':true,'schema':{'type':'integer','format':'int64'}}],"
                + "'responses':{'200':{'description':'ok','content':{'application/json':{'schema':{'$ref':'#/components/schemas/user'}}}}}}}},"
                + "'components':{'schemas':{'user':{'type':'object','properties':{'id':{'type':'integer','format':'int64'},'name':{'type':'string'}}}}}}");
        File outDir = Files.createTempDirectory("python").toFile();
        // version(null, openApi) leaves the structure unset and gives only the OpenAPI document,
        // here turned into a Python client.
        new Generator(outDir, version(null, openApi), "test.python", "users", "1.0.0").generate(Language.python);

        List<Path> sources;
        try (Stream<Path> files = Files.walk(outDir.toPath())) {
            sources = files.filter(p -> p.toString().endsWith(".py")).collect(Collectors.toList());
        }
        // Expects at least a user.py model module and one file ending in _api.py; the failure
        // message lists every .py file found.
        assertTrue(sources.toString(), sources.stream().anyMatch(p -> p.endsWith("user.py")));
        assertTrue(sources.toString(), sources.stream().anyMatch(p -> p.toString().endsWith("_api.py")));
        // Every module the client imports from its own package is one of the generated files.
        StringBuilder code = new StringBuilder();
        for (Path source : sources) code.append(Files.readString(source)).append('\n');
        // (?m) makes ^ match at each line start; the group is the dotted module path under
        // test.python.users.
        Matcher imports = Pattern.compile("(?m)^\\s*(?:from|import) (test\\.python\\.users[\\w.]*)").matcher(code);
        int found = 0;
        for (; imports.find(); found++) {
            // A captured test.python.users.api would map to test/python/users/api, which passes as
            // a package with __init__.py or as the module api.py.
            Path module = outDir.toPath().resolve(imports.group(1).replace('.', '/'));
            assertTrue(imports.group(), Files.exists(module.resolve("__init__.py")) || Files.exists(Paths.get(module + ".py")));
        }
        // Without this check, an output with no matching imports would pass the loop above without
        // testing anything.
        assertTrue("imports found", found > 0);
    }

    /**
     * The exact byte length is sent as the content length, and close ends the exchange.
     */
    private static void respond(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Only a conversion of quote characters, so no value written this way may contain an
     * apostrophe.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * Every parameter built here is marked required.
     */
    private static String param(String name, String type) {
        return "{'name':'" + name + "','type':'" + type + "','required':true}";
    }

    /**
     * params is parameter JSON already joined with commas; an empty string gives a method with an
     * empty parameter list.
     */
    private static String method(String name, String requestMethod, String path, String returnType, String params) {
        return "{'name':'" + name + "','path':'" + path + "','requestMethod':'" + requestMethod
                + "','returnType':'" + returnType + "','parameters':[" + params + "]}";
    }

    /**
     * org.json drops a key when put is given null, so a Version gets either json or openApi, never
     * a null field.
     */
    private static Version version(String structure, String openApi) {
        JSONObject json = new JSONObject().put("json", structure).put("openApi", openApi).put("versionNumber", "1.0.0");
        return GsonUtil.getGsonWithTypeAdapters().fromJson(json.toString(), Version.class);
    }

    /** Generates the Java client, compiles every generated file and loads the classes. */
    private static ClassLoader generateAndLoad(String structure, String groupId, String name) throws Exception {
        // Sources and compiled classes go to separate temporary directories.
        File outDir = Files.createTempDirectory("client").toFile();
        File classes = Files.createTempDirectory("clientClasses").toFile();
        new Generator(outDir, version(structure, null), groupId, name, "1.0.0").generate(Language.java);
        List<String> arguments;
        try (Stream<Path> files = Files.walk(outDir.toPath())) {
            arguments = files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList());
        }
        // javac options go in front of the source file names, since the list holds only generated
        // file paths so far.
        arguments.addAll(0, List.of("-classpath", System.getProperty("java.class.path"), "-d", classes.getPath()));
        // A non-zero compiler exit fails the test with the given message before any class is
        // loaded.
        assertEquals("generated client compiles", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
        // The test's loader is the parent, so generated code links against libraries on the test
        // class path.
        return new URLClassLoader(new URL[]{classes.toURI().toURL()}, ClientGeneratorTest.class.getClassLoader());
    }

    /**
     * Picks the first public method with the given name and argument count; Method.invoke unboxes
     * arguments, so 7L reaches a long parameter.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        // Reached only when no method matches both name and argument count.
        throw new NoSuchMethodException(name);
    }
}
