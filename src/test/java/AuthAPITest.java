/*
 * Unit tests for AuthAPI, each starting from a fresh instance built on a hand-driven clock. Tests
 * create users and roles, link them, sign in for tokens and then query or end those tokens. Each
 * failure is checked by its exact exception message. Token expiry is tested by moving the clock
 * rather than waiting, so results do not depend on wall time.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AuthAPITest {
    /**
     * A clock that stands still until the test moves it.
     */
    private static class TestClock extends Clock {
        /**
         * Fixed starting instant, so every test begins at the same moment and expiry arithmetic is
         * exact.
         */
        private Instant now = Instant.parse("2026-01-01T00:00:00Z");

        /**
         * Moves time forward by the given amount; nothing else changes the instant, so time only
         * moves when a test calls this.
         */
        void advance(Duration duration) {
            now = now.plus(duration);
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returns the same clock and ignores the zone, so the instant seen through any derived
            // clock stays the one the test controls.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    private final TestClock clock = new TestClock();
    /**
     * The API gets this clock, so its token ages follow advance() and not real time.
     */
    private final AuthAPI api = new AuthAPI(clock);

    private static void fails(String message, Executable call) {
        // Accepts any Exception type but requires the message to match exactly, so changing a
        // message text in AuthAPI breaks these tests.
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    void createUserRejectsDuplicateName() throws Exception {
        api.createUser("alice", "pw");
        fails("User with name alice already exists", () -> api.createUser("alice", "other"));
        // Signing in with the first password after the rejected duplicate shows the failed call
        // left the original user intact.
        api.authenticate("alice", "pw");
    }

    @Test
    void deleteUserEndsTokensAndReleasesRoles() throws Exception {
        api.createUser("alice", "pw");
        api.createRole("admin");
        api.addRoleIntoUser("alice", "admin");
        String token = api.authenticate("alice", "pw");
        api.deleteUser("alice");
        // A token issued before deletion must be refused afterwards.
        fails("Token access denied.", () -> api.listUserAllRoles(token));
        // The role can still be deleted after its holder is gone, and the second deleteUser shows
        // the user record is gone too.
        api.deleteRole("admin");
        fails("User with name alice does not exist", () -> api.deleteUser("alice"));
    }

    @Test
    void createRoleRejectsDuplicateName() throws Exception {
        api.createRole("admin");
        fails("Role with name admin already exists", () -> api.createRole("admin"));
    }

    @Test
    void deleteRoleRemovesItFromEveryUser() throws Exception {
        api.createUser("alice", "pw");
        api.createUser("bob", "pw");
        api.createRole("admin");
        api.createRole("dev");
        api.addRoleIntoUser("alice", "admin");
        api.addRoleIntoUser("alice", "dev");
        api.addRoleIntoUser("bob", "admin");
        String alice = api.authenticate("alice", "pw");
        String bob = api.authenticate("bob", "pw");
        api.deleteRole("admin");
        // Deleting a role strips it from each holder but leaves their other roles.
        assertEquals(List.of("dev"), api.listUserAllRoles(alice));
        assertEquals(List.of(), api.listUserAllRoles(bob));
        fails("Role with name admin does not exist", () -> api.deleteRole("admin"));
    }

    @Test
    void addRoleIntoUserChecksNamesAndAddsOnce() throws Exception {
        api.createUser("alice", "pw");
        api.createRole("admin");
        fails("User with name bob does not exist", () -> api.addRoleIntoUser("bob", "admin"));
        fails("Role with name dev does not exist", () -> api.addRoleIntoUser("alice", "dev"));
        api.addRoleIntoUser("alice", "admin");
        // Adding the same role twice must still leave one entry, as the single-element list below
        // checks.
        api.addRoleIntoUser("alice", "admin");
        assertEquals(List.of("admin"), api.listUserAllRoles(api.authenticate("alice", "pw")));
    }

    @Test
    void authenticateChecksPasswordAndGivesNewTokens() throws Exception {
        api.createUser("alice", "pw");
        fails("User with name alice and password does not match", () -> api.authenticate("alice", "wrong"));
        fails("User with name bob does not exist", () -> api.authenticate("bob", "pw"));
        String first = api.authenticate("alice", "pw");
        String second = api.authenticate("alice", "pw");
        // Each sign-in yields a distinct token, and both stay usable together.
        assertNotEquals(first, second);
        assertEquals(List.of(), api.listUserAllRoles(first));
        assertEquals(List.of(), api.listUserAllRoles(second));
    }

    @Test
    void invalidateEndsTokenOnce() throws Exception {
        api.createUser("alice", "pw");
        String token = api.authenticate("alice", "pw");
        api.invalidate(token);
        fails("Token access denied.", () -> api.listUserAllRoles(token));
        // A second invalidate fails with a message that embeds the token text.
        fails("Given token " + token + " is an invalid token.", () -> api.invalidate(token));
    }

    @Test
    void checkRoleAccessAnswersUntilTokenIsTwoHoursOld() throws Exception {
        api.createUser("alice", "pw");
        api.createRole("admin");
        api.createRole("dev");
        api.addRoleIntoUser("alice", "admin");
        String token = api.authenticate("alice", "pw");
        assertTrue(api.checkRoleAccess(token, "admin"));
        assertFalse(api.checkRoleAccess(token, "dev"));
        fails("Role with name ops does not exist", () -> api.checkRoleAccess(token, "ops"));
        fails("Token access denied.", () -> api.checkRoleAccess("unknown", "admin"));
        // After one hour 59 minutes 59 seconds the token still answers.
        clock.advance(Duration.ofHours(2).minusSeconds(1));
        assertTrue(api.checkRoleAccess(token, "admin"));
        // One more second brings its age to exactly two hours, which already counts as expired, so
        // the limit is exclusive.
        clock.advance(Duration.ofSeconds(1));
        fails("Token is expired", () -> api.checkRoleAccess(token, "admin"));
        // After the expiry error the token is refused as unknown, so the expired check also
        // removes the token.
        fails("Token access denied.", () -> api.checkRoleAccess(token, "admin"));
    }

    @Test
    void listUserAllRolesGivesHeldRoleNames() throws Exception {
        api.createUser("alice", "pw");
        api.createRole("admin");
        api.createRole("dev");
        api.createRole("ops");
        api.addRoleIntoUser("alice", "admin");
        api.addRoleIntoUser("alice", "dev");
        String token = api.authenticate("alice", "pw");
        // Sorting makes the comparison independent of the order the roles come back in, and the
        // unassigned role ops must not appear.
        assertEquals(List.of("admin", "dev"), api.listUserAllRoles(token).stream().sorted().toList());
    }
}
