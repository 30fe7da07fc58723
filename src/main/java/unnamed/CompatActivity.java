/*
 * Any subclass, such as MainActivity, can be passed wherever an ActivityContext is needed.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: each is its own current activity.
 */
public class CompatActivity extends AppCompatActivity implements ActivityContext {

    @Override
    public Activity getCurrentActivity() {
        return this;
    }
}
