package de.jalvovia.vs.apirepo.plugins.definitionGenerator;

public class ASPUtil {

    /**
     * Makes a name usable as an ASP constant: a lower-case first letter, and only letters, digits
     * and underscores. "String" gives "string", "Order$Item" gives "order_Item".
     */
    public static String makeNameASPConform(String name) {
        String result = name.replaceAll("[^a-zA-Z0-9_]", "_");
        if (result.isEmpty() || !Character.isLetter(result.charAt(0))) result = "n" + result;
        return result.substring(0, 1).toLowerCase() + result.substring(1);
    }
}
