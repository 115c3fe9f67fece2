/*
 * Asks the map for a snapshot on the main thread. The reply comes later from SnapshotCallback, or
 * at once as an error if the call throws, for example when no map exists yet.
 */
package nativemap;

import jsbridge.BridgeTask;

class SnapshotTask extends BridgeTask {
    final NativeMapBridge bridge;
    final int messageID;

    SnapshotTask(NativeMapBridge bridge, int messageID) {
        this.bridge = bridge;
        this.messageID = messageID;
    }

    // Responder (main thread)
    private void takeSnapshot(final int messageID) {
        try {
            bridge.map.snapshot(new SnapshotCallback(this, messageID));
        } catch(Exception exception) {
            bridge.respond(messageID, exception, null);
        }
    }

    @Override
    public String perform() {
        bridge.runOnMainThread(() -> takeSnapshot(messageID));
        return null;
    }
}
