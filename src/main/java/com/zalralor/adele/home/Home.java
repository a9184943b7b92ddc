package com.zalralor.adele.home;

import android.app.Activity;

/** A screen that the widget and the notification open. */
public class Home extends Activity {
}
