/*
 * Keeps users, roles and login tokens in memory and answers whether a token's holder has a role.
 * Four maps hold the shared state: users by name, token IDs to user names, role names to member
 * user names, and per-user salts. Each User also holds its own Role and Token objects, and every
 * method that changes state updates both sides so the maps and the per-user sets agree. A user
 * must be created and then authenticated to get a token, which later calls pass in to check or
 * list roles. Passwords are kept only as salted PBKDF2 hashes, and tokens expire according to the
 * injected clock.
 */
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AuthAPI {
    /**
     * Work factor and output size for PBKDF2; 256 bits give 32 bytes, which Base64 turns into a
     * 44-character stored hash.
     */
    private static final int PASSWORD_HASH_ITERATIONS = 210000;
    private static final int PASSWORD_HASH_BITS = 256;
    /**
     * Each user gets a fresh random 16-byte salt, so equal passwords give different stored hashes.
     */
    private static final int PASSWORD_SALT_BYTES = 16;

    private final Map<String, User> userMap;
    private final Map<String, String> tokenMap;
    /**
     * Holds member user names rather than Role objects, and is kept in step with each User's role
     * set.
     */
    private final Map<String, Set<String>> roleMap;
    /**
     * Salt needed to recompute a user's hash at login; it is removed together with the user.
     */
    private final Map<String, byte[]> saltMap;
    /**
     * Injected so that token creation and expiry can be driven by a fixed or test clock.
     */
    private final Clock clock;

    AuthAPI(Clock clock) {
        userMap = new HashMap<>();
        tokenMap = new HashMap<>();
        roleMap = new HashMap<>();
        saltMap = new HashMap<>();
        this.clock = clock;
    }

    // userName => User
    // tokenId => userName
    // roleName => userNames

    /**
     * create/delete users, roles, tokens
     */
    public void createUser(String userName, String password) throws Exception {
        if (hasUser(userName))
            throw new Exception(String.format("User with name %s already exists", userName));

        byte[] salt = new byte[PASSWORD_SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        // The hash is computed before either map is written, so a hashing failure leaves no
        // half-created user.
        User user = new User(userName, hashPassword(password, salt));
        saltMap.put(userName, salt);
        userMap.put(userName, user);
    }


    public void deleteUser(String userName) throws Exception {
        if (!hasUser(userName))
            throw new Exception(String.format("User with name %s does not exist", userName));
        User userToBeDeleted = userMap.get(userName);

        // Drops the name from every role's member set before the user disappears.
        Set<Role> roleSet = userToBeDeleted.getRoleSet();
        for (Role role: roleSet) {
            removeUsersFromRoleSet(userName, role);
        }

        // invalidate() removes from the user's token set, so iterate over a copy
        Set<Token> tokenSet = new HashSet<>(userToBeDeleted.getTokenSet());
        for (Token token: tokenSet) {
            invalidate(token.getTokenId());
        }

        userMap.remove(userName);
        saltMap.remove(userName);
    }


    public void createRole(String roleName) throws Exception {
        if (roleMap.containsKey(roleName))
            throw new Exception(String.format("Role with name %s already exists", roleName));

        roleMap.put(roleName, new HashSet<>());
    }


    public void deleteRole(String roleName) throws Exception {
        if (!roleMap.containsKey(roleName))
            throw new Exception(String.format("Role with name %s does not exist", roleName));

        // Each member's User loses its matching Role object; the member set itself is discarded
        // along with the role.
        Set<String> usersWithRole = roleMap.get(roleName);
        for (String userName: usersWithRole) {
            removeRoleForGivenUser(userName, roleName);
        }

        roleMap.remove(roleName);
    }



    /**
     * add roles into users
     */
    public void addRoleIntoUser(String userName, String roleName) throws Exception {
        if (!hasUser(userName))
            throw new Exception(String.format("User with name %s does not exist", userName));

        if (!hasRole(roleName))
            throw new Exception(String.format("Role with name %s does not exist", roleName));

        User user = userMap.get(userName);
        // Role has no equals(), so avoid adding the same role name twice
        boolean alreadyHasRole = false;
        for (Role role: user.getRoleSet()) {
            if (role.getRoleName().equals(roleName)) {
                alreadyHasRole = true;
                break;
            }
        }
        if (!alreadyHasRole)
            user.getRoleSet().add(new Role(roleName));
        // The member set holds names, so repeating this call for the same pair changes nothing.
        roleMap.get(roleName).add(userName);
    }


    /**
     * generate and delete tokens
     */
    public String authenticate(String userName, String password) throws Exception {
        if (!hasUser(userName))
            throw new Exception(String.format("User with name %s does not exist", userName));
        if (!isPasswordCorrect(userName, password))
            throw new Exception(String.format("User with name %s and password does not match", userName));

        // Retries until the ID is unused, so one ID is never mapped to two users.
        String tokenId = generateRandomKey();
        while (tokenMap.containsKey(tokenId))
            tokenId = generateRandomKey();

        // Registers the token both in the global map and in the user's own set; invalidate()
        // undoes both.
        tokenMap.put(tokenId, userName);
        addTokenForGivenUser(userName, tokenId);
        return tokenId;
    }


    public void invalidate(String token) throws Exception {
        if (!tokenMap.containsKey(token))
            throw new Exception(String.format("Given token %s is an invalid token.", token));

        String userName = tokenMap.get(token);
        removeTokenForGivenUser(userName, token);
        tokenMap.remove(token);
    }


    /**
     * check roles
     */
    public boolean checkRoleAccess(String token, String roleName) throws Exception {
        // Role existence is checked first, so an unknown role fails before the token is even
        // looked up.
        if (!hasRole(roleName))
            throw new Exception(String.format("Role with name %s does not exist", roleName));

        // May invalidate the token and throw if it has expired.
        User user = getUserByToken(token);
        for (Role role: user.getRoleSet()) {
            if (role.getRoleName().equals(roleName))
                return true;
        }

        return false;
    }


    public List<String> listUserAllRoles(String token) throws Exception {
        User user = getUserByToken(token);
        Set<Role> roleSet = user.getRoleSet();
        List<String> result = new ArrayList<>();
        // The order follows HashSet iteration and is not stable between calls.
        roleSet.forEach(role -> result.add(role.getRoleName()));
        return result;
    }


    /**
     * Helper functions
     */
    private boolean hasUser(String userName) {
        return userMap.containsKey(userName);
    }


    private boolean hasRole(String roleName) {
        return roleMap.containsKey(roleName);
    }


    private String hashPassword(String password, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, PASSWORD_HASH_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // Returns the derived key as Base64 text, the form stored in User and compared at
            // login.
            return Base64.getEncoder().encodeToString(factory.generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            // Wipes the spec's copy of the password characters whether or not derivation
            // succeeded.
            spec.clearPassword();
        }
    }


    private String generateRandomKey() {
        // Decimal form of a random signed long, so an ID may start with a minus sign and be up to
        // 20 characters long.
        return String.valueOf(new SecureRandom().nextLong());
    }


    private User getUserByToken(String token) throws Exception {
        if (!tokenMap.containsKey(token))
            throw new Exception("Token access denied.");
        String userName = tokenMap.get(token);
        User user = userMap.get(userName);

        Token tokenObj = null;
        // Token has no equals(), so the matching object is found by comparing IDs.
        for (Token userToken: user.getTokenSet()) {
            if (userToken.getTokenId().equals(token)) {
                tokenObj = userToken;
                break;
            }
        }

        if (tokenObj == null)
            throw new Exception("Token access denied.");
        // An expired token is removed on its first use, so later calls treat it as unknown.
        if (!tokenObj.isValidToken()) {
            invalidate(token);
            throw new Exception("Token is expired");
        }
        return user;
    }


    private void removeUsersFromRoleSet(String userName, Role role) {
        if (roleMap.containsKey(role.getRoleName())) {
            Set<String> userSet = roleMap.get(role.getRoleName());
            if (userSet.contains(userName)) {
                userSet.remove(userName);
            }
        }
    }


    private void removeRoleForGivenUser(String userName, String roleName) {
        User curUser = userMap.get(userName);
        for (Role role: curUser.getRoleSet()) {
            if (role.getRoleName().equals(roleName)) {
                // Breaking right after the removal stops iteration over the changed set.
                curUser.getRoleSet().remove(role);
                break;
            }
        }
    }


    private void removeTokenForGivenUser(String userName, String token) {
        User curUser = userMap.get(userName);
        for (Token tokenObj: curUser.getTokenSet()) {
            if (tokenObj.getTokenId().equals(token)) {
                curUser.getTokenSet().remove(tokenObj);
                break;
            }
        }
    }


    private void addTokenForGivenUser(String userName, String token) {
        User curUser = userMap.get(userName);
        curUser.getTokenSet().add(new Token(token, clock));
    }


    private boolean isPasswordCorrect(String userName, String password) {
        User user = userMap.get(userName);
        // Rehashes the attempt with the stored salt and compares the Base64 strings.
        return user.isPasswordCorrect(hashPassword(password, saltMap.get(userName)));
    }

    /**
     * Size accessors visible to subclasses and same-package code.
     */
    protected int getUserMapSize() {
        return userMap.size();
    }

    protected int getRoleMapSize() {
        return roleMap.size();
    }
}
