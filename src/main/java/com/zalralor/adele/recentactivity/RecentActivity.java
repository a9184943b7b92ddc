package com.zalralor.adele.recentactivity;

import android.app.Activity;

/** A screen that the widget and the notification open. */
public class RecentActivity extends Activity {
}
