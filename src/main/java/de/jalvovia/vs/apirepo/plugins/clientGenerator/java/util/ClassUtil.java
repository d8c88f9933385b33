package de.jalvovia.vs.apirepo.plugins.clientGenerator.java.util;

import java.util.ArrayList;
import java.util.List;

public class ClassUtil {

    /**
     * "user" gives "User".
     */
    public static String capitalizeString(String string) {
        if (string == null || string.isEmpty()) return string;
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * Reverses the parts of a group id: "org.example" gives "example.org", the host of the JAX-WS
     * namespace.
     */
    public static String invertGroupId(String groupId) {
        String[] parts = groupId.split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            builder.append(parts[i]);
            if (i > 0) builder.append(".");
        }
        return builder.toString();
    }

    /**
     * Splits at top-level commas only: "int, map(string, int)" gives ["int", "map(string, int)"].
     */
    public static String[] getChildTypes(String types) {
        List<String> children = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int open = 0;
        for (char c : types.toCharArray()) {
            if (c == ',' && open == 0) {
                children.add(current.toString().trim());
                current = new StringBuilder();
            } else {
                if (c == '(') open++;
                if (c == ')') open--;
                current.append(c);
            }
        }
        children.add(current.toString().trim());
        return children.toArray(new String[0]);
    }
}
