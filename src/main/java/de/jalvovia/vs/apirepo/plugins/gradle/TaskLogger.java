/*
 * Prints and builds messages in one format, an icon, four spaces, then the text: log writes to
 * standard output, err to standard error, and ex returns, without throwing, a GradleException that
 * carries the cause.
 */
package de.jalvovia.vs.apirepo.plugins.gradle;

import org.gradle.api.GradleException;

public class TaskLogger {

    public static void log(String icon, String message) {
        System.out.println(icon + "    " + message);
    }

    public static void err(String icon, String message) {
        System.err.println(icon + "    " + message);
    }

    public static GradleException ex(String icon, String message, Exception e) {
        if (e != null) {
            // The cause's message goes after a newline and arrow, e.g. "Aborting...with
            // submessage:\n->\tfile not found".
            message = message + "with submessage:\n" + "->\t" + e.getMessage();
        }
        return new GradleException(icon + "    " + message, e);
    }
}
