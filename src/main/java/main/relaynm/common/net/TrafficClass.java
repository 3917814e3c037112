/*
 * The traffic categories that PacketClassifier assigns and the drain budgets use.
 */
package main.relaynm.common.net;

public enum TrafficClass {
    IMMEDIATE,
    GAMEPLAY,
    NORMAL,
    BULK,
    RELAY_CONTROL
}
