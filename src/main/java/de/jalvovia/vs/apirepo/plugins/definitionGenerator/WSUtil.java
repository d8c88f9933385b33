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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Builds Service and Method entries of a Structure from JAX-WS classes, merging annotations from
 * the service class and its endpoint interface.
 */
public class WSUtil {

  /**
   * Check the WebMethod annotation
   *
   * @param serviceMethod   method in the service class
   * @param interfaceMethod method in the interface (can be null if not present)
   * @return false if the method is to be excluded, true otherwise
   */
  private static boolean checkWebMethodAnnotation(CtMethod serviceMethod, CtMethod interfaceMethod)
      throws ClassNotFoundException {
    // An exclude flag on either the class method or the interface method drops the method. With no
    // @WebMethod on either side the method is kept. serviceMethod must not be null.
    if (serviceMethod.hasAnnotation(WebMethod.class)) {
      WebMethod webMethod = (WebMethod) serviceMethod.getAnnotation(WebMethod.class);
      if (webMethod.exclude()) {
        return false;
      } else if (interfaceMethod != null && interfaceMethod.hasAnnotation(WebMethod.class)) {
        webMethod = (WebMethod) interfaceMethod.getAnnotation(WebMethod.class);
        return !webMethod.exclude();
      } else {
        return true;
      }
    } else if (interfaceMethod != null && interfaceMethod.hasAnnotation(WebMethod.class)) {
      WebMethod webMethod = (WebMethod) interfaceMethod.getAnnotation(WebMethod.class);
      return !webMethod.exclude();
    }
    return true;
  }

  /**
   * Determine and set path of a method
   *
   * @param parentPath      path of the parent service
   * @param serviceMethod   method from the service class
   * @param interfaceMethod method from the interface
   * @param method          method object to set values
   */
  private static void setPathAndRequestMethod(String parentPath,
                                              CtMethod serviceMethod,
                                              CtMethod interfaceMethod,
                                              Method method) throws ClassNotFoundException {
    // The operation name is appended after the method name rather than replacing it. For example,
    // "base/OrderService" with method "get" and operationName "fetch" gives
    // "base/OrderService/get/fetch". A non-empty name on the class method wins, and the interface
    // is consulted only when that name is empty or absent.
    String path = parentPath + "/" + serviceMethod.getName();
    WebMethod webMethod;
    // Every method built here gets the request method "soap".
    method.setRequestMethod("soap");

    if (serviceMethod.hasAnnotation(WebMethod.class)) {
      webMethod = (WebMethod) serviceMethod.getAnnotation(WebMethod.class);
      if (!webMethod.operationName().isEmpty()) {
        path = path + "/" + webMethod.operationName();
      } else if (interfaceMethod != null && interfaceMethod.hasAnnotation(WebMethod.class)) {
        webMethod = (WebMethod) interfaceMethod.getAnnotation(WebMethod.class);
        if (!webMethod.operationName().isEmpty()) {
          path = path + "/" + webMethod.operationName();
        }
      }
    } else if (interfaceMethod != null && interfaceMethod.hasAnnotation(WebMethod.class)) {
      webMethod = (WebMethod) interfaceMethod.getAnnotation(WebMethod.class);
      if (!webMethod.operationName().isEmpty()) {
        path = path + "/" + webMethod.operationName();
      }
    }

    method.setPath(path);
  }

  /**
   * Combine methods from the interface and the class to one list
   *
   * @param ctClass        class of current Webservice
   * @param interfaceClass interface of current Webservice (can be null if not present)
   * @return combined list of methods from interface and service class
   */
  private static Map<String, Map<String, CtMethod>> combineInterfaceAndClassMethods(CtClass ctClass,
                                                                                    CtClass interfaceClass)
      throws NotFoundException {
    // use map with the method signature as a key, so that the service class method and the interface method
    // with the same signature are grouped together under "service" and "interface"
    final Map<String, Map<String, CtMethod>> map = new HashMap<>();

    // add class methods
    for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
      // Keyed by the MethodInfo string, so a class method and the interface method with the same
      // signature land in one entry.
      map.computeIfAbsent(ctMethod.getMethodInfo().toString(), k -> new HashMap<>()).put("service", ctMethod);
    }

    // combine list with interface methods
    if (interfaceClass != null) {
      for (CtMethod ctMethod : interfaceClass.getDeclaredMethods()) {
        map.computeIfAbsent(ctMethod.getMethodInfo().toString(), k -> new HashMap<>()).put("interface", ctMethod);
      }
    }

