/*
 * Exercises the generated client for the users API: it posts a user with id 7 named Ada, then
 * fetches that user by id and searches by the same name, printing the name and the match count.
 */
package org.example.app;

import org.example.users.UserController;
import org.example.users.model.User;

/**
 * Calls the example API through the generated client (gradle generateClients run).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        UserController users = new UserController();
        User ada = new User();
        ada.setId(7L);
        ada.setName("Ada");
        users.addUser(ada);
        System.out.println("getUser(7): " + users.getUser(7L).getName());
        System.out.println("findUsers(Ada): " + users.findUsers("Ada").size() + " user(s)");
    }
}
