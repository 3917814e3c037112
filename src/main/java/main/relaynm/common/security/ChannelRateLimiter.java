/*
 * Decides whether an incoming relay packet or an unrecognized custom payload may pass, using token
 * buckets sized from the relay config. A relay packet must get one token from a packet-count
 * bucket and then its estimated size from a byte bucket. An unknown payload takes one token from a
 * bucket kept per channel id, then bytes from one byte bucket shared by all channels. Every bucket
 * starts full, so each limit allows its whole burst at once and then refills at its per-second
 * rate.
 */
package main.relaynm.common.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import main.relaynm.common.config.RelayConfig;

public final class ChannelRateLimiter {
	private static final int MAX_CHANNEL_BUCKETS = 64;

	private final TokenBucket relayPackets;
	private final TokenBucket relayBytes;
	private final TokenBucket unknownCustomPayloadBytes;
	private final Map<String, TokenBucket> unknownCustomPayloadPacketsByChannel = new ConcurrentHashMap<>();
	private final int unknownPacketsPerSecond;
	private final int unknownBurst;

	public ChannelRateLimiter(RelayConfig config) {
		// The byte limits allow 2048 bytes per permitted packet but never go below one
		// maximum-size payload, so a full bucket can always hold such a payload; e.g. 20 packets/s
		// gives 40960 bytes/s.
		int relayBytesPerSecond = Math.max(config.security().maxRelayPayloadBytes(), config.flood().relayPacketsPerSecond() * 2048);
		int relayByteBurst = Math.max(config.security().maxRelayPayloadBytes(), config.flood().relayBurst() * 2048);
		// Unknown payloads get 4096 bytes per permitted packet with a floor of 16 KiB; e.g. 5
		// packets/s gives 20480 bytes/s, while 2 packets/s gives 8192 and is raised to 16384.
		int unknownBytesPerSecond = Math.max(16 * 1024, config.flood().unknownCustomPayloadPacketsPerSecond() * 4096);
		int unknownByteBurst = Math.max(16 * 1024, config.flood().unknownCustomPayloadBurst() * 4096);
		// TokenBucket rejects a rate or burst of zero or less, so such config values make this
		// constructor throw.
		this.relayPackets = new TokenBucket(config.flood().relayPacketsPerSecond(), config.flood().relayBurst());
		this.relayBytes = new TokenBucket(relayBytesPerSecond, relayByteBurst);
		this.unknownCustomPayloadBytes = new TokenBucket(unknownBytesPerSecond, unknownByteBurst);
		// Kept so per-channel buckets can be created on first use with the same rate and burst.
		this.unknownPacketsPerSecond = config.flood().unknownCustomPayloadPacketsPerSecond();
		this.unknownBurst = config.flood().unknownCustomPayloadBurst();
	}

	/**
	 * The packet token is taken first, and if it is refused the byte bucket is not touched. If the
	 * token is granted but the byte bucket refuses, that token stays spent. Sizes below 1 are
	 * charged as 1 byte.
	 */
	public boolean allowRelayPacket(int estimatedBytes) {
		return this.relayPackets.tryConsume(1) && this.relayBytes.tryConsume(Math.max(1, estimatedBytes));
	}

	public boolean allowUnknownCustomPayload(String channelId, int estimatedBytes) {
		// Null or blank channel ids all share one bucket under "<unknown>", and so do new ids once
		// MAX_CHANNEL_BUCKETS channels have their own, so a stream of fresh ids neither grows the
		// map nor brings a fresh burst with each id.
		String bucketId = channelId == null || channelId.isBlank()
				|| (this.unknownCustomPayloadPacketsByChannel.size() >= MAX_CHANNEL_BUCKETS
						&& !this.unknownCustomPayloadPacketsByChannel.containsKey(channelId)) ? "<unknown>" : channelId;
		// A channel's bucket is created full the first time that id is seen, so each new id starts
		// with the whole burst.
		TokenBucket perChannel = this.unknownCustomPayloadPacketsByChannel.computeIfAbsent(
				bucketId,
				ignored -> new TokenBucket(this.unknownPacketsPerSecond, this.unknownBurst)
		);
		// A refused channel token leaves the shared byte bucket untouched; a refused byte charge
		// still uses up the channel token.
		return perChannel.tryConsume(1) && this.unknownCustomPayloadBytes.tryConsume(Math.max(1, estimatedBytes));
	}
}
