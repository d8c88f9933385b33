/*
 * Turns one or more API structures into a single answer-set program, with each structure written
 * as a block of facts tagged with version 0 or 1 and followed by rules that derive add, remove and
 * change atoms by comparing the two versions. getProgram drives the flow: it calls asp for every
 * structure and then encoding, which takes its rule text from getRules. getRules scans the same
 * structures to decide which optional rule groups to include, so the rules only mention kinds of
 * facts that the data can produce. The #show directives limit the visible answer to the diff
 * atoms.
 */
package de.jalvovia.vs.apirepo.plugins.definitionGenerator.asp;

import de.jalvovia.vs.apirepo.model.structure.ComplexType;
import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Generator for Answer-Set-Programming
 * Creates ASP facts for API structures and the rules to detect added, removed and changed entities
 */
public class AspGenerator {


  /**
   * Returns asp program representation and encoding for structure
   *
   * @param structures api representations to be converted
   * @return ASP program representation for structure
   */
  public String getProgram(Structure... structures) {
    // Facts from all structures are concatenated in argument order; each block carries its own
    // version number, and ASP does not depend on fact order, so that order does not change the
    // derived diff.
    StringBuilder sb = new StringBuilder();

    for (Structure structure : structures) {

      // The null list is replaced in place on the caller's structure before anything reads it,
      // because asp iterates it and getRules calls stream on it through flatMap, and both would
      // throw on null.
      if (structure.getServices() == null) {
        structure.setServices(new LinkedList<>());
      }

      String asp = asp(structure);
      sb.append(asp);
    }

    String facts = sb.toString();

    // The encoding is built from the same structures array after all facts, so its optional rules
    // match the facts just emitted.
    return facts + encoding(structures);
  }


  // TODO move encoding to external file

  private String encoding(Structure[] structures) {
    // #show hides helper atoms such as existedName and version; change/5 covers paths, request
    // methods, return types, method contexts, parameter renames and complex-type members, while
    // change/6 covers parameter type, required flag and parameter context.
    return "% encoding\n"
        + getRules(structures)
        + "#show change/5.\n"
        + "#show change/6.\n"
        + "#show remove/1.\n"
        + "#show add/1.\n";
  }


  /**
   * Returns asp program representation for structure
   *
   * @param structure api representation to be converted
   * @return ASP program representation for structure
   */
  public String asp(Structure structure) {
    // Only two version numbers exist: an original structure gets 0 and any other gets 1, so
    // several non-original structures passed together share version 1 and their facts merge.
    StringBuilder stringBuilder = new StringBuilder();
    //             Marker to distinguish new and old version
    int number = structure.isOriginal() ? 0 : 1;
    String comment = structure.isOriginal() ? "% new version" : "% other version";

    // The header starts with %, so ASP treats it as a comment and it only labels the block.
    stringBuilder.append(comment).append("\n");

    for (Service service : structure.getServices()) {

      // The version fact is emitted together with each service, so a structure without services
      // yields no version atom, and since every rule needs version(T1) and version(T2) with T2 >
      // T1, no diff is derived at all.
      stringBuilder.append(service(service.getName(), number));

      for (Method method : service.getMethods()) {

        stringBuilder.append(method(method.getName(), service.getName(), number));

        // Null contexts produce no fact, which matches the check in getRules that adds the
        // method-context rules only when some method has a context.
        if (method.getContext() != null) {
          stringBuilder.append(context(method.getContext(), method.getName(), service.getName(), number));
        }

        stringBuilder.append(path(method.getPath(), method.getName(), service.getName(), number));
        stringBuilder.append(requestMethod(method.getRequestMethod(), method.getName(), service.getName(), number));

        stringBuilder.append(returnType(method.getReturnType(), method.getName(), service.getName(), number));

        if (method.getParameters() != null) {
          for (Type parameter : method.getParameters()) {

            // %b prints the required flag as true or false, which ASP reads as constants; names
            // and types are printed unquoted, so they must already be valid ASP terms.
            stringBuilder.append(parameter(parameter.getName(), parameter.getType(), parameter.isRequired(), method.getName(), service.getName(), number));

            // Parameter contexts use the five-argument overload, so ASP keeps them apart from
            // method contexts as context/5 versus context/4.
            if (parameter.getContext() != null) {
              stringBuilder.append(context(parameter.getContext(), parameter.getName(), method.getName(), service.getName(), number));
            }
          }
        }

        stringBuilder.append("\n");
      }
      stringBuilder.append("\n");
    }

    // Complex types follow all services with one type fact per member; this list is iterated here
    // and sized in getRules, so it must not be null.
    for (ComplexType complexType : structure.getComplexTypes()) {
      stringBuilder.append(complexType(complexType.getName(), number));

      for (Type type : complexType.getTypes()) {
        stringBuilder.append(type(type.getName(), type.getType(), complexType.getName(), number));
      }

      stringBuilder.append("\n");
    }

    return stringBuilder.toString();
  }


