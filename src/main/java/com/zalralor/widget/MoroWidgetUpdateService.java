/*
 * Keeps a home-screen widget's RemoteViews in step with two sources: a recent-activity feed and
 * the shared media player. firstTimeSetup builds the layout and wires each button to a
 * PendingIntent that starts this service again with one of the ACTION_ strings, and onStartCommand
 * routes those actions to the button handlers. Feed data arrives through
 * RecentActivityReadyListener, which stores the model and rebuilds up to eight rows, while
 * MediaPlayerObserverImpl turns player state changes into play, pause and track-text updates. Each
 * change edits the single remoteViews object and is then pushed through updateAppWidget. Several
 * fields are static, so the tab choice, feed URL and gate counter outlive one service instance.
 */
package com.zalralor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zalralor.adele.R;
import com.zalralor.adele.home.Home;
import com.zalralor.adele.recentactivity.RecentActivity;
import com.zalralor.adele.recentactivity.RecentActivityModel;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.dataaccess.ImageAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.App;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.mediaplayer.MediaPlayerObserverAdapter;
import com.zalralor.mediaplayer.MediaPlayerService;
import com.zalralor.models.DataRow;

import java.util.Hashtable;
import java.util.List;

public class MoroWidgetUpdateService extends AbstractService {

  public static final String TAG = MoroWidgetUpdateService.class.getName();
  private static final String ACTION_PLAY = "com.zalralor.adele.ACTION_PLAY";
  private static final String ACTION_NEXT = "com.zalralor.adele.ACTION_NEXT";
  private static final String ACTION_PREV = "com.zalralor.adele.ACTION_PREV";
  private static final String ACTION_REFRESH = "com.zalralor.adele.ACTION_REFRESH";
  private static final String ACTION_OFFICIALACTIVITY = "com.zalralor.adele.ACTION_OFFICIALACTIVITY";
  private static final String ACTION_USERACTIVITY = "com.zalralor.adele.ACTION_USERACTIVITY";

  /**
   * Static fields live as long as the process, not the service, so a recreated service starts with
   * the last player reference, feed URL, counter and tab choice.
   */
  private static MediaPlayerService mediaPlayerService = null;
  private static String feedUrl = null;
  /**
   * Gate for button commands: onStartCommand acts on a button only while this is at most 2, and
   * stopLoading lowers it by one without going below zero.
   */
  private static byte servicesLoading = 0;
  private static boolean noMusic = false;
  private static boolean officialActivitySelected = false;
  /**
   * Identifies this provider's widgets for AppWidgetManager; it is set once, in onCreate, together
   * with the first layout build.
   */
  private ComponentName thisWidget;
  private RemoteViews remoteViews;
  private RecentActivityModel activityDataModel;
  private Runnable activityUpdater;
  /**
   * Each of these is created once per instance, so the observer that firstTimeSetup registers is
   * the same object that onDestroy unregisters.
   */
  private RecentActivityReadyListener recentActivityListener = new RecentActivityReadyListener();
  private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();

