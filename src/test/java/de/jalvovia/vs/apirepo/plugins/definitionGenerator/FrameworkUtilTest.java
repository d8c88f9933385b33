/*
 * Compiles small Spring and JAX-RS sources, gives the class directory, package and base URL to
 * GradleJsonGenerator, and compares the resulting Structure through assertMethod. The Spring test
 * then passes the same Structure to OpenAPIGenerator. It first checks that a structure whose only
 * method is SOAP yields a fixed stub, then that the REST structure yields relative paths,
 * parameter locations, a request body and schemas, even after its complex types are set to null.
 * The last test expects the generator's constructor to reject a package holding both frameworks.
 */
package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.jalvovia.vs.apirepo.TestSources;
import de.jalvovia.vs.apirepo.model.repository.APIService;
import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.json.GradleJsonGenerator;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.openApi.OpenAPIGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Compiles small Spring and JAX-RS classes and checks the Structure built by SpringUtil and
 * RestWSUtil. Each test uses its own package, because javassist's default ClassPool is global.
 */
public class FrameworkUtilTest {

  /**
   * Finds a method by name; orElseThrow fails the test when the method is missing.
   */
  private static Method method(Service service, String name) {
    return service.getMethods().stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
  }

  /** Asserts path, request method, return type and the parameters as "name:type" strings. */
  private static void assertMethod(Method method, String path, String requestMethod, String returnType,
                                   String... parameters) {
    assertEquals(path, method.getPath());
    assertEquals(requestMethod, method.getRequestMethod());
    assertEquals(returnType, method.getReturnType());
    // No expected parameters means the method's list must be null, not an empty list.
    if (parameters.length == 0) {
      assertNull(method.getParameters());
      return;
    }
    List<String> actual = new ArrayList<>();
    for (Type parameter : method.getParameters()) {
      actual.add(parameter.getName() + ":" + parameter.getType());
    }
    // Compares as ordered lists, so parameter order must match as well.
    assertEquals(List.of(parameters), actual);
  }

  @Test
  public void springControllerBecomesServiceAndOpenApi() throws Exception {
    File dir = TestSources.compile(
        "test.spring.User", "package test.spring; public class User { public long id; public String name; }",
        "test.spring.UserController", "package test.spring; import org.springframework.web.bind.annotation.*;"
            + " import org.springframework.http.ResponseEntity; import java.util.List;"
            + " import io.swagger.v3.oas.annotations.Operation;"
            + " @RestController @RequestMapping(\"/api/users\") public class UserController {"
            + "  @GetMapping(\"/{id}\") public User getUser(@PathVariable long id) { return null; }"
            + "  @Operation(description = \"Find users\")"
            + "  @GetMapping public List<User> findUsers(@RequestParam String name) { return null; }"
            + "  @PostMapping public ResponseEntity<User> createUser(@RequestHeader(\"X-Trace\") String trace,"
            + "      @RequestBody User user) { return null; }"
            + "  public void helper() {} }");

    Structure structure = new GradleJsonGenerator(dir, Collections.emptySet(), "test.spring",
        "http://localhost:8081/").getServiceInformation();

    assertEquals(1, structure.getServices().size());
    Service service = structure.getServices().get(0);
    assertEquals("userController", service.getName());
    // helper has no mapping annotation and is expected to be left out, leaving three methods.
    assertEquals(3, service.getMethods().size());
    // The path variable stays as {id} in the path; the primitive long parameter keeps the type
    // long.
    assertMethod(method(service, "getUser"), "http://localhost:8081/api/users/{id}", "get", "user", "id:long");
    assertMethod(method(service, "findUsers"), "http://localhost:8081/api/users", "get", "array(user)",
        "name:string");
    // The @RequestHeader parameter is dropped, only the body remains, and ResponseEntity<User> is
    // reported as plain user.
    assertMethod(method(service, "createUser"), "http://localhost:8081/api/users", "post", "user", "user:user");
    // The context is the @Operation description when present and falls back to the method name, as
    // getUser shows.
    assertEquals("Find users", method(service, "findUsers").getContext());
    assertEquals("getUser", method(service, "getUser").getContext());

    // The version request is a plain map of base URL, version number and info fields for the
    // OpenAPI document.
    Map<String, Object> versionRequest = new HashMap<>();
    versionRequest.put("baseUrl", "http://localhost:8081");
    versionRequest.put("versionNumber", "1.0.0");
    versionRequest.put("description", "Users");
    versionRequest.put("termsOfService", "none");
    versionRequest.put("contact", Map.of("name", "Dev", "email", "dev@example.org"));
    versionRequest.put("license", Map.of("name", "MIT", "url", "https://example.org/license"));
    OpenAPIGenerator generator = new OpenAPIGenerator();
    Structure soap = new Structure(false);
    soap.getServices().add(new Service());
    Method soapMethod = new Method("ping");
    soapMethod.setPath("http://localhost:8081/PingService/ping");
    soapMethod.setRequestMethod("soap");
    soapMethod.setReturnType("void");
    soap.getServices().get(0).getMethods().add(soapMethod);
    // A structure with a single SOAP method is expected to give exactly this stub instead of a
    // full document.
    assertEquals("{ \"soap\": true }", generator.openApi(soap, APIService.from("ping", "test.spring"), versionRequest));
    // the same generator then describes a REST structure in full
    String json = generator.openApi(structure, APIService.from("users", "test.spring"), versionRequest);

    assertTrue(json, json.contains("\"/api/users/{id}\":"));
    assertTrue(json, json.contains("\"/api/users\":"));
    // Paths in the document are relative, with the host from the base URL removed.
    assertFalse(json, json.contains("localhost:8081/api"));
    assertTrue(json, json.contains("\"in\":\"path\""));
    assertTrue(json, json.contains("\"in\":\"query\""));
    assertTrue(json, json.contains("\"requestBody\":"));
    assertTrue(json, json.contains("\"schemas\":{\"user\":"));

    // a structure without a list of complex types still gets its paths and simple types
    structure.setComplexTypes(null);
    json = generator.openApi(structure, APIService.from("users", "test.spring"), versionRequest);
    // The string query parameter still gets an inline schema after the complex types were set to
    // null.
    assertTrue(json, json.contains("\"schema\":{\"type\":\"string\"}"));
  }

