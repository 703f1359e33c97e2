package com.birthdayvideo.maker;

import android.app.Activity;

/**
 * A screen of the larger program: it makes the video from the rendered frames. The arrange
 * screen only starts it.
 */
public class VideoMakerActivity extends Activity {
}