    return map;
  }

  /**
   * Get Type of a Method Parameter, considering Annotations @Parameter of @WebParam (maybe in the interface AND the
   * service class)
   *
   * @param serviceParameterAnnotation   annotations of the parameter in the service class
   * @param interfaceParameterAnnotation annotations of the parameter in the interface
   * @param name                         default name of the parameter
   * @return Type of the parameter
   */
  private static Type getTypeForParameterWithAnnotationCheck(Object[] serviceParameterAnnotation,
                                                             Object[] interfaceParameterAnnotation,
                                                             String name) {

    // The context starts as the name read from bytecode, so a @WebParam name does not change it;
    // only @Parameter replaces it.
    Type type = new Type(name);
    String context = name;
    Map<String, Map<String, Annotation>> map = new HashMap<>();
    WebParam webParam;
    Parameter parameter;

    // group annotations of service class and interface by annotation type
    for (Object annotation : serviceParameterAnnotation) {
      // Keying by annotation type name lets the class and interface copies of the same annotation
      // be compared within one entry.
      map.computeIfAbsent(((Annotation) annotation).annotationType().getName(), k -> new HashMap<>())
          .put("service", (Annotation) annotation);
    }

    for (Object annotation : interfaceParameterAnnotation) {
      map.computeIfAbsent(((Annotation) annotation).annotationType().getName(), k -> new HashMap<>())
          .put("interface", (Annotation) annotation);
    }

    // check each annotation type for WebParam (name) and Parameter (context)
    for (Map.Entry<String, Map<String, Annotation>> entry : map.entrySet()) {
      Annotation serviceAnnotation = entry.getValue().get("service");
      Annotation interfaceAnnotation = entry.getValue().get("interface");

      // For @WebParam, a non-empty name on the class side wins, then a non-empty interface name.
      // If the name is empty everywhere, the bytecode name is kept.
      if (serviceAnnotation != null &&
          serviceAnnotation.annotationType().getName().equals(WebParam.class.getName()) &&
          interfaceAnnotation == null) {
        webParam = (WebParam) serviceAnnotation;
        if (!webParam.name().isEmpty()) {
          name = webParam.name();
        }
      } else if (interfaceAnnotation != null &&
          interfaceAnnotation.annotationType().getName().equals(WebParam.class.getName()) &&
          serviceAnnotation == null) {
        webParam = (WebParam) interfaceAnnotation;
        if (!webParam.name().isEmpty()) {
          name = webParam.name();
        }
      } else if (serviceAnnotation != null &&
          interfaceAnnotation != null &&
          serviceAnnotation.annotationType().getName().equals(WebParam.class.getName()) &&
          serviceAnnotation.annotationType().equals(interfaceAnnotation.annotationType())) {
        webParam = (WebParam) serviceAnnotation;
        if (!webParam.name().isEmpty()) {
          // prefer to choose the name from the service class
          name = webParam.name();
        } else {
          // if the name in the service class is empty, get the name from the interface
          webParam = (WebParam) interfaceAnnotation;
          if (!webParam.name().isEmpty()) {
            name = webParam.name();
          }
        }
      }

      // try to get context string for parameter from associated @Parameter annotations

      if (serviceAnnotation != null &&
          serviceAnnotation.annotationType().getName().equals(Parameter.class.getName()) &&
          interfaceAnnotation == null) {
        parameter = (Parameter) serviceAnnotation;
        // Unlike the name, the description is taken even when empty, so the context can end up as
        // "".
        context = parameter.description();
      } else if (interfaceAnnotation != null &&
          interfaceAnnotation.annotationType().getName().equals(Parameter.class.getName()) &&
          serviceAnnotation == null) {
        parameter = (Parameter) interfaceAnnotation;
        context = parameter.description();
      } else if (serviceAnnotation != null &&
          interfaceAnnotation != null &&
          serviceAnnotation.annotationType().getName().equals(Parameter.class.getName()) &&
          serviceAnnotation.annotationType().equals(interfaceAnnotation.annotationType())) {
        parameter = (Parameter) serviceAnnotation;
        if (!parameter.description().isEmpty()) {
          // prefer to choose the description from the service class
          context = parameter.description();
        } else {
          // if the description in the service class is empty, get the description from the interface
          parameter = (Parameter) interfaceAnnotation;
          // Taken even if empty, which replaces the default context.
          context = parameter.description();
        }
      }
    }

    type.setName(name);
    type.setContext(context);

    return type;
  }

  /**
   * Add information of a WebService to the structure
   *
   * @param baseUrl            current url of the application
   * @param webServiceClasses  set of classes, which have the WebService annotation
   * @param structure          referenced structure
   */
  public static void addWebServiceClassesToStructure(String baseUrl,
                                                     Set<CtClass> webServiceClasses,
                                                     Structure structure)
      throws ClassNotFoundException, NotFoundException, CannotCompileException {

    CtClass interfaceClass;
    CtMethod serviceMethod, interfaceMethod;
    Method method;
    WebService webService; // annotation in service class
    Operation operation;
    String interfaceName, serviceName, parentPath;

    // foreach service class (e.g. for each @WebService annotation)
    for (CtClass ctClass : webServiceClasses) {

      // Recomputed for each class because it is extended with the service name below. A trailing
      // slash is dropped so that joining with "/" gives no double slash: "base/" becomes "base".
      parentPath = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
      interfaceClass = null;
      serviceName = "";

      // get service path
      if (ctClass.hasAnnotation(WebService.class)) {
        webService = (WebService) ctClass.getAnnotation(WebService.class);

        if (webService.endpointInterface().isEmpty()) {
          // Classes whose @WebService names no endpoint interface add nothing to the structure.
          continue; // TODO: ignore this, because in this case all public methods will be exposed
        }

        // get and check interface name
        // TODO: If the endpoint interface is not referenced explicitly, use interface of the class
        interfaceName = webService.endpointInterface();
        interfaceClass = ClassPool.getDefault().get(interfaceName);

        // check for service name annotation, otherwise use class name
        if (webService.serviceName().equals("")) {
          serviceName = ctClass.getSimpleName();
          // For example, "Order" becomes "OrderService", while "OrderService" stays as it is.
          if (!ctClass.getSimpleName().endsWith("Service")) {
            serviceName = serviceName + "Service";
          }
        } else {
          serviceName = webService.serviceName();
        }

        // build endpoint path
        parentPath = parentPath + "/" + serviceName;
      }

      // initialize service class
      Service service = new Service();

      // serviceName stays empty only when the class has no @WebService annotation. Names go
      // through makeNameASPConform because AspGenerator writes them unquoted into ASP facts.
      if (serviceName.equals("")) {
        service.setName(ASPUtil.makeNameASPConform(ctClass.getSimpleName()));
      } else {
        service.setName(ASPUtil.makeNameASPConform(serviceName));
      }

      // foreach method (combine interface methods and methods from class)
      for (Map.Entry<String, Map<String, CtMethod>> entry : combineInterfaceAndClassMethods(ctClass,
          interfaceClass).entrySet()) {

        serviceMethod = entry.getValue().get("service");
        interfaceMethod = entry.getValue().get("interface");
        // A method the class inherits is looked up in its superclasses.
        if (serviceMethod == null) {
          serviceMethod = ctClass.getMethod(interfaceMethod.getName(), interfaceMethod.getSignature());
        }

        // get webmethod annotation and discard if the exclude flag is set
        // A class method outside the endpoint interface is a helper and is skipped too.
        if ((interfaceClass != null && interfaceMethod == null) || !checkWebMethodAnnotation(serviceMethod, interfaceMethod)) {
          continue;
        }

        // init method
        method = new Method(serviceMethod.getName());

        // get and set path and request method
        setPathAndRequestMethod(parentPath, serviceMethod, interfaceMethod, method);

        // set return type from the service class
        method.setReturnType(
            JsonGenerator.getType(serviceMethod.getReturnType(), serviceMethod, structure));

        // set method description from Operation annotation. Prefer service class.
        if (serviceMethod.hasAnnotation(Operation.class)) {
          operation = (Operation) serviceMethod.getAnnotation(Operation.class);
          // A class-side @Operation wins even when its description is empty. The method name is
          // the fallback only when neither side has @Operation.
          method.setContext(operation.description());
        } else if (interfaceMethod != null && interfaceMethod.hasAnnotation(Operation.class)) {
          operation = (Operation) interfaceMethod.getAnnotation(Operation.class);
          method.setContext(operation.description());
        } else {
          // fall back to the method name as description
          method.setContext(method.getName());
        }

        // add parameter for method
        if (serviceMethod.getParameterTypes().length > 0) {
          // Methods without parameters keep their parameter list unset, and AspGenerator adds
          // parameter rules only when some method has a non-null list.
          List<Type> parameters = new ArrayList<>();
          Object[][] serviceParameterAnnotations = serviceMethod.getParameterAnnotations();
          // Without an interface method, an array of empty annotation arrays of the same length
          // keeps index i valid and contributes no annotations.
          Object[][] interfaceParameterAnnotations = interfaceMethod != null
              ? interfaceMethod.getParameterAnnotations()
              : new Object[serviceParameterAnnotations.length][0];
          // foreach parameter (name, type; annotations from interface and class)
          for (int i = 0; i < serviceMethod.getParameterTypes().length; i++) {
            // Parameter names come from the LocalVariableTable attribute of the class method, found
            // by slot; without the table they are arg0, arg1, ...
            Type parameter = getTypeForParameterWithAnnotationCheck(serviceParameterAnnotations[i],
                interfaceParameterAnnotations[i],
                ByteUtil.getParameterName(serviceMethod, i));
            parameter.setType(
                JsonGenerator.getType(serviceMethod.getParameterTypes()[i], null, structure));
            parameters.add(parameter);
          }

          if (!parameters.isEmpty()) {
            method.setParameters(parameters);
          }
        }

        // add method to service
        service.getMethods().add(method);
      }

      // add service to structure
      structure.getServices().add(service);
    }
  }
}
