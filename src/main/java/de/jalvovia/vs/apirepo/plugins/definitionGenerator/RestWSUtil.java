package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;

import io.swagger.v3.oas.annotations.Parameter;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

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
 * Path.
 */
public class RestWSUtil {

  /**
   * Join a path and the value of a @Path with a single slash (the annotation may be absent)
   */
  private static String joinPath(String path, CtClass ctClass, CtMethod ctMethod) throws ClassNotFoundException {
    Path mapping = (Path) (ctMethod != null ? ctMethod.getAnnotation(Path.class) : ctClass.getAnnotation(Path.class));
    String segment = mapping == null ? "" : mapping.value().replaceAll("^/+|/+$", "");
    return segment.isEmpty() ? path : path + "/" + segment;
  }

  /**
   * Determine the request method from the method's annotation
   *
   * @return the request method, null if the method is not exposed
   */
  private static String getRequestMethod(CtMethod ctMethod) {
    if (ctMethod.hasAnnotation(GET.class)) return "get";
    if (ctMethod.hasAnnotation(POST.class)) return "post";
    if (ctMethod.hasAnnotation(PUT.class)) return "put";
    if (ctMethod.hasAnnotation(DELETE.class)) return "delete";
    if (ctMethod.hasAnnotation(PATCH.class)) return "patch";
    return null;
  }

  /**
   * Collect @PathParam and @QueryParam parameters by their names, and an unannotated parameter as
   * the body. Parameters with other JAX-RS annotations (@HeaderParam, @Context, ...) are skipped.
   */
  private static List<Type> getParameters(CtMethod ctMethod, Structure structure)
      throws NotFoundException, CannotCompileException {
    List<Type> parameters = new ArrayList<>();
    Object[][] annotations = ctMethod.getAvailableParameterAnnotations();

    for (int i = 0; i < annotations.length; i++) {
      String name = null;
      String context = null;
      boolean otherJaxRsAnnotation = false;
      for (Object annotation : annotations[i]) {
        if (annotation instanceof PathParam) {
          name = ((PathParam) annotation).value();
        } else if (annotation instanceof QueryParam) {
          name = ((QueryParam) annotation).value();
        } else if (annotation instanceof Parameter) {
          context = ((Parameter) annotation).description();
        } else if (((Annotation) annotation).annotationType().getName().startsWith("javax.ws.rs.")) {
          otherJaxRsAnnotation = true;
        }
      }
      if (name == null && otherJaxRsAnnotation) {
        continue;
      }
      parameters.add(SpringUtil.parameter(ctMethod, i, name, context, structure));
    }
    return parameters;
  }

  /**
   * Add information of JAX-RS resources to the structure
   *
   * @param baseUrl               current url of the application
   * @param restWebServiceClasses set of classes, which have the Path annotation
   * @param structure             referenced structure
   */
  public static void addRestWebServiceClassesToStructure(String baseUrl,
                                                         Set<CtClass> restWebServiceClasses,
                                                         Structure structure)
      throws ClassNotFoundException, NotFoundException, CannotCompileException {

    for (CtClass ctClass : restWebServiceClasses) {
      // the class's @Path is the prefix of every method path
      String parentPath = joinPath(baseUrl.replaceAll("/+$", ""), ctClass, null);

      Service service = new Service();
      service.setName(ASPUtil.makeNameASPConform(ctClass.getSimpleName()));

      for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
        String requestMethod = getRequestMethod(ctMethod);
        if (requestMethod == null) {
          continue;
        }
        Method method = new Method(ctMethod.getName());
        method.setRequestMethod(requestMethod);
        method.setPath(joinPath(parentPath, ctClass, ctMethod));
        SpringUtil.addMethod(service, method, ctMethod, getParameters(ctMethod, structure), structure);
      }
      structure.getServices().add(service);
    }
  }
}
