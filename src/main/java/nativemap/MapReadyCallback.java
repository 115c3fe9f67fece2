package nativemap;

import L0.f_2;

class MapReadyCallback implements f_2 {
    final ShowMapTask task;
    final Double initialZoomLevel;
    final int messageID;

    MapReadyCallback(ShowMapTask task, Double initialZoomLevel, int messageID) {
        this.task = task;
        this.initialZoomLevel = initialZoomLevel;
        this.messageID = messageID;
    }

    @Override
    public void g(L0.c_2 googleMap) {
        task.bridge.setupMap(googleMap, initialZoomLevel);
        task.bridge.respond(messageID, null, null);
    }
}
