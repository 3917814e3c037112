/*
 * Token bucket that starts full and refills only when it is used: each tryConsume first adds the
 * time passed since the last refill times the rate, capped at capacity, and then takes the tokens
 * only if enough are there.
 */
package main.relaynm.common.security;

public final class TokenBucket {
	private final double refillPerSecond;
	private final int capacity;
	private double tokens;
	private long lastRefillNanos;

	public TokenBucket(int refillPerSecond, int capacity) {
		if (refillPerSecond <= 0 || capacity <= 0) {
			throw new IllegalArgumentException("refillPerSecond and capacity must be > 0");
		}
		this.refillPerSecond = refillPerSecond;
		this.capacity = capacity;
		this.tokens = capacity;
		this.lastRefillNanos = System.nanoTime();
	}

	/**
	 * Synchronized so the refill and the subtraction happen as one step. An amount of zero or less
	 * succeeds without taking tokens.
	 */
	public synchronized boolean tryConsume(int amount) {
		this.refill();
		if (amount <= 0) {
			return true;
		}
		if (this.tokens < amount) {
			return false;
		}
		this.tokens -= amount;
		return true;
	}

	private void refill() {
		long now = System.nanoTime();
		long elapsed = now - this.lastRefillNanos;
		if (elapsed <= 0L) {
			return;
		}
		double seconds = elapsed / 1_000_000_000.0D;
		// E.g. at 10 tokens/s, 0.25 s adds 2.5 tokens; fractions are kept, so short gaps between
		// calls still add up.
		this.tokens = Math.min(this.capacity, this.tokens + seconds * this.refillPerSecond);
		this.lastRefillNanos = now;
	}
}
