// Stand-in for the skobbler maps SDK's SKRouteJsonAnswer (com.skobbler.ngx.routing), not the SDK
// itself: the answer of a server-like route calculation, which this stand-in never makes. The tree
// calls none of its members.
package com.skobbler.ngx.routing;

public class SKRouteJsonAnswer {
}
