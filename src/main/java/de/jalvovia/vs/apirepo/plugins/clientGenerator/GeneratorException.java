/*
 * Checked exception that carries only a message, with no cause.
 */
package de.jalvovia.vs.apirepo.plugins.clientGenerator;

public class GeneratorException extends Exception {
    public GeneratorException(String message) {
        super(message);
    }
}
