/*
 * Activity that only inflates the activity_manage_space layout and has no other behaviour.
 */
package com.welvoro.remotesalestouch;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);
    }
}
