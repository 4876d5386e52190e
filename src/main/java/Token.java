/*
 * Pairs a token ID with its issue instant and stays valid for two hours on the injected clock.
 */
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class Token {
    private String tokenId;
    private Instant timestamp;
    private Clock clock;

    Token(String tokenId, Clock clock) {
        this.tokenId = tokenId;
        this.timestamp = Instant.now(clock);
        this.clock = clock;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getTokenId() {
        return tokenId;
    }

    public boolean isValidToken() {
        // Strict comparison: a token issued at 10:00 is valid at 11:59:59 but not at exactly
        // 12:00.
        return Instant.now(clock).isBefore(timestamp.plus(2, ChronoUnit.HOURS));
    }
}
