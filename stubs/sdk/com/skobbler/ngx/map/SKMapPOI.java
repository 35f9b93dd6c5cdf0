// Stand-in for the skobbler maps SDK's SKMapPOI (com.skobbler.ngx.map), not the SDK itself:
// a POI of the map data, reported to onMapPOISelected. The tree calls none of its members and this stand-in never reports one.
package com.skobbler.ngx.map;

public class SKMapPOI {
}
