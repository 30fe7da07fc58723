/*
 * Implemented by CompatActivity, whose getCurrentActivity returns the activity itself.
 */
package unnamed;

import android.app.Activity;

/**
 * A context that can hand out the activity currently shown.
 */
public interface ActivityContext {
    Activity getCurrentActivity();
}
