/*
 * Serves a REST API under /api/users from an in-memory map keyed by user id: POST stores a user,
 * GET /{id} looks one up by id, and GET with a name parameter lists every stored user whose name
 * matches exactly.
 */
package org.example.users;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.*;

@RestController
@RequestMapping("/api/users")
public class UserController {
    /**
     * Lives only as long as the controller instance; the concurrent map lets simultaneous requests
     * read and write it.
     */
    private final Map<Long, User> users = new ConcurrentHashMap<>();

    @GetMapping("/{id}")
    public User getUser(@PathVariable long id) {
        return users.get(id);
    }

    @GetMapping
    public List<User> findUsers(@RequestParam String name) {
        return users.values().stream().filter(u -> u.getName().equals(name)).collect(Collectors.toList());
    }

    @PostMapping
    public User addUser(@RequestBody User user) {
        // A user posted with an id that is already stored replaces the earlier entry under that
        // key.
        users.put(user.getId(), user);
        return user;
    }
}
