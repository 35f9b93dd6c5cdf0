// Stand-in for the skobbler maps SDK's SKAnimationSettings (com.skobbler.ngx.map), not the SDK
// itself: the two annotation animations the tree passes (this stand-in draws no animation).
package com.skobbler.ngx.map;

public class SKAnimationSettings {

    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
    public static final SKAnimationSettings ANIMATION_POP_OUT = new SKAnimationSettings();

    private SKAnimationSettings() {
    }
}
