package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.json.JsonGenerator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.MethodParametersAttribute;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;

/**
 * Builds Service and Method entries of a Structure from Spring classes annotated with
 * RestController. Only methods with a request mapping for get, post, put, delete or patch are
 * described.
 */
public class SpringUtil {

  // Request methods that the generators understand; @RequestMapping may name others (e.g. HEAD).
  private static final List<String> requestMethods = Arrays.asList("get", "post", "put", "delete", "patch");

  /**
   * Join a path and a mapping with a single slash
   *
   * @param parentPath path without a trailing slash
   * @param mapping    mapping of the class or method (can be null or empty)
   * @return joined path, e.g. "http://host/api" and "/{id}" give "http://host/api/{id}"
   */
  private static String joinPath(String parentPath, String mapping) {
    // Slashes at both ends of the mapping are dropped, so "/users/" and "users" join alike. A
    // pattern in a path variable is removed, e.g. "{id:[0-9]+}" becomes "{id}".
    String segment = mapping == null ? "" : mapping.trim()
        .replaceAll("\\{\\s*(\\w+)\\s*:[^/]*}", "{$1}")
        .replaceAll("^/+|/+$", "");
    return segment.isEmpty() ? parentPath : parentPath + "/" + segment;
  }

  /**
   * Get the first non-empty mapping of the value or path attribute, which are aliases in Spring
   *
   * @param value value attribute of the mapping annotation
   * @param path  path attribute of the mapping annotation
   * @return first mapping, "" if none is given
   */
  private static String getMapping(String[] value, String[] path) {
    // The annotation proxies do not resolve @AliasFor, so both attributes are checked. Only the
    // first of several mappings is used.
    if (value.length > 0) {
      return value[0];
    }
    return path.length > 0 ? path[0] : "";
  }

  /**
   * Determine and set path and request method of a method from its mapping annotation
   *
   * @param parentPath path of the controller
   * @param ctMethod   method of the controller
   * @param method     method object to set values
   * @return false if the method has no supported mapping and is to be excluded, true otherwise
   */
  private static boolean setPathAndRequestMethod(String parentPath, CtMethod ctMethod, Method method)
      throws ClassNotFoundException {
    String requestMethod = null;
    String mapping = "";

    if (ctMethod.hasAnnotation(GetMapping.class)) {
      GetMapping getMapping = (GetMapping) ctMethod.getAnnotation(GetMapping.class);
      requestMethod = "get";
      mapping = getMapping(getMapping.value(), getMapping.path());
    } else if (ctMethod.hasAnnotation(PostMapping.class)) {
      PostMapping postMapping = (PostMapping) ctMethod.getAnnotation(PostMapping.class);
      requestMethod = "post";
      mapping = getMapping(postMapping.value(), postMapping.path());
    } else if (ctMethod.hasAnnotation(PutMapping.class)) {
      PutMapping putMapping = (PutMapping) ctMethod.getAnnotation(PutMapping.class);
      requestMethod = "put";
      mapping = getMapping(putMapping.value(), putMapping.path());
    } else if (ctMethod.hasAnnotation(DeleteMapping.class)) {
      DeleteMapping deleteMapping = (DeleteMapping) ctMethod.getAnnotation(DeleteMapping.class);
      requestMethod = "delete";
      mapping = getMapping(deleteMapping.value(), deleteMapping.path());
    } else if (ctMethod.hasAnnotation(PatchMapping.class)) {
      PatchMapping patchMapping = (PatchMapping) ctMethod.getAnnotation(PatchMapping.class);
      requestMethod = "patch";
      mapping = getMapping(patchMapping.value(), patchMapping.path());
    } else if (ctMethod.hasAnnotation(RequestMapping.class)) {
      RequestMapping requestMapping = (RequestMapping) ctMethod.getAnnotation(RequestMapping.class);
      // The first supported request method is taken. A @RequestMapping without a method (which
      // Spring maps to every request method) or with only unsupported ones is excluded.
      for (RequestMethod candidate : requestMapping.method()) {
        if (requestMethod == null && requestMethods.contains(candidate.name().toLowerCase())) {
          requestMethod = candidate.name().toLowerCase();
        }
      }
      mapping = getMapping(requestMapping.value(), requestMapping.path());
    }

    if (requestMethod == null) {
      return false;
    }
    method.setRequestMethod(requestMethod);
    method.setPath(joinPath(parentPath, mapping));
    return true;
  }

  /**
   * Read the name of a parameter from the bytecode
   *
   * @param ctMethod method with the parameter
   * @param index    position of the parameter in the signature
   * @return name from the LocalVariableTable or MethodParameters attribute, "arg" + index if absent
   */
  private static String getParameterName(CtMethod ctMethod, int index) throws NotFoundException {
    MethodInfo methodInfo = ctMethod.getMethodInfo();
    CtClass[] parameterTypes = ctMethod.getParameterTypes();

    // Slot 0 holds "this" for instance methods, and long and double take two slots each. The
    // entry is looked up by its slot because the table order is not fixed.
    int slot = Modifier.isStatic(ctMethod.getModifiers()) ? 0 : 1;
    for (int i = 0; i < index; i++) {
      slot += parameterTypes[i] == CtClass.longType || parameterTypes[i] == CtClass.doubleType ? 2 : 1;
    }

    CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
    LocalVariableAttribute nameTable = codeAttribute == null
        ? null
        : (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag);
    if (nameTable != null) {
      for (int i = 0; i < nameTable.tableLength(); i++) {
        // A parameter is live from the start of the code, a later local may reuse a slot.
        if (nameTable.index(i) == slot && nameTable.startPc(i) == 0) {
          return nameTable.variableName(i);
        }
      }
    }

    // Classes compiled with -parameters but without -g (and abstract methods) only have this one.
    MethodParametersAttribute parameters =
        (MethodParametersAttribute) methodInfo.getAttribute(MethodParametersAttribute.tag);
    if (parameters != null && index < parameters.size() && parameters.name(index) != 0) {
      return parameters.parameterName(index);
    }
    return "arg" + index;
  }

