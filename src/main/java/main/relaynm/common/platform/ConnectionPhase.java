/*
 * Stages a connection's protocol can be in, plus UNKNOWN.
 */
package main.relaynm.common.platform;

public enum ConnectionPhase {
    HANDSHAKE,
    LOGIN,
    CONFIGURATION,
    PLAY,
    UNKNOWN
}
