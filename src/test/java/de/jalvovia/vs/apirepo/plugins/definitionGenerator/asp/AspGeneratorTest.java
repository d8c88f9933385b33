/*
 * Builds two Structures by hand, each with one service called userService, and gives the newer and
 * the older one to AspGenerator.getProgram. The tests check the ASP program text, including facts
 * tagged 0 for the newer structure and 1 for the older one, and that parameter and complexType
 * facts are absent when there is nothing for them. solve runs clingo on the program and the tests
 * check the add, remove and change atoms in its answer.
 */
package de.jalvovia.vs.apirepo.plugins.definitionGenerator.asp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import de.jalvovia.vs.apirepo.model.structure.Method;
import de.jalvovia.vs.apirepo.model.structure.Service;
import de.jalvovia.vs.apirepo.model.structure.Structure;
import de.jalvovia.vs.apirepo.model.structure.Type;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class AspGeneratorTest {

    /**
     * The original flag marks the newer structure; the tests pass true for it and false for the
     * older one.
     */
    private static Structure structure(boolean original, Method... methods) {
        Structure structure = new Structure(original);
        Service service = new Service();
        service.setName("userService");
        service.getMethods().addAll(Arrays.asList(methods));
        structure.getServices().add(service);
        return structure;
    }

    /**
     * Path is derived from the name, so methods with the same name get the same path in both
     * structures.
     */
    private static Method method(String name, String returnType) {
        Method method = new Method(name);
        method.setPath("http://localhost/users/" + name);
        method.setRequestMethod("get");
        method.setReturnType(returnType);
        return method;
    }

    @Test
    public void programNamesAddedRemovedAndChangedMethods() throws Exception {
        // getUser changes its return type, listUsers exists only in the newer structure and
        // deleteUser only in the older one.
        Structure newest = structure(true, method("getUser", "array(user)"), method("listUsers", "user"));
        Structure older = structure(false, method("getUser", "user"), method("deleteUser", "void"));

        String program = new AspGenerator().getProgram(newest, older);

        // Facts of the newer structure carry 0 as their last argument, those of the older
        // structure carry 1.
        assertTrue(program.contains("method(listUsers, userService, 0).\n"));
        assertTrue(program.contains("returnType(array(user), getUser, userService, 0).\n"));
        assertTrue(program.contains("method(deleteUser, userService, 1).\n"));
        assertTrue(program.contains("returnType(user, getUser, userService, 1).\n"));
        assertTrue(program.contains("remove(method(Name, Service, T2)) :-"));
        assertTrue(program.contains("add(method(Name, Service, T2)) :-"));
        assertTrue(program.contains("change(Origin, Target, returnType, Method, Service) :-"));
        // no parameters or complex types anywhere, so their rules stay out
        assertFalse(program.contains("parameter("));
        assertFalse(program.contains("complexType("));

        List<String> answer = solve(program);
        // clingo prints atoms without spaces after commas, unlike the program text asserted above.
        assertTrue(answer.toString(), answer.contains("remove(method(deleteUser,userService,1))"));
        // The expected add atom carries 1, matching the T2 in the rule head add(method(Name,
        // Service, T2)).
        assertTrue(answer.toString(), answer.contains("add(method(listUsers,userService,1))"));
        assertTrue(answer.toString(), answer.contains("change(array(user),user,returnType,getUser,userService)"));
        // Only the return-type change is expected: exactly one change atom.
        assertEquals(1, answer.stream().filter(atom -> atom.startsWith("change(")).collect(Collectors.toList()).size());
    }

    @Test
    public void anAddedParameterBesideARetypedOneIsNoRename() throws Exception {
        // The newer method has a:int and b:string, the older one has b:int.
        Method newest = method("getUser", "user");
        newest.setParameters(Arrays.asList(parameter("a", "int"), parameter("b", "string")));
        Method older = method("getUser", "user");
        older.setParameters(Arrays.asList(parameter("b", "int")));

        List<String> answer = solve(new AspGenerator().getProgram(structure(true, newest), structure(false, older)));
        assertTrue(answer.toString(), answer.contains("add(parameter(a,int,true,getUser,userService,1))"));
        // b is expected as retyped from string to int and a as added, with no parameterName
        // change, so a is not taken as b renamed.
        assertTrue(answer.toString(), answer.contains("change(b,string,int,parameterType,getUser,userService)"));
        assertFalse(answer.toString(), answer.stream().anyMatch(atom -> atom.contains("parameterName")));
    }

    private static Type parameter(String name, String type) {
        Type parameter = new Type(name);
        parameter.setType(type);
        return parameter;
    }

    /** The atoms of the program's answer, from clingo when it is installed. */
    private static List<String> solve(String program) throws Exception {
        // The test is skipped rather than failed when clingo is missing from that path; the
        // process below is started by name only.
        assumeTrue("clingo is installed", new File("/usr/bin/clingo").exists());
        File file = File.createTempFile("program", ".lp");
        Files.write(file.toPath(), program.getBytes("UTF-8"));
        // --outf=0 selects plain text output and -V0 cuts it down, so splitting on whitespace
        // yields the answer's atoms as separate strings.
        Process clingo = new ProcessBuilder("clingo", "--outf=0", "-V0", file.getPath()).start();
        // All output is read before waitFor, so clingo cannot block on a full output pipe.
        List<String> answer = Arrays.asList(new String(clingo.getInputStream().readAllBytes(), "UTF-8").split("\\s+"));
        clingo.waitFor();
        return answer;
    }
}
