/**
 * Holds a role name; two Role objects are equal only by identity.
 */
public class Role {
    private String roleName;
    Role(String name) {
        roleName = name;
    }

    public String getRoleName() {
        return roleName;
    }
}
