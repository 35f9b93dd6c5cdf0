// Stand-in for the Facebook SDK 3.x GraphObject (com.facebook.model), not the SDK itself: a Graph API
// object over its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

    JSONObject getInnerJSONObject();
}