  public MoroWidgetUpdateService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Both fields are null on a new instance, so setup runs once per created service; a later full
    // setup comes from an intent whose action matches no button.
    if (remoteViews == null && thisWidget == null) {
      thisWidget = new ComponentName(this, MoroWidgetProvider.class);
      firstTimeSetup();
    } 
  }
  
  /**
   * Refreshes the cached player from the provider and reports whether one exists; the button
   * handlers, updateTrackInfo and the network callback go through this check first, while the
   * posted runnables and handleProgressChanged use the field as it stands.
   */
  private boolean  updateMediaStreamer() {
    mediaPlayerService = MoroWidgetProvider.getMediaStreamer();
    return mediaPlayerService != null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    /*
     * Not the most elegant way of making sure a button press doesn't beat the
     * service 
     */
    if (intent != null) {
      // A null intent, which a sticky restart can deliver, skips dispatch entirely; a non-null
      // intent with an action matching none of the six constants reruns the full setup.
      final String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
	// Each button is dropped, not queued, while the counter is above 2.
	if (servicesLoading <=2) {
	  playButton();
	}
      } else if (ACTION_NEXT.equals(action)) {
	if (servicesLoading <=2){
	  nextButton();
	}
      } else if (ACTION_PREV.equals(action)) {
	if (servicesLoading <=2){
	  prevButton();
	}
      } else if (ACTION_REFRESH.equals(action)) {
	if (servicesLoading <=2){
	  // The loading row is pushed at once; the listener later replaces it with the fetched rows or
	  // the error row.
	  loadingRecentActivity(true);
	  getRecentActivity();
	}
      } else if (ACTION_OFFICIALACTIVITY.equals(action)) {
	if (servicesLoading <=2){
	  officialActivityButton(); 
	}
      } else if (ACTION_USERACTIVITY.equals(action)) {
	if (servicesLoading <=2){
	  userActivityButton();
	}
      } else {
	firstTimeSetup();
      }
    } 
    // START_STICKY asks the system to recreate the service after it is killed, and the restart
    // arrives here with a null intent.
    return START_STICKY;
  }
  
  /**
   * The zero check keeps the byte counter from going negative when more stops than starts occur.
   */
  private void stopLoading() {
    if (servicesLoading != 0) {
      --servicesLoading;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels any pending activityUpdater callback, clears the static player so the next instance
    // fetches it again, and unregisters the observer so player events stop reaching this instance.
    handler.removeCallbacks(activityUpdater);
    mediaPlayerService = null;
    MediaPlayerService.unRegisterObserver(observer);
  }

  /*
   * For every possible button press, we also have to make sure that everything is initialized
   * before the user can interaction with the button  
   */
  private void firstTimeSetup() {
    // set conf
    if (confMan == null) {
      App.set(getApplicationContext());
      confMan = ConfigManager.get();
    }
    
    // Music controls exist only when the configuration has a MusicViewController section; without
    // it the feed-only layout is used, its artist_name slot shows the app name, and no observer is
    // registered.
    noMusic = !confMan.hasSection("MusicViewController");
    
    if (noMusic) {
      remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
      remoteViews.setTextViewText(R.id.artist_name, getString(R.string.app_name));
    } else {
      remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
      // add music streamer
      MediaPlayerService.registerObserver(observer);
      updateMediaStreamer();
      final Intent launchHome = new Intent(context, Home.class);
      final PendingIntent pendingHomeIntent = PendingIntent.getActivity(
          context.getApplicationContext(), 0, launchHome,
          PendingIntent.FLAG_UPDATE_CURRENT);
      remoteViews.setImageViewResource(R.id.logo, R.drawable.icon);
      remoteViews.setOnClickPendingIntent(R.id.logo, pendingHomeIntent);
      
      // Starts the player area in the loading look (blank artist and album, the loading text,
      // progress indicator shown) until the observer reports a state.
      makeControlsForLoadingState(false);

      // wire up play and pause
      final Intent playIntent = new Intent();
      playIntent.setAction(ACTION_PLAY);
      // Every service PendingIntent here uses request code 0; they stay distinct because their
      // actions differ, and intents with different actions do not match when PendingIntents are
      // looked up. Play and pause share this one, and playButton picks the action from the
      // player's state.
      final PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0,
          playIntent, 0);
      remoteViews.setOnClickPendingIntent(R.id.play_button, pendingPlayIntent);
      remoteViews.setOnClickPendingIntent(R.id.pause_button, pendingPlayIntent);

      // wire up prev
      final Intent prevIntent = new Intent();
      prevIntent.setAction(ACTION_PREV);
      final PendingIntent pendingPrevIntent = PendingIntent.getService(this, 0,
	  prevIntent, 0);
      remoteViews.setOnClickPendingIntent(R.id.previous_btn, pendingPrevIntent);

      // wire up next
      final Intent nextIntent = new Intent();
      nextIntent.setAction(ACTION_NEXT);
      final PendingIntent pendingNextIntent = PendingIntent.getService(this, 0,
	  nextIntent, 0);
      remoteViews.setOnClickPendingIntent(R.id.next_btn, pendingNextIntent);
    }
    

    // add official activity button
    final Intent officialActivityIntent = new Intent();
    officialActivityIntent.setAction(ACTION_OFFICIALACTIVITY);
    final PendingIntent pendingOfficialActivityIntent = PendingIntent.getService(this, 0,
        officialActivityIntent, 0);
    remoteViews.setOnClickPendingIntent(R.id.official_activity_button, pendingOfficialActivityIntent);
    // Both tabs start in normal style; the userActivityButton call below then bolds the user tab.
    final SpannableString officialActivityTitle = new SpannableString(getString(R.string.official) + 
	" " + getString(R.string.recent_activity));
    officialActivityTitle.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, officialActivityTitle.length(), 0);
    remoteViews.setTextViewText(R.id.official_activity_button, officialActivityTitle);
    
    // add user activity button
    final Intent userActivityIntent = new Intent();
    userActivityIntent.setAction(ACTION_USERACTIVITY);
    final PendingIntent pendingUserActivityIntent = PendingIntent.getService(this, 0,
        userActivityIntent, 0);
    remoteViews.setOnClickPendingIntent(R.id.user_activity_button, pendingUserActivityIntent);
    final SpannableString userActivityTitle = new SpannableString(getString(R.string.user) + 
	" " + getString(R.string.recent_activity));
    userActivityTitle.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, userActivityTitle.length(), 0);
    remoteViews.setTextViewText(R.id.user_activity_button, userActivityTitle);
    
    final Intent refreshIntent = new Intent();
    refreshIntent.setAction(ACTION_REFRESH);
    final PendingIntent pendingRefreshIntent = PendingIntent.getService(this, 0,
	refreshIntent, 0);
    remoteViews.setOnClickPendingIntent(R.id.refresh_button,
	pendingRefreshIntent);
    // Makes the user tab the default: it shows the loading row, pushes, and posts a rebuild, which
    // leaves the list empty until the fetch below has delivered a model.
    userActivityButton();
    
    // get data
    getRecentActivity();
    
    // Need to do this so that play/pause button get set correctly
    updateAppWidget();
  }
 
  /**
   * Looks up the feed URL once, keeps it in the static field, and asks DataAccess for fresh data;
   * recentActivityListener handles the answer asynchronously.
   */
  private void getRecentActivity() {
    // get the feed url
    if (feedUrl == null) {
      if (confMan == null) {
	App.set(getApplicationContext());
	confMan = ConfigManager.get();
      }
      feedUrl = confMan.getRecentActivityUrl();
    }

    DataAccess.newInstance().getFreshData(feedUrl,
	"RecentActivity", recentActivityListener, null);
  }
  
  /**
   * Rebuilds the activity list from the stored model for the tab picked by
   * officialActivitySelected, and first recreates remoteViews with the layout noMusic selects if
   * it is null. With false, pushing is left to the caller.
   */
  private void buildRecentActivityContent(boolean refreshView) {
    stopLoading();
    
    // make sure the view is still good
    if (remoteViews == null) {
      if (noMusic) {
	remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
      } else {
	remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
      }
    }
    
    // remove crud from before
    remoteViews.removeAllViews(R.id.activity_wrapper);

    // With no model yet, the wrapper stays empty.
    if (activityDataModel != null) {
      List<DataRow> dataRows = null;
      if (officialActivitySelected) {
	dataRows = activityDataModel.getRecentActivity("official");
      } else {
	dataRows = activityDataModel.getRecentActivity("users");
      }
      int counter = 1;
      for (DataRow dr : dataRows) {
	// assign the data for each row
	final String iconId = dr.getValue(Keys.get(R.string.K_TWO_X));
	final RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);

	// Figure out what the content
	String raContent = "";
	// Content falls back in order: for a comment, the message, else the summary; for any other
	// type, the detail text, else the title text, and if that is empty too, the summary. A
	// non-comment row with empty detail and title shows its summary.
	if (dr.getValue(R.string.K_TYPE).equals("comment")) {
	  if (Utils.isEmpty(dr.getValue(R.string.K_MESSAGE))) {
	    raContent = dr.getValue(R.string.K_SUMMARY);
	  } else {
	    raContent = dr.getValue(R.string.K_MESSAGE);
	  }
	} else {
	  if (Utils.isEmpty(dr.getValue(R.string.K_DETAIL_TEXT))) {
	    raContent = dr.getValue(R.string.K_TITLE_TEXT);
	  } else {
	    raContent = dr.getValue(R.string.K_DETAIL_TEXT);
	  }
	  if (Utils.isEmpty(raContent)) {
	    raContent = dr.getValue(R.string.K_SUMMARY);
	  }
	}
	remoteRowViews.setTextViewText(R.id.activity_content, raContent);
	remoteRowViews.setTextColor(R.id.activity_content, Color.WHITE);

	// Set the user's nickname if they have it
	String nickName = dr.getValue(R.string.K_NAME);
	// Rows are inflated fresh, so a row without a name keeps the nickname view as the row layout
	// defines it.
	if (!Utils.isEmpty(nickName)) {
	  remoteRowViews.setTextViewText(R.id.nickname, nickName);
	  remoteRowViews.setTextColor(R.id.nickname, Color.WHITE);
	  remoteRowViews.setViewVisibility(R.id.nickname, View.VISIBLE);
	}

	// get the image
	if (!Utils.isEmpty(iconId)) {
	  // The bitmap is passed into the row by calling setImageBitmap on the icon view through
	  // RemoteViews reflection.
	  final Bitmap bm = ImageAccess.get().getImage(iconId);
	  remoteRowViews.setBitmap(R.id.activity_icon, "setImageBitmap", bm);
	}
	
	// see if there's a link
	final String raLink = dr.getValue(R.string.K_LINK);
	if (!Utils.isEmpty(raLink)) {
	  // The text and the icon of a row open the same PendingIntent.
	  Intent intent = LaunchActionHelper(raLink);
	  // each row's link keeps its own request code: intents that differ only in extras would
	  // otherwise share one PendingIntent, and the last row's extras would open every row
	  final PendingIntent pendingRaContentIntent = PendingIntent
	      .getActivity(context, counter, intent,
	  PendingIntent.FLAG_UPDATE_CURRENT);
	  remoteRowViews.setOnClickPendingIntent(R.id.activity_content,
	      pendingRaContentIntent);
	  remoteRowViews.setOnClickPendingIntent(R.id.activity_icon,
	      pendingRaContentIntent);
	} else {
	  // Rows without a link open the RecentActivity screen; they all use request code 0 and the
	  // same intent, so they share one PendingIntent.
	  final Intent recentActivityIntent = new Intent(context,
	      RecentActivity.class);
	  final PendingIntent pendingRaContentIntent = PendingIntent
	      .getActivity(context, 0, recentActivityIntent,
	  PendingIntent.FLAG_UPDATE_CURRENT);
	  remoteRowViews.setOnClickPendingIntent(R.id.activity_content,
	      pendingRaContentIntent);
	  remoteRowViews.setOnClickPendingIntent(R.id.activity_icon,
	      pendingRaContentIntent);
	}

	// add the row
	remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
	
	// only want the first eight rows
	if (counter++ == 8) {
	  // counter starts at 1 and is compared before it increments, so this is reached right after
	  // the eighth row is added: rows 1 to 8 appear and a ninth is never built.
	  break;
	}
      }
    }
    // Each caller shown, the two tab runnables and the listener, passes true.
    if (refreshView) {
      updateAppWidget();
    }
  }
  
  /**
   * Pushes the whole remoteViews to every widget of this provider; a NullPointerException thrown
   * here is logged and swallowed, so the caller continues.
   */
  private void updateAppWidget() {
    try {
      AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);	  
    } catch (NullPointerException e) { Log.e(TAG, "", e);}
  }
  
  /**
   * Replaces the rows with a single loading row; unlike buildRecentActivityContent, it needs
   * remoteViews to exist already.
   */
  private void loadingRecentActivity(boolean refreshView) {
    // remove crud from before
    remoteViews.removeAllViews(R.id.activity_wrapper);
    
    // add the loading row
    final RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
    remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.loading));
    remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
    
    if (refreshView) {
      updateAppWidget();
    }
  }
  
  /**
   * Toggles by the player's own isPlaying answer; without a player or with its network check
   * false, the tap changes nothing.
   */
  private void playButton() {

    if (updateMediaStreamer()) {
      if (mediaPlayerService.isNetworkUp()) {
	if (mediaPlayerService.isPlaying()) {
	  pause();
	} else {
	  play();
	} 
      }
    }
  }
  
  private void prevButton() {
    if (updateMediaStreamer()) {
      if (mediaPlayerService.isNetworkUp()) {
	// The loading look stays until the observer's next state change restores the play or pause
	// controls.
	makeControlsForLoadingState(true);
	mediaPlayerService.playPrevItem();
      }
    }    
  }
  
  private void nextButton() {
    if (updateMediaStreamer()) {
      if (mediaPlayerService.isNetworkUp()) {
	makeControlsForLoadingState(true);
	mediaPlayerService.playNextItem();
      }
    }
  }

  Runnable playMediaRunnable = new Runnable() {
    @Override
    public void run() {
      // A paused player resumes where it stopped; any other state starts streaming afresh.
      if (mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
	mediaPlayerService.resume();
      } else {
	mediaPlayerService.startStreaming();
      }
    }
  };

  Runnable pauseMediaRunnable = new Runnable() {
    @Override
    public void run() {
      mediaPlayerService.pause();
    }
  };
  
  Runnable loadOfficialActivity = new Runnable() {
    @Override
    public void run() {
      // The flag is set before the rebuild so buildRecentActivityContent reads the official rows.
      officialActivitySelected = true;
      buildRecentActivityContent(true);
    }
  };
  
  Runnable loadUserActivity = new Runnable() {
    @Override
    public void run() {
      officialActivitySelected = false;
      buildRecentActivityContent(true);
    }
  };

  private class RecentActivityReadyListener extends OnDataReadyAdapter {

    @Override
    public void onDataReady(Object data) {
      // A null model is not saved, and the rebuild below then leaves the list empty.
      activityDataModel = (RecentActivityModel) data;
      if (activityDataModel != null) {
	FileSystemAccessor fsa = FileSystemAccessor.get();
	fsa.putObjectToFile("recent_activity", activityDataModel);
      }
      
      // A fresh data load always resets the selection to the user feed, and its tab styling with it.
      if (officialActivitySelected) {
	officialActivitySelected = false;
	userActivityButton();
      }

      
      // With music on and the player not playing, the observer is driven into PAUSED and then
      // given the progress; handleStateChanged does nothing if it already holds PAUSED, and
      // handleProgressChanged only acts while playing, so this sets the paused controls and track
      // text at most once.
      if (!noMusic && updateMediaStreamer() && !mediaPlayerService.isPlaying()) {
	observer.handleStateChanged(MediaPlayerStates.PAUSED);
	observer.handleProgressChanged(
		    mediaPlayerService.getProgress(), 
		    mediaPlayerService.getElapsedTime());
      }
      buildRecentActivityContent(true);
      
    }

    @Override
    public void onDataError(Exception e) {
      // a failed fetch replaces the loading row with the no-data message
      remoteViews.removeAllViews(R.id.activity_wrapper);
      final RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
      remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.error_msg_no_app_data));
      remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
      updateAppWidget();
    }
  }
  
  private void officialActivityButton() {
    // change styles
    final SpannableString officialActivityTitle = new SpannableString(getString(R.string.official) + 
	" " + getString(R.string.recent_activity));
    // The selected tab is bold and white; the other is normal and gray with alpha 189 of 255, so
    // slightly translucent.
    officialActivityTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, officialActivityTitle.length(), 0);
    final SpannableString userActivityTitle = new SpannableString(getString(R.string.user) + 
	" " + getString(R.string.recent_activity));
    userActivityTitle.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, userActivityTitle.length(), 0);
    
    // change the textview
    remoteViews.setTextViewText(R.id.user_activity_button, userActivityTitle);
    remoteViews.setTextViewText(R.id.official_activity_button, officialActivityTitle);
    remoteViews.setInt(R.id.official_activity_button, "setTextColor", Color.WHITE);
    remoteViews.setInt(R.id.user_activity_button, "setTextColor", Color.argb(189, 189, 189, 189));
    // The loading row and tab styles go out in one push here, before the posted rebuild runs on
    // the handler.
    loadingRecentActivity(false);
    updateAppWidget();
    
    // posted so the loading row is shown before the content is built
    handler.postDelayed(loadOfficialActivity, 0);
  }
  
  private void userActivityButton() {
    // change styles
    final SpannableString officialActivityTitle = new SpannableString(getString(R.string.official) + 
	" " + getString(R.string.recent_activity));
    officialActivityTitle.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, officialActivityTitle.length(), 0);
    final SpannableString userActivityTitle = new SpannableString(getString(R.string.user) + 
	" " + getString(R.string.recent_activity));
    // Mirror of officialActivityButton with the user tab selected.
    userActivityTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, userActivityTitle.length(), 0);
    
    // change the textview
    remoteViews.setTextViewText(R.id.user_activity_button, userActivityTitle);
    remoteViews.setTextViewText(R.id.official_activity_button, officialActivityTitle);
    remoteViews.setInt(R.id.official_activity_button, "setTextColor", Color.argb(189, 189, 189, 189));
    remoteViews.setInt(R.id.user_activity_button, "setTextColor", Color.WHITE);
    loadingRecentActivity(false);
    updateAppWidget();
    
    // posted so the loading row is shown before the content is built
    handler.postDelayed(loadUserActivity, 0);
  }
  
  /**
   * Only shows the progress indicator; play and pause buttons keep their visibility, and the two
   * state methods below hide the indicator again.
   */
  private void makeLoadingControls(boolean refreshView) {
    Log.d(TAG, "hidePlayPauseControls()");
    // show the progress indicator
    remoteViews.setViewVisibility(R.id.progress_container, View.VISIBLE);
    if (refreshView) {
      updateAppWidget();
    }
  }
  
  private void makeControlsForPlayingState(boolean refreshView) {
    Log.d(TAG, "makeControlsForPlayingState()");
    // Each state method calls stopLoading, so every playing or paused transition lowers the gate
    // counter by one.
    stopLoading();
    remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
    // make the play button disappear
    remoteViews.setViewVisibility(R.id.play_button, View.GONE);
    // show the pause button
    remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
    
    if (refreshView) {
      updateAppWidget();
    }
  }
  
  private void makeControlsForPausedState(boolean refreshView) {
    Log.d(TAG, "makeControlsForPausedState()");
    stopLoading();
    remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
    // show the play button
    remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
    // make the pause button disappear
    remoteViews.setViewVisibility(R.id.pause_button, View.GONE);

    if (refreshView) {
      updateAppWidget();
    }
  }
  
  private void makeControlsForLoadingState(boolean refreshView) {
    // hide previous information
    remoteViews.setTextViewText(R.id.artist_name, "");
    remoteViews.setTextViewText(R.id.album_name, "");
    // The track title slot carries the loading text while artist and album are blanked.
    remoteViews.setTextViewText(R.id.track_title, getString(R.string.loading));
    makeLoadingControls(false);
    if (refreshView) {
      updateAppWidget();
    }
  }
  
  private void play() {
    // set the play button and start doing the loading animation
    makeControlsForPlayingState(false);
    makeLoadingControls(true);
    // put it in a runnable so it can start the animation before getting play
    handler.postDelayed(playMediaRunnable, 0);
  }

  private void pause() {
    // Same pattern as play, showing the play button while the pause request is posted.
    makeControlsForPausedState(false);
    makeLoadingControls(true);
    // put it in a runnable so it can start the animation before getting pause
    handler.postDelayed(pauseMediaRunnable, 0);
  }
  
  /**
   * With clear true the three texts are blanked; otherwise they come from the player's current
   * item, with the stream song title preferred when getMpegStream is true and that title is
   * non-empty. Any exception is logged, leaving whatever texts were already set.
   */
  private void updateTrackInfo(boolean clear, boolean refreshView) {
    try {
      if (clear) {
	remoteViews.setTextViewText(R.id.artist_name, "");
	remoteViews.setTextViewText(R.id.track_title, "");
	remoteViews.setTextViewText(R.id.album_name, "");
	if (refreshView) {
	  AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
	}
      } else {
	if (updateMediaStreamer()) {
	  final DataRow row = mediaPlayerService.getCurrentPlayingItem();
	  remoteViews.setTextViewText(R.id.artist_name, row.getValue(R.string.K_ARTIST));
	  if(mediaPlayerService.getMpegStream() && !mediaPlayerService.getShoutCastSongTitle().isEmpty()){
	    remoteViews.setTextViewText(R.id.track_title, mediaPlayerService.getShoutCastSongTitle());
	  }
	  else{
	    remoteViews.setTextViewText(R.id.track_title, row.getValue(R.string.K_TITLE));
	  }
	  remoteViews.setTextViewText(R.id.album_name, row.getValue(R.string.K_ALBUM));
	  if (refreshView) {
	    updateAppWidget();
	  }
	}
      }
    } catch (Exception e) {Log.e(TAG, "", e);}
  }
  
  /**
   * Maps a feed link to an activity intent; a link that is not a Moro URL, names no known section,
   * or whose class cannot be loaded yields the default RecentActivity intent.
   */
  private Intent LaunchActionHelper(String link) {
    final Hashtable<String, String> ctlToSection = confMan.getControllerToSectionMap();
    String _guid = null;
    Intent launch = new Intent(context, RecentActivity.class);

    // We only care about launching link for Moro urls
    try {
      if (UrlUtils.isMoroUrl(link)) {
	// Strings.removeSpaces is applied to the text after the first seven characters, then split on
	// '?': a remainder 'news?guid=42' gives controller 'news' and query 'guid=42'.
	final String noProtocol = Strings.removeSpaces(link.substring(7));
	final String[] split = noProtocol.split("\\?");

	String sectionName = null;
	final String controllerName = split[0];
	sectionName = confMan.getControllerToSectionMap().get(controllerName);
	if (!Utils.isEmpty(sectionName)) {
	  if (split.length > 1) {
	    final String guidSplit = split[1];
	    if (!Utils.isEmpty(guidSplit)) {
	      // The guid is the second piece after splitting on '=': 'guid=42' gives '42', and a query
	      // with no '=' gives no guid.
	      final String[] guidArgs = guidSplit.split("=");
	      if (guidArgs.length > 1) {
		_guid = guidArgs[1];
	      }
	    }
	  }
	} else {
	  sectionName = ctlToSection.get(controllerName);
	}

	if (!Utils.isEmpty(sectionName)) {

	  final String section = Utils.prependSubPkgName(sectionName);
	  // The class name is the package name, a dot and the section from Utils.prependSubPkgName; if
	  // Class.forName throws, the catch keeps the default intent, since launch is reassigned only
	  // after it succeeds.
	  final Class<?> targetClass = Class.forName(Strings.build(new String[]{context.getPackageName(), ".", section}));

	  launch = new Intent(context, targetClass);
	  launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  if (!Utils.isEmpty(_guid)) {
	    launch.putExtra(IntentExtras.get("guid"), _guid);
	  }
	}
      }
    } catch (Exception e) {
      Log.e(TAG, "Error starting activity", e);
    }

    return launch;
  }

  
  /**
   * Remembers the last state it acted on in currState, starting at LOADING, and ignores a repeated
   * state, so a player reporting PAUSED twice updates the widget once.
   */
  private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {

    private MediaPlayerStates currState = MediaPlayerStates.LOADING;

    @Override
    public void handleProgressChanged(int progress, String elapsedTime) {
      // When progress arrives while the player plays but the observer has not yet handled PLAYING,
      // the controls are moved to the playing look here.
      if (mediaPlayerService.isPlaying()) {
	if (currState != MediaPlayerStates.PLAYING) {
	  handleStateChanged(MediaPlayerStates.PLAYING);
	}
      }
    }

    @Override
    public void handleStateChanged(MediaPlayerStates state) {

      Log.d(TAG, "handleStateChanged: " + state);
      if (currState != state) {
	currState = state;
	switch (state) {
	
	case LOADING:
	  break;
	case PLAYING:
	  makeControlsForPlayingState(false);
	  updateTrackInfo(false, true);
	  break;
	case PAUSED:
	  makeControlsForPausedState(false);
	  updateTrackInfo(false, true);
	  break;
	case COMPLETED:
	  stopLoading();
	  updateTrackInfo(false, true);
	  break;
	case DESTROYED:
	  break;
	case REFRESH_TITLE:
	  updateTrackInfo(false, true);
	  break;
	case IDLE:
	  // Track text is set without a push so the paused-controls call sends both in one update.
	  updateTrackInfo(false, false);
	  makeControlsForPausedState(true);
	  break;
	default:
	  // Any state not listed above is shown with the playing controls.
	  makeControlsForPlayingState(true);
	  break;
	}
      }
    }

    @Override
    public void handleNetworkStateChanged(boolean isNetworkUp) {
      // Pauses on any network notification while the last handled state is PLAYING, whatever the
      // flag says.
      if (updateMediaStreamer()) {
	if (currState == MediaPlayerStates.PLAYING) {
	  pause();
	}	
      }
    }
  }
}
