/*
 * Tracks health and steps the state from NORMAL to SAFE_MODE to VANILLA_PASSTHROUGH as scheduler
 * failures and post-optimise disconnects accumulate. It climbs back up one level at a time after a
 * healthy period. Each failure zeroes the healthy timer; a later success restarts it, and once the
 * elapsed time reaches the recovery window the state is raised. Instance methods synchronize on
 * the instance, while the recovery windows are static and set through configure.
 */
package main.relaynm.common.breaker;

import java.util.concurrent.TimeUnit;

public final class ConnectionCircuitBreaker {
    /**
     * Either counter can trip a level: 3 scheduler failures or 2 disconnects give SAFE_MODE, and 5
     * or 3 give VANILLA_PASSTHROUGH. Both record methods test both counters.
     */
    private static final int SCHEDULER_SAFE_MODE_THRESHOLD = 3;
    private static final int SCHEDULER_PASSTHROUGH_THRESHOLD = 5;
    private static final int DISCONNECT_SAFE_MODE_THRESHOLD = 2;
    private static final int DISCONNECT_PASSTHROUGH_THRESHOLD = 3;
    private static volatile long safeModeRecoveryNanos = TimeUnit.SECONDS.toNanos(60L);
    private static volatile long passthroughRecoveryNanos = TimeUnit.SECONDS.toNanos(120L);

    private State state = State.NORMAL;
    private int schedulerFailures;
    private int disconnectsAfterOptimize;
    private long lastFailureNanos;
    /**
     * Zero acts as a marker meaning no success has been seen since the last failure; recordSuccess
     * then starts the clock instead of measuring from it.
     */
    private long healthySinceNanos = System.nanoTime();

    /**
     * The passthrough test comes first so counts meeting both thresholds pick the stronger state.
     * The state is never lowered here: from SAFE_MODE, a fourth failure with no disconnects leaves
     * it unchanged.
     */
    public synchronized void recordSchedulerFailure() {
        this.schedulerFailures++;
        this.lastFailureNanos = System.nanoTime();
        this.healthySinceNanos = 0L;
        if (this.schedulerFailures >= SCHEDULER_PASSTHROUGH_THRESHOLD
                || this.disconnectsAfterOptimize >= DISCONNECT_PASSTHROUGH_THRESHOLD) {
            this.state = State.VANILLA_PASSTHROUGH;
        } else if (this.schedulerFailures >= SCHEDULER_SAFE_MODE_THRESHOLD
                || this.disconnectsAfterOptimize >= DISCONNECT_SAFE_MODE_THRESHOLD) {
            this.state = State.SAFE_MODE;
        }
    }

    public synchronized void recordDisconnectAfterOptimize() {
        this.disconnectsAfterOptimize++;
        this.lastFailureNanos = System.nanoTime();
        this.healthySinceNanos = 0L;
        if (this.disconnectsAfterOptimize >= DISCONNECT_PASSTHROUGH_THRESHOLD
                || this.schedulerFailures >= SCHEDULER_PASSTHROUGH_THRESHOLD) {
            this.state = State.VANILLA_PASSTHROUGH;
        } else if (this.disconnectsAfterOptimize >= DISCONNECT_SAFE_MODE_THRESHOLD
                || this.schedulerFailures >= SCHEDULER_SAFE_MODE_THRESHOLD) {
            this.state = State.SAFE_MODE;
        }
    }

    public synchronized void recordSuccess() {
        // In NORMAL any success clears both counters, so failures trip the breaker only without a
        // success in between. For example, two failures, then a success, then one failure leaves
        // schedulerFailures at 1.
        if (this.state == State.NORMAL) {
            this.schedulerFailures = 0;
            this.disconnectsAfterOptimize = 0;
            return;
        }

        long now = System.nanoTime();
        if (this.healthySinceNanos == 0L) {
            this.healthySinceNanos = now;
            return;
        }

        long healthyNanos = now - this.healthySinceNanos;
        // Recovery steps down only one level per window, and resetting healthySinceNanos makes
        // SAFE_MODE wait its own full window. Counters are capped at the safe-mode thresholds
        // rather than cleared. After leaving passthrough, one more disconnect (2 to 3) returns to
        // VANILLA_PASSTHROUGH, while a scheduler count capped at 3 needs two more failures to
        // reach 5.
        if (this.state == State.VANILLA_PASSTHROUGH && healthyNanos >= passthroughRecoveryNanos) {
            this.state = State.SAFE_MODE;
            this.schedulerFailures = Math.min(this.schedulerFailures, SCHEDULER_SAFE_MODE_THRESHOLD);
            this.disconnectsAfterOptimize = Math.min(this.disconnectsAfterOptimize, DISCONNECT_SAFE_MODE_THRESHOLD);
            this.healthySinceNanos = now;
        } else if (this.state == State.SAFE_MODE && healthyNanos >= safeModeRecoveryNanos) {
            this.state = State.NORMAL;
            this.schedulerFailures = 0;
            this.disconnectsAfterOptimize = 0;
            this.healthySinceNanos = now;
        }
    }

    public synchronized State state() {
        return this.state;
    }

    public synchronized boolean vanillaPassthrough() {
        return this.state == State.VANILLA_PASSTHROUGH;
    }

    /**
     * Also true in VANILLA_PASSTHROUGH, since it tests for any state other than NORMAL.
     */
    public synchronized boolean safeMode() {
        return this.state != State.NORMAL;
    }

    public synchronized long lastFailureNanos() {
        return this.lastFailureNanos;
    }

    /**
     * Before any call, the windows default to 60 and 120 seconds.
     */
    public static void configure(int safeModeRecoverySeconds, int passthroughRecoverySeconds) {
        safeModeRecoveryNanos = TimeUnit.SECONDS.toNanos(Math.max(1, safeModeRecoverySeconds));
        passthroughRecoveryNanos = TimeUnit.SECONDS.toNanos(Math.max(1, passthroughRecoverySeconds));
    }

    public enum State {
        NORMAL,
        SAFE_MODE,
        VANILLA_PASSTHROUGH
    }
}
