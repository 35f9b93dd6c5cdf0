// Stand-in for the Facebook SDK 3.x GraphUser (com.facebook.model), not the SDK itself: the "me" user.
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();

    String getName();

    String getBirthday();
}
