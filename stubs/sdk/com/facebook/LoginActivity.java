// Stand-in for the Facebook SDK 3.x LoginActivity (com.facebook), not the SDK itself: the screen a
// session opens for sign-in. There is no sign-in service here: it signs the stand-in's user in at
// once and returns RESULT_OK with an access token to the activity that opened the session.
// It needs an <activity android:name="com.facebook.LoginActivity"/> entry in the manifest.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class LoginActivity extends Activity {

    static final String EXTRA_ACCESS_TOKEN = "com.facebook.standin.access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
        setResult(RESULT_OK, result);
        finish();
    }
}
