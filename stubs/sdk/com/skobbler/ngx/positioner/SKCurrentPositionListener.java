// Stand-in for the skobbler maps SDK's SKCurrentPositionListener (com.skobbler.ngx.positioner), not the SDK itself.
package com.skobbler.ngx.positioner;

public interface SKCurrentPositionListener {

    void onCurrentPositionUpdate(SKPosition currentPosition);
}
