// Stand-in for the skobbler maps SDK's SKMapCustomPOI (com.skobbler.ngx.map), not the SDK itself:
// a custom POI, reported to onCustomPOISelected. The tree calls none of its members and this stand-in never reports one.
package com.skobbler.ngx.map;

public class SKMapCustomPOI {
}
