package dalnotro.moviemaker.tovideo.activity;

import android.app.Activity;

/** A screen of the larger program; the arrange screen only starts it. */
public class SplashActivity extends Activity {
}
