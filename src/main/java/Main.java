/*
 * Creates an authenticator on the system clock and registers one user.
 */
import java.time.Clock;

public class Main {
    public static void main(String[] args) throws Exception {
        AuthAPI authAPI = new AuthAPI(Clock.systemDefaultZone());
        authAPI.createUser("test1", "test1");
    }
}
