/*
 * Per-tick state machine for the client side of a hello exchange. After onJoin, tick() asks the
 * caller to resend a hello on a fixed schedule until onAcknowledge, then asks for a ping every
 * PROBE_INTERVAL_TICKS ticks. It only returns actions; sending anything is left to the caller.
 */
package main.relaynm.common.client;

public final class RelayClientHandshakeState {
    // Ticks after joining at which a hello is (re)sent until the server acknowledges.
    private static final int[] RETRY_TICKS = new int[] { 0, 12, 40 };
    private static final int PROBE_INTERVAL_TICKS = 100;

    private boolean joined;
    private boolean acknowledged;
    private int ticksSinceJoin;
    private int nextRetryIndex;
    private int ticksSinceLastProbe;

    public void reset() {
        this.joined = false;
        this.acknowledged = false;
        this.ticksSinceJoin = 0;
        this.nextRetryIndex = 0;
        this.ticksSinceLastProbe = 0;
    }

    public void onJoin() {
        this.joined = true;
        this.acknowledged = false;
        this.ticksSinceJoin = 0;
        // Starting at index 1 skips the 0-tick entry, so tick() requests hellos only at ticks 12
        // and 40 after join; the first tick raises ticksSinceJoin to 1.
        this.nextRetryIndex = 1;
        this.ticksSinceLastProbe = 0;
    }

    public void onAcknowledge() {
        this.acknowledged = true;
        // Pushing the index past the table ends hello retries, and the ping counter restarts, so
        // the first ping comes 100 ticks after acknowledgement.
        this.nextRetryIndex = RETRY_TICKS.length;
        this.ticksSinceLastProbe = 0;
    }

    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    public TickAction tick() {
        if (!this.joined) {
            return TickAction.NONE;
        }

        this.ticksSinceJoin++;
        // Once both retries are used without acknowledgement, every later tick returns NONE until
        // onJoin or reset.
        if (!this.acknowledged
                && this.nextRetryIndex < RETRY_TICKS.length
                && this.ticksSinceJoin >= RETRY_TICKS[this.nextRetryIndex]) {
            this.nextRetryIndex++;
            return TickAction.SEND_HELLO;
        }

        if (this.acknowledged) {
            this.ticksSinceLastProbe++;
            if (this.ticksSinceLastProbe >= PROBE_INTERVAL_TICKS) {
                this.ticksSinceLastProbe = 0;
                return TickAction.SEND_PING;
            }
        }

        return TickAction.NONE;
    }

    public enum TickAction {
        NONE,
        SEND_HELLO,
        SEND_PING
    }
}
