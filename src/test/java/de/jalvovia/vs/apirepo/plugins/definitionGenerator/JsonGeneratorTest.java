/*
 * Compiles a JAX-WS interface and implementation, together with plain and generic beans, and reads
 * them through GradleJsonGenerator. The test checks the one SOAP service it finds, its method
 * paths, return types and parameters, and the complex types derived from the beans, including a
 * generic Page<User>. A second compile without debug information checks which parameter names are
 * used when the bytecode has none.
 */
package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.jalvovia.vs.apirepo.TestSources;
import de.jalvovia.vs.apirepo.model.structure.ComplexType;
import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.json.GradleJsonGenerator;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.junit.Test;

public class JsonGeneratorTest {

    @Test
    public void jaxWsClassesGiveServiceMethodsAndGenericTypes() throws Exception {
        // User has a static final serialVersionUID, which the expected fields below leave out;
        // Page<T> tests generic field types.
        File classes = TestSources.compile(
                "test.ws.User", "package test.ws; public class User { public static final long serialVersionUID = 1L; public long id; public String name; }",
                "test.ws.Page", "package test.ws; import java.util.*; public class Page<T> {"
                        + " public T content; public List<T> items; public List<String> tags; public String title; }",
                "test.ws.Group", "package test.ws; import java.util.*; public class Group {"
                        + " public List<User> members; public Map<String, User> byName; }",
                "test.ws.GroupService", "package test.ws; import javax.jws.*;"
                        + " @WebService public interface GroupService {"
                        + " Group getGroup(@WebParam(name = \"groupName\") String name); Page<User> getPage(); void ping(); }",
                "test.ws.BaseService", "package test.ws; public class BaseService { public void ping() {} }",
                "test.ws.GroupServiceImpl", "package test.ws; import javax.jws.*;"
                        + " @WebService(endpointInterface = \"test.ws.GroupService\")"
                        + " public class GroupServiceImpl extends BaseService implements GroupService {"
                        + " public Group getGroup(String name) { return null; } public Page<User> getPage() { return null; }"
                        + " public String helper(Group group) { return null; } }");

        // The base URL ends with a slash; the expected method path below still has a single slash
        // before the service name.
        Structure structure = new GradleJsonGenerator(classes, Collections.emptySet(), "test.ws", "http://localhost:8080/ws/").getServiceInformation();

        assertEquals(1, structure.getServices().size());
        Service service = structure.getServices().get(0);
        // The service is named after the implementation class plus Service, with a lower-case
        // first letter.
        assertEquals("groupServiceImplService", service.getName());
        // Methods are sorted by name so the index lookups below do not depend on the generator's
        // order: getGroup is 0 and ping is 2.
        service.getMethods().sort(Comparator.comparing(Method::getName));
        // helper is public but not in the interface and is expected to be absent; ping is declared
        // in the interface and inherited from BaseService, and it is listed.
        assertEquals("[getGroup, getPage, ping]", service.getMethods().stream().map(Method::getName).collect(Collectors.toList()).toString());
        Method getGroup = service.getMethods().get(0);
        assertEquals("getGroup", getGroup.getName());
        // Path is base URL, service name and method name.
        assertEquals("http://localhost:8080/ws/GroupServiceImplService/getGroup", getGroup.getPath());
        assertEquals("soap", getGroup.getRequestMethod());
        assertEquals("group", getGroup.getReturnType());
        Type parameter = getGroup.getParameters().get(0);
        // The @WebParam name groupName is used instead of the Java parameter name.
        assertEquals("groupName", parameter.getName());
        assertEquals("string", parameter.getType());
        Method ping = service.getMethods().get(2);
        assertEquals("void", ping.getReturnType());
        // A method without parameters has a null list, not an empty one.
        assertNull(ping.getParameters());

        // Page<User> becomes the complex type pageUser, the generic type's name followed by its
        // argument's.
        assertEquals("[group, pageUser, user]", structure.getComplexTypes().stream().map(ComplexType::getName).sorted().collect(Collectors.toList()).toString());
        assertEquals("[byName: map(string, user), members: array(user)]", fields(structure, "group"));
        assertEquals("[id: long, name: string]", fields(structure, "user"));
        // Type variable T resolves to user, so List<T> gives array(user) and plain T gives user.
        assertEquals("[content: user, items: array(user), tags: array(string), title: string]", fields(structure, "pageUser"));

        File withoutNames = TestSources.compileWithoutDebugInformation(
                "test.ws.plain.Echo", "package test.ws.plain; @javax.jws.WebService public interface Echo { String echo(String text, int times); }",
                "test.ws.plain.EchoImpl", "package test.ws.plain; @javax.jws.WebService(endpointInterface = \"test.ws.plain.Echo\")"
                        + " public class EchoImpl implements Echo { public String echo(String text, int times) { return text; } }");
        // Without debug information the parameter names cannot be read from the bytecode.
        Method echo = new GradleJsonGenerator(withoutNames, Collections.emptySet(), "test.ws.plain", "http://localhost:8080")
                .getServiceInformation().getServices().get(0).getMethods().get(0);
        // The expected fallback names are arg0 and arg1, by position.
        assertEquals("[arg0, arg1]", echo.getParameters().stream().map(Type::getName).collect(Collectors.toList()).toString());
    }

    /**
     * Fields are sorted, so the comparison does not depend on field order; get() fails if the type
     * is missing.
     */
    private static String fields(Structure structure, String complexType) {
        return structure.getComplexTypes().stream().filter(c -> c.getName().equals(complexType)).findFirst().get().getTypes().stream()
                .map(t -> t.getName() + ": " + t.getType()).sorted().collect(Collectors.toList()).toString();
    }
}
