/*
 * Lets the mod read and write a packet listener's keep-alive pending flag and keep-alive time.
 */
package main.relaynm.common.mixin.access;

public interface ServerCommonPacketListenerAccess {
    boolean relaynm$getKeepAlivePending();

    long relaynm$getKeepAliveTime();

    void relaynm$setKeepAlivePending(boolean pending);

    void relaynm$setKeepAliveTime(long time);
}
