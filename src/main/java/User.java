/*
 * Per-user record holding a password hash and the mutable role and token sets that AuthAPI edits
 * directly through the getters.
 */
import java.util.HashSet;
import java.util.Set;

public class User {
    private String name;
    private String password;
    private Set<Role> roleSet;
    private Set<Token> tokenSet;

    User(String name, String password) {
        this.name = name;
        this.password = password;
        this.roleSet = new HashSet<>();
        this.tokenSet = new HashSet<>();
    }

    public Set<Role> getRoleSet() {
        return roleSet;
    }

    public Set<Token> getTokenSet() {
        return tokenSet;
    }

    public boolean isPasswordCorrect(String password) {
        // Plain string equality on the Base64 hashes, so the caller must hash the attempt first.
        return this.password.equals(password);
    }
}
