// Stand-in for the Facebook SDK 3.x Response (com.facebook), not the SDK itself: the answer of a Graph
// API request, with the object it returned (null when it failed).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }
}
