// Stand-in for the skobbler maps SDK's SKPrepareMapTextureListener (com.skobbler.ngx), not the SDK itself.
package com.skobbler.ngx;

public interface SKPrepareMapTextureListener {

    void onMapTexturesPrepared(boolean prepared);
}
