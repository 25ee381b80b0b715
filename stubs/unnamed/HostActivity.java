package unnamed;

import android.app.Activity;

/**
 * Stand-in for the host activity of the app's cross-platform front end, whose engine cannot be had
 * here: a plain Activity and nothing more.
 */
public class HostActivity extends Activity {
}
