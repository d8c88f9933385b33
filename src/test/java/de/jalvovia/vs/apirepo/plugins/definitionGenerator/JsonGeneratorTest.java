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
        File classes = TestSources.compile(
                "test.ws.User", "package test.ws; public class User { public long id; public String name; }",
                "test.ws.Group", "package test.ws; import java.util.*; public class Group {"
                        + " public List<User> members; public Map<String, User> byName; }",
                "test.ws.GroupService", "package test.ws; import javax.jws.*;"
                        + " @WebService public interface GroupService {"
                        + " Group getGroup(@WebParam(name = \"groupName\") String name); void ping(); }",
                "test.ws.GroupServiceImpl", "package test.ws; import javax.jws.*;"
                        + " @WebService(endpointInterface = \"test.ws.GroupService\")"
                        + " public class GroupServiceImpl implements GroupService {"
                        + " public Group getGroup(String name) { return null; } public void ping() {} }");

        Structure structure = new GradleJsonGenerator(classes, Collections.emptySet(), "test.ws", "http://localhost:8080/ws/").getServiceInformation();

        assertEquals(1, structure.getServices().size());
        Service service = structure.getServices().get(0);
        assertEquals("groupServiceImplService", service.getName());
        service.getMethods().sort(Comparator.comparing(Method::getName));
        Method getGroup = service.getMethods().get(0);
        assertEquals("getGroup", getGroup.getName());
        assertEquals("http://localhost:8080/ws/GroupServiceImplService/getGroup", getGroup.getPath());
        assertEquals("soap", getGroup.getRequestMethod());
        assertEquals("group", getGroup.getReturnType());
        Type parameter = getGroup.getParameters().get(0);
        assertEquals("groupName", parameter.getName());
        assertEquals("string", parameter.getType());
        Method ping = service.getMethods().get(1);
        assertEquals("void", ping.getReturnType());
        assertNull(ping.getParameters());

        assertEquals("[group, user]", structure.getComplexTypes().stream().map(ComplexType::getName).sorted().collect(Collectors.toList()).toString());
        ComplexType group = structure.getComplexTypes().stream().filter(c -> c.getName().equals("group")).findFirst().get();
        assertEquals("[byName: map(string, user), members: array(user)]", group.getTypes().stream()
                .map(t -> t.getName() + ": " + t.getType()).sorted().collect(Collectors.toList()).toString());
    }
}