  @Test
  public void jaxRsResourceBecomesService() throws Exception {
    File dir = TestSources.compile(
        "test.jaxrs.Item", "package test.jaxrs; public class Item { public int id; public String label; }",
        "test.jaxrs.ItemResource", "package test.jaxrs; import javax.ws.rs.*; import java.util.List;"
            + " @Path(\"/items\") public class ItemResource {"
            + "  @GET @Path(\"/{id}\") public Item getItem(@PathParam(\"id\") int id) { return null; }"
            + "  @GET public List<Item> search(@QueryParam(\"q\") String q) { return null; }"
            + "  @POST public void addItem(@HeaderParam(\"X-Trace\") String trace, Item item) {}"
            + "  @DELETE @Path(\"{id}/\") public void removeItem(@PathParam(\"id\") int itemId) {} }");

    // This base URL has no trailing slash and is still expected to join the resource paths with
    // exactly one slash.
    Structure structure = new GradleJsonGenerator(dir, Collections.emptySet(), "test.jaxrs",
        "http://localhost:8081").getServiceInformation();

    assertEquals(1, structure.getServices().size());
    Service service = structure.getServices().get(0);
    assertEquals("itemResource", service.getName());
    assertEquals(4, service.getMethods().size());
    assertMethod(method(service, "getItem"), "http://localhost:8081/items/{id}", "get", "item", "id:int");
    assertMethod(method(service, "search"), "http://localhost:8081/items", "get", "array(item)", "q:string");
    // The @HeaderParam parameter is dropped and the unannotated Item becomes the only parameter.
    assertMethod(method(service, "addItem"), "http://localhost:8081/items", "post", "void", "item:item");
    // The relative, slash-ended path {id}/ becomes /items/{id}, and the parameter takes the
    // @PathParam name id rather than itemId.
    assertMethod(method(service, "removeItem"), "http://localhost:8081/items/{id}", "delete", "void", "id:int");
    // Item is expected among the structure's complex types under the lower-cased name item.
    assertTrue(structure.getComplexTypes().stream().anyMatch(type -> type.getName().equals("item")));
  }

  @Test
  public void mixedSpringAndJaxRsIsRejected() throws Exception {
    File dir = TestSources.compile(
        "test.mixed.A", "package test.mixed; @org.springframework.web.bind.annotation.RestController public class A {}",
        "test.mixed.B", "package test.mixed; @javax.ws.rs.Path(\"/b\") public class B {}");
    // The constructor alone must throw; getServiceInformation is never reached.
    try {
      new GradleJsonGenerator(dir, Collections.emptySet(), "test.mixed", "http://localhost:8081/");
      fail("mixed project accepted");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Mixed Projects not supported!"));
    }
  }
}
