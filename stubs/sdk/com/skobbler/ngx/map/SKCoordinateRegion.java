// Stand-in for the skobbler maps SDK's SKCoordinateRegion (com.skobbler.ngx.map), not the SDK itself:
// a map region, reported to the region callbacks. The tree calls none of its members and this stand-in never reports one.
package com.skobbler.ngx.map;

public class SKCoordinateRegion {
}
