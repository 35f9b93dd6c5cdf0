// Stand-in for the skobbler maps SDK's SKPOICluster (com.skobbler.ngx.map), not the SDK itself:
// a cluster of POIs, reported to onPOIClusterSelected. The tree calls none of its members and this stand-in never reports one.
package com.skobbler.ngx.map;

public class SKPOICluster {
}
