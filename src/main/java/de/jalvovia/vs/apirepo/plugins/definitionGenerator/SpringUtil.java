package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.json.JsonGenerator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Builds Service and Method entries of a Structure from Spring classes annotated with
 * RestController.
 */
public class SpringUtil {

  /**
   * Join a path and a mapping with a single slash, e.g. "http://host/api" and "/{id}" give
   * "http://host/api/{id}"
   */
  private static String joinPath(String path, String[] value, String[] pathAttribute) {
    // value and path are aliases in Spring; the annotation proxies do not resolve @AliasFor
    String[] mapping = value.length > 0 ? value : pathAttribute;
    String segment = mapping.length > 0 ? mapping[0].replaceAll("^/+|/+$", "") : "";
    return segment.isEmpty() ? path : path + "/" + segment;
  }

  /**
   * Determine and set path and request method of a method from its mapping annotation
   *
   * @return false if the method has no mapping and is to be excluded, true otherwise
   */
  private static boolean setPathAndRequestMethod(String parentPath, CtMethod ctMethod, Method method)
      throws ClassNotFoundException {
    if (ctMethod.hasAnnotation(GetMapping.class)) {
      GetMapping mapping = (GetMapping) ctMethod.getAnnotation(GetMapping.class);
      method.setRequestMethod("get");
      method.setPath(joinPath(parentPath, mapping.value(), mapping.path()));
    } else if (ctMethod.hasAnnotation(PostMapping.class)) {
      PostMapping mapping = (PostMapping) ctMethod.getAnnotation(PostMapping.class);
      method.setRequestMethod("post");
      method.setPath(joinPath(parentPath, mapping.value(), mapping.path()));
    } else if (ctMethod.hasAnnotation(PutMapping.class)) {
      PutMapping mapping = (PutMapping) ctMethod.getAnnotation(PutMapping.class);
      method.setRequestMethod("put");
      method.setPath(joinPath(parentPath, mapping.value(), mapping.path()));
    } else if (ctMethod.hasAnnotation(DeleteMapping.class)) {
      DeleteMapping mapping = (DeleteMapping) ctMethod.getAnnotation(DeleteMapping.class);
      method.setRequestMethod("delete");
      method.setPath(joinPath(parentPath, mapping.value(), mapping.path()));
    } else if (ctMethod.hasAnnotation(PatchMapping.class)) {
      PatchMapping mapping = (PatchMapping) ctMethod.getAnnotation(PatchMapping.class);
      method.setRequestMethod("patch");
      method.setPath(joinPath(parentPath, mapping.value(), mapping.path()));
    } else if (ctMethod.hasAnnotation(RequestMapping.class)
        && ((RequestMapping) ctMethod.getAnnotation(RequestMapping.class)).method().length > 0) {
      // Only the first request method is described
      RequestMapping mapping = (RequestMapping) ctMethod.getAnnotation(RequestMapping.class);
      method.setRequestMethod(mapping.method()[0].name().toLowerCase());
      method.setPath(joinPath(parentPath, mapping.value(), mapping.path()));
    } else {
      return false;
    }
    return true;
  }

  /**
   * Collect the parameters bound by @PathVariable, @RequestParam or @RequestBody. Others, such as
   * a HttpServletRequest, are filled by Spring itself and skipped.
   */
  private static List<Type> getParameters(CtMethod ctMethod, Structure structure)
      throws NotFoundException, CannotCompileException {
    List<Type> parameters = new ArrayList<>();
    // Annotations whose classes are not loadable (e.g. @Valid) are left out
    Object[][] annotations = ctMethod.getAvailableParameterAnnotations();

    for (int i = 0; i < annotations.length; i++) {
      String name = null;
      boolean required = true;
      String context = null;
      for (Object annotation : annotations[i]) {
        if (annotation instanceof PathVariable) {
          // The name has to stay the one in the braces of the path
          name = ((PathVariable) annotation).value().isEmpty() ? ((PathVariable) annotation).name() : ((PathVariable) annotation).value();
          required = ((PathVariable) annotation).required();
        } else if (annotation instanceof RequestParam) {
          name = ((RequestParam) annotation).value().isEmpty() ? ((RequestParam) annotation).name() : ((RequestParam) annotation).value();
          required = ((RequestParam) annotation).required();
        } else if (annotation instanceof RequestBody) {
          name = "";
          required = ((RequestBody) annotation).required();
        } else if (annotation instanceof Parameter) {
          context = ((Parameter) annotation).description();
        }
      }
      if (name == null) {
        continue;
      }
      Type parameter = parameter(ctMethod, i, name, context, structure);
      parameter.setRequired(required);
      parameters.add(parameter);
    }
    return parameters;
  }

  /**
   * A typed parameter, named from the bytecode when name is null or empty, described by its
   * context or else its name; shared with RestWSUtil
   */
  static Type parameter(CtMethod ctMethod, int index, String name, String context, Structure structure)
      throws NotFoundException, CannotCompileException {
    Type parameter = new Type(name == null || name.isEmpty() ? ByteUtil.getParameterName(ctMethod, index) : name);
    parameter.setContext(context == null ? parameter.getName() : context);
    parameter.setType(JsonGenerator.getType(ctMethod.getParameterTypes()[index], null, structure));
    return parameter;
  }

  /**
   * Complete a method with its return type, context and parameters and add it to the service;
   * shared with RestWSUtil
   */
  static void addMethod(Service service, Method method, CtMethod ctMethod, List<Type> parameters, Structure structure)
      throws ClassNotFoundException, NotFoundException, CannotCompileException {
    // generic types (e.g. ResponseEntity<User>) are read from the signature
    method.setReturnType(JsonGenerator.getType(ctMethod.getReturnType(), ctMethod, structure));
    method.setContext(ctMethod.hasAnnotation(Operation.class)
        ? ((Operation) ctMethod.getAnnotation(Operation.class)).description() : method.getName());
    // Methods without parameters keep their parameter list unset, as in WSUtil
    if (!parameters.isEmpty()) {
      method.setParameters(parameters);
    }
    service.getMethods().add(method);
  }

  /**
   * Add information of Spring RestControllers to the structure
   *
   * @param baseUrl              current url of the application
   * @param springRestController set of classes, which have the RestController annotation
   * @param structure            referenced structure
   */
  public static void addSpringClassesToStructure(String baseUrl,
                                                 Set<CtClass> springRestController,
                                                 Structure structure)
      throws ClassNotFoundException, NotFoundException, CannotCompileException {

    for (CtClass ctClass : springRestController) {
      // the class mapping is the prefix of every method path
      String parentPath = baseUrl.replaceAll("/+$", "");
      if (ctClass.hasAnnotation(RequestMapping.class)) {
        RequestMapping mapping = (RequestMapping) ctClass.getAnnotation(RequestMapping.class);
        parentPath = joinPath(parentPath, mapping.value(), mapping.path());
      }

      Service service = new Service();
      service.setName(ASPUtil.makeNameASPConform(ctClass.getSimpleName()));

      for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
        Method method = new Method(ctMethod.getName());
        if (!setPathAndRequestMethod(parentPath, ctMethod, method)) {
          continue;
        }
        addMethod(service, method, ctMethod, getParameters(ctMethod, structure), structure);
      }
      structure.getServices().add(service);
    }
  }
}
