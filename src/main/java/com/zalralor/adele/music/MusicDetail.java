package com.zalralor.adele.music;

import android.app.Activity;

/** A screen that the widget and the notification open. */
public class MusicDetail extends Activity {
}