  /*
  General Snippets for different entities and their attributes
   */

  private String service(String serviceName, int number) {
    // %<d reuses the previous argument, so service S with number 1 gives service(S, 1) and
    // version(1); the version fact repeats for each service, which ASP treats as one atom.
    return String.format("service(%s, %d).\n" +
            "version(%<d).\n",
        serviceName, number);
  }

  /**
   * The description is written as a quoted ASP string, while method and service names stay
   * constants, for example context("Returns x", getX, UserService, 0).
   */
  private String context(String context, String name, String service, int number) {
    return String.format("context(\"%s\", %s, %s, %d).\n",
        context, name, service, number);
  }

  /**
   * Create context with additional entity (e.g parameter)
   */
  private String context(String context, String parameterName, String methodName, String service, int number) {
    return String.format("context(\"%s\", %s, %s, %s, %d).\n",
        context, parameterName, methodName, service, number);
  }

  private String method(String methodName, String serviceName, int number) {
    return String.format("method(%s, %s, %d).\n",
        methodName, serviceName, number);
  }

  /**
   * The path is written as a quoted string, so slashes and other characters in it do not have to
   * form an ASP constant.
   */
  private String path(String path, String methodName, String serviceName, int number) {
    return String.format("path(\"%s\", %s, %s, %d).\n",
        path, methodName, serviceName, number);
  }

  private String requestMethod(String requestMethod, String methodName, String serviceName, int number) {
    return String.format("requestMethod(%s, %s, %s, %d).\n",
        requestMethod, methodName, serviceName, number);
  }

  private String returnType(String returnType, String methodName, String serviceName, int number) {
    return String.format("returnType(%s, %s, %s, %d).\n",
        returnType, methodName, serviceName, number);
  }

  /**
   * Example: parameter(id, int, true, getUser, UserService, 1).
   */
  private String parameter(String parameterName, String parameterType, boolean required, String methodName, String serviceName, int number) {
    return String.format("parameter(%s, %s, %b, %s, %s, %d).\n",
        parameterName, parameterType, required, methodName, serviceName, number);
  }

  private String complexType(String complexTypeName, int number) {
    return String.format("complexType(%s, %d).\n",
        complexTypeName, number);
  }

  /**
   * One fact per member of a complex type: member name, its type, the owning complex type,
   * version.
   */
  private String type(String typeName, String type, String complexTypeName, int number) {
    return String.format("type(%s, %s, %s, %d).\n",
        typeName, type, complexTypeName, number);
  }


  /**
   * Returns encoding for reasoning tools
   *
   * @param structures model representation
   * @return ASP encoding rules
   */
  private String getRules(Structure[] structures) {

    // TODO use string template for rules

    // Use list of all methods to decide which optional rules are required
    List<Method> methodList = Arrays.stream(structures)
        .map(Structure::getServices)
        .flatMap(Collection::stream)
        .map(Service::getMethods)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());

    // Universal changes
    String remove = "remove(service(Service, T2)) :- service(Service, T2), not service(Service, T1), version(T1), version(T2), T2 > T1.\n" +
        "remove(method(Name, Service, T2)) :- method(Name, Service, T2), not method(Name, Service, T1), version(T1), version(T2), T2 > T1.\n" +
        "remove(path(Path, Method, Service, T2)) :- path(Path, Method, Service, T2), not path(Path, Method, Service, T1), not change(_, Path, path, Method, Service), version(T1), version(T2), T2 > T1.\n" +
        "remove(requestMethod(Request, Method, Service, T2)) :- requestMethod(Request, Method, Service, T2), not requestMethod(Request, Method, Service, T1), not change(_, Request, requestMethod, Method, Service), version(T1), version(T2), T2 > T1.\n" +
        "remove(returnType(Type, Method, Service, T2)) :- returnType(Type, Method, Service, T2), not returnType(Type, Method, Service, T1), not change(_, Type, returnType, Method, Service), version(T1), version(T2), T2 > T1.\n";

