// Stand-in for the Mapbox Maps SDK's OfflineRegionStatus (the SDK is a native renderer that cannot
// run on a JVM): how many of the region's resources are stored.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {

    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }
}