  /**
   * Get the context of a parameter from its @Parameter annotation
   *
   * @param annotations annotations of the parameter
   * @param name        name of the parameter, used if there is no description
   * @return description of @Parameter, the name otherwise
   */
  private static String getParameterContext(Object[] annotations, String name) {
    for (Object annotation : annotations) {
      if (annotation instanceof Parameter && !((Parameter) annotation).description().isEmpty()) {
        return ((Parameter) annotation).description();
      }
    }
    return name;
  }

  /**
   * Collect the parameters bound by @PathVariable, @RequestParam or @RequestBody
   *
   * @param ctMethod  method of the controller
   * @param structure referenced structure
   * @return list of parameters, empty if the method has none of them
   */
  private static List<Type> getParameters(CtMethod ctMethod, Structure structure)
      throws NotFoundException, CannotCompileException {
    List<Type> parameters = new ArrayList<>();
    CtClass[] parameterTypes = ctMethod.getParameterTypes();
    // Annotations whose classes cannot be loaded (e.g. validation annotations missing from the
    // class path) are left out instead of failing the whole method.
    Object[][] parameterAnnotations = ctMethod.getAvailableParameterAnnotations();

    for (int i = 0; i < parameterTypes.length; i++) {
      boolean bound = false;
      boolean required = true;
      String name = "";

      for (Object annotation : parameterAnnotations[i]) {
        if (annotation instanceof PathVariable) {
          PathVariable pathVariable = (PathVariable) annotation;
          bound = true;
          // The name has to stay the one in the braces of the path.
          name = pathVariable.value().isEmpty() ? pathVariable.name() : pathVariable.value();
          required = pathVariable.required();
        } else if (annotation instanceof RequestParam) {
          RequestParam requestParam = (RequestParam) annotation;
          bound = true;
          name = requestParam.value().isEmpty() ? requestParam.name() : requestParam.value();
          // A default value makes the parameter optional in Spring.
          required = requestParam.required() && requestParam.defaultValue().equals(ValueConstants.DEFAULT_NONE);
        } else if (annotation instanceof RequestBody) {
          bound = true;
          required = ((RequestBody) annotation).required();
        }
      }

      // Parameters filled by Spring itself (e.g. HttpServletRequest, @RequestHeader) are skipped.
      if (!bound) {
        continue;
      }
      if (name.isEmpty()) {
        name = getParameterName(ctMethod, i);
      }

      Type parameter = new Type(name);
      parameter.setRequired(required);
      parameter.setContext(getParameterContext(parameterAnnotations[i], name));
      parameter.setType(JsonGenerator.getType(parameterTypes[i], null, structure));
      parameters.add(parameter);
    }
    return parameters;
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

    Method method;
    Operation operation;
    String parentPath;

    // foreach controller class
    for (CtClass ctClass : springRestController) {

      // A trailing slash is dropped so that joining with "/" gives no double slash.
      parentPath = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");

      // the class mapping is the prefix of every method path
      if (ctClass.hasAnnotation(RequestMapping.class)) {
        RequestMapping requestMapping = (RequestMapping) ctClass.getAnnotation(RequestMapping.class);
        parentPath = joinPath(parentPath, getMapping(requestMapping.value(), requestMapping.path()));
      }

      // initialize service class. Names go through makeNameASPConform because AspGenerator writes
      // them unquoted into ASP facts.
      Service service = new Service();
      service.setName(ASPUtil.makeNameASPConform(ctClass.getSimpleName()));

      // foreach method declared in the controller (inherited mappings are not read)
      for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {

        // javac copies annotations to bridge methods, which would duplicate the method
        if ((ctMethod.getMethodInfo().getAccessFlags() & (AccessFlag.BRIDGE | AccessFlag.SYNTHETIC)) != 0) {
          continue;
        }

        // init method and discard it if it has no supported mapping
        method = new Method(ctMethod.getName());
        if (!setPathAndRequestMethod(parentPath, ctMethod, method)) {
          continue;
        }

        // set return type, generic types (e.g. ResponseEntity<User>) are read from the signature
        method.setReturnType(JsonGenerator.getType(ctMethod.getReturnType(), ctMethod, structure));

        // set method description from Operation annotation, fall back to the method name
        method.setContext(method.getName());
        if (ctMethod.hasAnnotation(Operation.class)) {
          operation = (Operation) ctMethod.getAnnotation(Operation.class);
          if (!operation.description().isEmpty()) {
            method.setContext(operation.description());
          }
        }

        // Methods without parameters keep their parameter list unset, and AspGenerator adds
        // parameter rules only when some method has a non-null list.
        List<Type> parameters = getParameters(ctMethod, structure);
        if (!parameters.isEmpty()) {
          method.setParameters(parameters);
        }

        // add method to service
        service.getMethods().add(method);
      }

      // add service to structure
      structure.getServices().add(service);
    }
  }
}