    // These rules mirror remove with the roles of the versions swapped: an atom present in version
    // 0 and missing in version 1 is added, while remove reports atoms present only in version 1.
    // For path, request method and return type, a value that is the origin of a change is not also
    // reported as added.
    String add = "add(service(Service, T2)) :- service(Service, T1), not service(Service, T2), version(T1), version(T2), T2 > T1.\n" +
        "add(method(Name, Service, T2)) :- method(Name, Service, T1), not method(Name, Service, T2), version(T1), version(T2), T2 > T1.\n" +
        "add(path(Path, Method, Service, T2)) :- path(Path, Method, Service, T1), not path(Path, Method, Service, T2), not change(Path, _, path, Method, Service), version(T1), version(T2), T2 > T1.\n" +
        "add(requestMethod(Request, Method, Service, T2)) :- requestMethod(Request, Method, Service, T1), not requestMethod(Request, Method, Service, T2), not change(Request, _, requestMethod, Method, Service), version(T1), version(T2), T2 > T1.\n" +
        "add(returnType(Type, Method, Service, T2)) :- returnType(Type, Method, Service, T1), not returnType(Type, Method, Service, T2), not change(Type, _, returnType, Method, Service), version(T1), version(T2), T2 > T1.\n";

    // A change pairs a value from version 0 with a different value from version 1 for the same
    // method and service. Example: path "/api/S/m" at 0 and "/api/S/m/op" at 1 give
    // change("/api/S/m", "/api/S/m/op", path, m, S), and the not change guards keep both path
    // atoms out of add and remove.
    String change = "change(Origin, Target, path, Method, Service) :- path(Origin, Method, Service, T1), path(Target, Method, Service, T2),  T2 > T1, Origin != Target. \n" +
        "change(Origin, Target, requestMethod, Method, Service) :- requestMethod(Origin, Method, Service, T1), requestMethod(Target, Method, Service, T2), T2 > T1, Origin != Target. \n" +
        "change(Origin, Target, returnType, Method, Service) :- returnType(Origin, Method, Service, T1), returnType(Target, Method, Service, T2), T2 > T1, Origin != Target.\n";

    // Special cases for encoding
    // check for custom changes and append encoding rules if required

    // check for changes in context of method

    if (methodList.stream().anyMatch(method -> method.getContext() != null)) {
      // Method-context rules use methodContext as the marker in the fourth argument of change/5.
      remove = remove + "remove(context(Context, Name, Service, T2)) :- context(Context, Name, Service, T2), not context(Context, Name, Service, T1), not change(Name, _, Context, methodContext, Service), version(T1), version(T2), T2 > T1.\n";
      add = add + "add(context(Context, Name, Service, T2)) :- context(Context, Name, Service, T1), not context(Context, Name, Service, T2), not change(Name, Context, _, methodContext, Service), version(T1), version(T2), T2 > T1.\n";
      change = change + "change(Name, OriginContext, TargetContext, methodContext, Service) :- context(OriginContext, Name, Service, T1), context(TargetContext, Name, Service, T2), T2 > T1, OriginContext != TargetContext.\n";
    }

    // check for changes in parameter

