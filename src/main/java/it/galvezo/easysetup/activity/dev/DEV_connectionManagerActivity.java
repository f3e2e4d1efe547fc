/*
 * Shows the dev connection manager layout and nothing more; no views are bound and no behavior is
 * added in code.
 */
package it.galvezo.easysetup.activity.dev;

import android.app.Activity;
import android.os.Bundle;

import it.galvezo.easysetup.R;

public class DEV_connectionManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_connection_manager);
    }
}
