package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;
import de.jalvovia.vs.apirepo.plugins.definitionGenerator.json.JsonGenerator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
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

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Builds Service and Method entries of a Structure from JAX-RS resource classes annotated with
 * Path. Only methods with @GET, @POST, @PUT, @DELETE or @PATCH are described.
 */
public class RestWSUtil {

  /**
   * Join a path and a @Path value with a single slash
   *
   * @param parentPath path without a trailing slash
   * @param mapping    value of a @Path annotation (can be null or empty)
   * @return joined path, e.g. "http://host/items" and "/{id}" give "http://host/items/{id}"
   */
  private static String joinPath(String parentPath, String mapping) {
    // Slashes at both ends of the value are dropped, so "/items/" and "items" join alike. A
    // pattern in a path parameter is removed, e.g. "{id: [0-9]+}" becomes "{id}".
    String segment = mapping == null ? "" : mapping.trim()
        .replaceAll("\\{\\s*(\\w+)\\s*:[^/]*}", "{$1}")
        .replaceAll("^/+|/+$", "");
    return segment.isEmpty() ? parentPath : parentPath + "/" + segment;
  }

  /**
   * Determine and set path and request method of a method from its JAX-RS annotations
   *
   * @param parentPath path of the resource class
   * @param ctMethod   method of the resource class
   * @param method     method object to set values
   * @return false if the method has no supported request method and is to be excluded, true otherwise
   */
  private static boolean setPathAndRequestMethod(String parentPath, CtMethod ctMethod, Method method)
      throws ClassNotFoundException {
    // A method with @Path but without a request method is a sub-resource locator and is excluded.
    if (ctMethod.hasAnnotation(GET.class)) {
      method.setRequestMethod("get");
    } else if (ctMethod.hasAnnotation(POST.class)) {
      method.setRequestMethod("post");
    } else if (ctMethod.hasAnnotation(PUT.class)) {
      method.setRequestMethod("put");
    } else if (ctMethod.hasAnnotation(DELETE.class)) {
      method.setRequestMethod("delete");
    } else if (ctMethod.hasAnnotation(PATCH.class)) {
      method.setRequestMethod("patch");
    } else {
      return false;
    }

    // the method's @Path is relative to the one of the class
    String path = parentPath;
    if (ctMethod.hasAnnotation(Path.class)) {
      path = joinPath(path, ((Path) ctMethod.getAnnotation(Path.class)).value());
    }
    method.setPath(path);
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

    // Classes compiled with -parameters but without -g (and abstract methods of resource
    // interfaces) only have this one.
    MethodParametersAttribute parameters =
        (MethodParametersAttribute) methodInfo.getAttribute(MethodParametersAttribute.tag);
    if (parameters != null && index < parameters.size() && parameters.name(index) != 0) {
      return parameters.parameterName(index);
    }
    return "arg" + index;
  }

  /**
   * Collect the parameters bound by @PathParam or @QueryParam and the request body
   *
   * @param ctMethod  method of the resource class
   * @param structure referenced structure
   * @return list of parameters, empty if the method has none of them
   */
  private static List<Type> getParameters(CtMethod ctMethod, Structure structure)
      throws NotFoundException, CannotCompileException {
    List<Type> parameters = new ArrayList<>();
    CtClass[] parameterTypes = ctMethod.getParameterTypes();
    // Annotations whose classes cannot be loaded are left out instead of failing the method.
    Object[][] parameterAnnotations = ctMethod.getAvailableParameterAnnotations();

    for (int i = 0; i < parameterTypes.length; i++) {
      String name = null;
      boolean required = true;
      boolean otherJaxRsAnnotation = false;
      String context = null;

      for (Object annotation : parameterAnnotations[i]) {
        if (annotation instanceof PathParam) {
          name = ((PathParam) annotation).value();
        } else if (annotation instanceof QueryParam) {
          name = ((QueryParam) annotation).value();
          // JAX-RS passes null (or the @DefaultValue) for a missing query parameter.
          required = false;
        } else if (annotation instanceof Parameter && !((Parameter) annotation).description().isEmpty()) {
          context = ((Parameter) annotation).description();
        } else if (((Annotation) annotation).annotationType().getName().startsWith("javax.ws.rs.")) {
          // e.g. @HeaderParam, @FormParam or @Context, which are not described
          otherJaxRsAnnotation = true;
        }
      }

      if (name == null) {
        if (otherJaxRsAnnotation) {
          continue;
        }
        // a parameter without JAX-RS annotation is the entity, i.e. the request body
        name = getParameterName(ctMethod, i);
      }

      Type parameter = new Type(name);
      parameter.setRequired(required);
      parameter.setContext(context == null ? name : context);
      parameter.setType(JsonGenerator.getType(parameterTypes[i], null, structure));
      parameters.add(parameter);
    }
    return parameters;
  }

  /**
   * Add information of JAX-RS resource classes to the structure
   *
   * @param baseUrl               current url of the application
   * @param restWebServiceClasses set of classes, which have the Path annotation
   * @param structure             referenced structure
   */
  public static void addRestWebServiceClassesToStructure(String baseUrl,
                                                         Set<CtClass> restWebServiceClasses,
                                                         Structure structure)
      throws ClassNotFoundException, NotFoundException, CannotCompileException {

    Method method;
    Operation operation;
    String parentPath;

    // foreach resource class
    for (CtClass ctClass : restWebServiceClasses) {

      // A trailing slash is dropped so that joining with "/" gives no double slash. The
      // @ApplicationPath of the application is not read, it belongs in the base url.
      parentPath = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
      if (ctClass.hasAnnotation(Path.class)) {
        parentPath = joinPath(parentPath, ((Path) ctClass.getAnnotation(Path.class)).value());
      }

      // initialize service class. Names go through makeNameASPConform because AspGenerator writes
      // them unquoted into ASP facts.
      Service service = new Service();
      service.setName(ASPUtil.makeNameASPConform(ctClass.getSimpleName()));

      // foreach method declared in the resource class (inherited annotations are not read)
      for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {

        // javac copies annotations to bridge methods, which would duplicate the method
        if ((ctMethod.getMethodInfo().getAccessFlags() & (AccessFlag.BRIDGE | AccessFlag.SYNTHETIC)) != 0) {
          continue;
        }

        // init method and discard it if it has no request method annotation
        method = new Method(ctMethod.getName());
        if (!setPathAndRequestMethod(parentPath, ctMethod, method)) {
          continue;
        }

        // set return type, generic types (e.g. List<Item>) are read from the signature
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
