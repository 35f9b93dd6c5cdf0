// Stand-in for the skobbler maps SDK's SKMapUpdateListener (com.skobbler.ngx.versioning), not the SDK
// itself: the callbacks the tree implements.
package com.skobbler.ngx.versioning;

public interface SKMapUpdateListener {

    void onMapVersionSet(int version);

    void onNewVersionDetected(int version);

    void onNoNewVersionDetected();

    void onVersionFileDownloadTimeout();
}