    if (methodList.stream().anyMatch(method -> method.getParameters() != null)) {
      // A parameter is only added or removed when its name occurs in just one version and it is
      // not part of a type, required-flag or rename change; a parameter that keeps its name but
      // changes type is reported only as a parameterType change.
      remove = remove + "remove(parameter(Name, Type, Required, Method, Service, T2)) :- parameter(Name, Type, Required, Method, Service, T2), not parameter(Name, Type, Required, Method, Service, T1), not change(Name, _, Type, parameterType, Method, Service), not change(Name, _, Required, parameterRequired, Method, Service), not change(_, Name, parameterName, Method, Service), version(T1), version(T2), not existedName(Name, Method, Service), T2 > T1.\n";
      add = add + "add(parameter(Name, Type, Required, Method, Service, T2)) :- parameter(Name, Type, Required, Method, Service, T1), not parameter(Name, Type, Required, Method, Service, T2), not change(Name, Type, _, parameterType, Method, Service), not change(Name, Required, _, parameterRequired, Method, Service),  not change(Name, _, parameterName, Method, Service), version(T1), version(T2), not existedName(Name, Method, Service), T2 > T1.\n";

      // Type and required-flag changes match parameters by name only, so a parameter whose name
      // also changes appears as a rename and not here.
      change = change + "change(Name, OriginType, TargetType, parameterType, Method, Service) :- parameter(Name, OriginType, OriginRequired, Method, Service, T1), parameter(Name, TargetType, TargetRequired, Method, Service, T2), T2 > T1, OriginType != TargetType.\n";
      change = change + "change(Name, OriginRequired, TargetRequired, parameterRequired, Method, Service) :- parameter(Name, OriginType, OriginRequired, Method, Service, T1), parameter(Name, TargetType, TargetRequired, Method, Service, T2), T2 > T1, OriginRequired != TargetRequired.\n";
      // Pairs every parameter name of version 0 that is absent from version 1 with every parameter
      // name of version 1 that is missing from version 0, whatever its type. One rename from a to b
      // yields change(a, b, parameterName, Method, Service).
      change = change + "change(OriginName, TargetName, parameterName, Method, Service) :- parameter(OriginName, OriginType, OriginRequired, Method, Service, T1), parameter(TargetName, TargetType, TargetRequired, Method, Service, T2), not existedName(OriginName, Method, Service), not existedName(TargetName, Method, Service), T2 > T1, OriginName != TargetName.\n";
      // existedName marks a parameter name found in both versions of the same method and service,
      // whatever its type or required flag.
      change = change + "existedName(OriginName, Method, Service) :- parameter(OriginName, OriginType, OriginRequired, Method, Service, T1), parameter(TargetName, TargetType, TargetRequired, Method, Service, T2), T2 > T1, OriginName == TargetName.\n";

      // Change in parameter context
      if (methodList.stream()
          .filter(method -> method.getParameters() != null)
          .map(Method::getParameters)
          .flatMap(Collection::stream)
          .anyMatch(parameter -> parameter.getContext() != null)) {

        // These rules sit inside the parameter block because they refer to the parameterName
        // change atoms defined there; the context of a renamed parameter is not reported as added
        // or removed.
        remove = remove + "remove(context(Context, Name, Method, Service, T2)) :- context(Context, Name, Method, Service, T2), not context(Context, Name, Method, Service, T1), not change(Name, _, Context, parameterContext, Method, Service), not change(_, Name, parameterName, Method, Service), version(T1), version(T2),  T2 > T1.\n";
        add = add + "add(context(Context, Name, Method, Service, T2)) :- context(Context, Name, Method, Service, T1), not context(Context, Name, Method, Service, T2), not change(Name, Context, _, parameterContext, Method, Service), not change(Name, _, parameterName, Method, Service), version(T1), version(T2),  T2 > T1.\n";

        change = change + "change(Name, OriginContext, TargetContext, parameterContext, Method, Service) :- context(OriginContext, Name, Method, Service, T1), context(TargetContext, Name, Method, Service, T2), T2 > T1, OriginContext != TargetContext.\n";
      }
    }

    // check for complex types
    if (Arrays.stream(structures).map(Structure::getComplexTypes).anyMatch(complexTypes -> complexTypes.size() > 0)) {

      // Complex-type rules are added when any structure has at least one complex type; members are
      // matched by member name and complex type, and their type values are compared.
      remove = remove + "remove(complexType(Name, T2)) :- complexType(Name, T2), not complexType(Name, T1), version(T1), version(T2), T2 > T1.\n" +
          "remove(type(Name, Type, Complextype, T2)) :- type(Name, Type, Complextype, T2), not type(Name, Type, Complextype, T1), not change(_, Type, type, Name, Complextype), version(T1), version(T2), T2 > T1.\n";

      add = add + "add(complexType(Name, T2)) :-  complexType(Name, T1), not complexType(Name, T2), version(T1), version(T2), T2 > T1.\n" +
          "add(type(Name, Type, Complextype, T2)) :- type(Name, Type, Complextype, T1), not type(Name, Type, Complextype, T2), not change(Type, _, type, Name, Complextype), version(T1), version(T2), T2 > T1.\n";

      // Example: member id typed int in version 0 and long in version 1 gives change(int, long,
      // type, id, Order), which keeps both type atoms out of add and remove.
      change = change + "change(OriginType, TargetType, type, Name, Complextype) :- type(Name, OriginType, Complextype, T1), type(Name, TargetType, Complextype, T2),T2 > T1, OriginType != TargetType.\n";
    }

    // Blank lines only separate the groups for readers; the order of rules has no effect on the
    // answer sets.
    return remove + "\n" +
        add + "\n" +
        change + "\n";
  }
}
