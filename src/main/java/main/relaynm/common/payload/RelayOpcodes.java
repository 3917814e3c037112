/*
 * Integer opcodes for relay control messages; the values run 0 to 7 with no gaps.
 */
package main.relaynm.common.payload;

public final class RelayOpcodes {
    public static final int HELLO = 0;
    public static final int HELLO_ACK = 1;
    public static final int CONFIG_SNAPSHOT = 2;
    public static final int HEARTBEAT = 3;
    public static final int SUMMARY = 4;
    public static final int AGGREGATE = 5;
    public static final int PING = 6;
    public static final int PONG = 7;

    private RelayOpcodes() {}

    /**
     * Assumes the opcodes are contiguous from HELLO to PONG; a new opcode outside that range would
     * be rejected.
     */
    public static boolean isValid(int opcode) {
        return opcode >= HELLO && opcode <= PONG;
    }
}
