/*
 * Queues a GetCameraRunnable on the main thread; perform returns null because that runnable sends
 * the camera data later through respond.
 */
package nativemap;

import jsbridge.BridgeTask;

class GetCameraTask extends BridgeTask {
    final NativeMapBridge bridge;
    final int messageID;

    GetCameraTask(NativeMapBridge bridge, int messageID) {
        this.bridge = bridge;
        this.messageID = messageID;
    }

    @Override
    public String perform() {
        bridge.runOnMainThread(new GetCameraRunnable(this));
        return null;
    }
}
