/*
 * Drives a screen that lists audio tracks, plays them through a bound AudioService and manages
 * their downloaded copies through a bound AudioCacheService. The playlist is either built directly
 * from string-array resources or obtained from Audio86006_PlaylistManager. That manager is started
 * with LOAD, EXPAND or SAVE intents, answers with local broadcasts, and passes the Playlist object
 * both ways through its static current-playlist slot. onStart binds both services and registers
 * the broadcast receivers, and onStop unbinds and unregisters them, so service callbacks and
 * receivers are live only between those two calls. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local playlist and the service's playlist, while
 * context-menu actions cover track info, sharing, caching and setting a track as a system sound
 * after a two-step permission flow.
 */
package com.TorbeRo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio86006 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	private static boolean useCacheFlag = true;

	/**
	 * Static, so the ads decision made by hasAds is computed once and then shared by every
	 * instance of this activity for the life of the process.
	 */
	private static AndromoActivity.LazyFlag adState = new AndromoActivity.LazyFlag();
	
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them to build and fill the matching dialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started when the cache service connects and cancelled in onStop, so a sync never outlives
	 * the bound cache service it reads from.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * True while the track info dialog is on screen. It is saved in the instance state and cleared
	 * by the dialog's OK button or cancel listener.
	 */
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track info texts live in fields rather than in the dialog, so they survive a
	 * configuration change through the saved instance state and refill a recreated dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. While it is non-null the progress dialog is pending; it is
	 * saved as a parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a uri that isDifferentFromLastHtml compares against. A live stream whose uri equals it
	 * is not queried for stream info again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the playlist comes from the playlist manager (loaded or expanded) rather than
	 * straight from the resource arrays; it also decides whether onStop and onRestart save or
	 * reload the playlist.
	 */
	private boolean playlistExpandable;
	
	private boolean retainingInstance;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu ran with needRefreshAction set.
	 * progressWhenReady remembers a refresh animation that was requested before the menu existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * Position of this class in the activity_000_classes array, or -1 while it has not been looked
	 * up or was not found.
	 */
	int activityIndex = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list index carried across the
	 * permission dialogs and activity results; both are -1 when no request is in progress.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	private int layoutBackgroundColor;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private Toast trackToast = null;
	/**
	 * Both colors start as a partly transparent white and are replaced by applyThemeColors during
	 * onCreate and whenever toolbar colors are applied.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested stops onStart from binding a
	 * second time while an earlier bind is still waiting for its connection.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra (-1 for none). Whichever
	 * arrives second, the service connection or the playlist, consumes it and starts playback.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private AudioCacheManager pendingState;
	/**
	 * Switches that gate which context-menu and options-menu entries appear and which selections
	 * are acted on.
	 */
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * blinkVisible is the visibility the next blink tick will apply to the current-time text; the
	 * blink timer's task flips it after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private RepeatingTimer blinkTimer;
	private int lastRotation = -1;
	
	/**
	 * View references are found lazily and cached; onStop clears titleView and seekBar, so they
	 * are looked up again after the activity comes back.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection ()
	{	
		@Override
        public final void onServiceConnected (ComponentName className, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service; later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
        	updateControls();
        	
        	// A paused service is shown by blinking the elapsed time, just as the Paused state
        	// broadcast does.
        	if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
        		startBlinking();
        	}
        	
			// take over the service's playlist if it matches, otherwise hand the current playlist to the service
			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, the
				// activity adopts the service's object so the list shows the service's current
				// index and state. If it holds none or an empty one, the service gets ours. A
				// non-matching, non-empty service playlist is left alone.
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					if (playlist.matches(savedPlaylist)) {
						playlist = savedPlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(savedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// A pending autoplay waits for both a playlist and the service. Here the service
				// is the one arriving second; refreshPlaylistAdapter handles the case where the
				// playlist arrives second.
				if (autoPlayTrack >= 0) {
					Audio86006.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					Audio86006.this.playTrack(0);
					autoPlayPending = false;
				}
			}

        	// Redrawn here because getShuffleMode and getRepeatMode can fall back to the service's
        	// values once it is bound.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
        }
        
		@Override
		public final void onServiceDisconnected (ComponentName className)
        {
            serviceBound = false;
        }
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection ()
	{	
		@Override
        public final void onServiceConnected (ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            
            // switch the service to the shared cache file, saving the cache that is open
            AudioCacheService cacheService = audioCacheService;
            // Three cases follow: no cache is open, so the shared file is switched to; a cache is
            // open without a name, so it is switched with true; a cache is open under another
            // name, so it is saved and closed first. Nothing happens when the shared file is
            // already current.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
            	if (cacheService.cache != null) {
            		if (!cacheFilename.equals(cacheService.currentFilename)) {
            			if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
            				cacheService.switchCache(cacheFilename, true);
            			} else {
            				cacheService.saveCache(cacheService.currentFilename);
            				cacheService.closeCache(cacheService.currentFilename);
            				cacheService.switchCache(cacheFilename, false);
            			}
            		}
            	} else {
            		cacheService.switchCache(cacheFilename, false);
            	}
            }
            
            // merge this activity's own cache file into the shared cache
            String activityCacheFilename = "Audio86006_cache.dat";
            // The activity's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE,
            // unless that file is already being loaded or is the current cache file, so the same
            // merge is not started twice.
            if (activityCacheFilename.length() > 0
            		&& !AudioCacheService.isCacheLoading(cacheService, activityCacheFilename)
            		&& !activityCacheFilename.equals(cacheService.currentFilename)) {
            	Intent intent = new Intent(cacheService, AudioCacheLoader.class);
            	intent.putExtra("com.TorbeRo.extra.FILENAME", activityCacheFilename);
            	intent.putExtra("com.TorbeRo.extra.MERGE_AND_DELETE", true);
            	cacheService.startService(intent);
            }
            
            // synchronize the cache state of the playlist items with the service
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio86006.this;
            cacheSyncTask.execute();
        }
        
		@Override
		public final void onServiceDisconnected (ComponentName className)
        {
			cacheServiceBound = false;
            // Clears the pending cache state along with the bound flag, so nothing refers to a
            // disconnected cache service.
            pendingState = null;
        }
	};
	
	/**
	 * Refreshes the seek bar and elapsed time once, then posts itself again after 1000 ms only
	 * while the service is playing. A pause or stop therefore ends the loop at the next tick. A
	 * position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getCurrentPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						String currentText = TimeFormatter.format(msec);
						Audio86006.this.setCurrentTime(currentText);
					} else {
						seekBar.setProgress(msec);
						Audio86006.this.setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
    /**
     * The blink timer's task toggles the elapsed-time view. For example, with blinkVisible false
     * the first tick hides the text and sets the flag to true, so the next tick shows it again,
     * and so on until showCurrentTime stops the timer.
     */
    public Audio86006 () {
    	this.blinkTimer = new RepeatingTimer(new Runnable() {
    		@Override
    		public final void run() {
    			if (Audio86006.this.currentTimeView != null) {
	    			if (Audio86006.this.blinkVisible) {
	    				Audio86006.this.currentTimeView.setVisibility(View.VISIBLE);
	    			} else {
	    				Audio86006.this.currentTimeView.setVisibility(View.INVISIBLE);
	    			}
	    			
	    			Audio86006.this.blinkVisible = !Audio86006.this.blinkVisible;
    			}
    		}
        });
    }
    
	/**
	 * Returns "audio_event": the lower-cased activity type followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The first operand compares two equal literals and is false, so the cached value is whether
	 * AdsConfig.get returns a non-null config. It is computed on the first call only, because
	 * adState is static.
	 */
	@Override
	protected final boolean hasAds() {
		if (!adState.initialized) {
			adState.value = (!"none".equals("none")
			|| AdsConfig.get(this) != null);
			adState.initialized = true;
		}
		
		return adState.value;
	}

	/** Sets the content layout. */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/** Applies the toolbar colors to the music controls. */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int foregroundColor) {
		// A background color of -1 means none was supplied, so the controls keep their current
		// background; the foreground color is always passed on to applyThemeColors.
		if (backgroundColor != -1) {
			this.layoutBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.layoutBackgroundColor);
			}
		}
		
		this.applyThemeColors(foregroundColor);
	}

	/**
	 * Called when a context menu for the playlist items is created.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		// Each entry uses its group id to name the action and its item id to carry the list index,
		// which onContextItemSelected reads back. The track info entry appears only when the item
		// exists; the sound entries also need their option flags, and the ringtone entry needs a
		// phone radio.
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6 /* TRACK_INFO group ID */, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (this.ringtoneOptionEnabled && hasTelephony()) {
				menu.add(1 /* RINGTONE group ID */, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (this.notificationOptionEnabled) {
				menu.add(2 /* NOTIFICATION group ID */, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (this.alarmOptionEnabled) {
				menu.add(3 /* ALARM group ID */, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (this.shareContextEnabled) {
				menu.add(4 /* SHARE group ID */, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Called when an item in a context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id picks the action and the item id is the playlist index. Groups 11 to 19 are
        // handled here as well, although onCreateItemContextMenu adds only groups 1, 2, 3, 4 and
        // 6. An item id of -1 goes straight to the superclass.
        int groupId = item.getGroupId();
    	if (item.getItemId() != -1) {
	        switch (groupId) {
	        case 1: /* RINGTONE */
	        	if (this.ringtoneOptionEnabled) {
	        		// Setting a system sound needs the write-settings permission first. Without it
	        		// the settings screen is offered, and onActivityResult continues with the
	        		// storage permission step using the saved type and index.
	        		if (canWriteSettings()) {
	        			requestStoragePermissionAndSet(1, item.getItemId());
	        		} else {
	        			requestWriteSettingsPermission(1, item.getItemId());
	        		}
	        	}
	        	break;
	        case 2: /* NOTIFICATION_SOUND */
	        	if (this.notificationOptionEnabled) {
	        		if (canWriteSettings()) {
	        			requestStoragePermissionAndSet(2, item.getItemId());
	        		} else {
	        			requestWriteSettingsPermission(2, item.getItemId());
	        		}
	        	}
	        	break;
	        case 3: /* ALARM_SOUND */
	        	if (this.alarmOptionEnabled) {
	        		if (canWriteSettings()) {
	        			requestStoragePermissionAndSet(3, item.getItemId());
	        		} else {
	        			requestWriteSettingsPermission(3, item.getItemId());
	        		}
	        	}
	        	break;
	        case 4: /* SHARE */ {
	        	if (this.shareContextEnabled) {
					// The share text is built by getNowPlayingText; when it comes back empty, a
					// listening-to text naming this activity is used instead.
					Intent sendIntent = null;
					String msg;
            		if (this.playlist != null) {
	    				AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null) {
							msg = getNowPlayingText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										ActivityNames.get(this, this.activityIndex));
							}
							
							sendIntent = new Intent();
					        sendIntent.setAction(Intent.ACTION_SEND);
					        sendIntent.setType("text/plain");
					        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
            		} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
            		}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
	        	}
	        	break;
	        }
	        case 6: /* TRACK_INFO */
	        	if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(item.getItemId());
					if (audioItem != null) {
						// Only the progress dialog is shown here; onPrepareDialog picks up
						// pendingTrackItem and starts the fetch for it.
						pendingTrackItem = audioItem;
						showDialog(Audio86006.GETTING_TRACK_INFO_DIALOG);
					}
            	}
	        	break;
	        case 11: /* CACHE_AND_PLAY */
            	if (this.playlist != null) {
            		AudioItem audioItem = this.playlist.getItem(item.getItemId());
            		if (audioItem != null && audioItem.isCacheable()) {
	            		if (!audioItem.type.isLiveStream()) {
                			// Each PendingIntent gets its own request code from
                			// RequestCodes.next(). PendingIntents that differ only in their extras
                			// would otherwise be treated as the same one, and a later download
                			// would replace an earlier one's play request.
                			int requestCode = RequestCodes.next();
                			Playlist playlist = this.playlist;
                			String name = audioItem.title;
                			int flags = 0;
                			
                			Intent playIntent = new Intent("com.TorbeRo.audio.action.PLAY", null, Audio86006.this, AudioService.class);
                			playIntent.putExtra("com.TorbeRo.extra.TRACK_INDEX", item.getItemId());
                			playIntent.putExtra("com.TorbeRo.extra.PLAYER_TYPE", 0);
                			if (playlist != null) {
                				playIntent.putExtra("com.TorbeRo.extra.PLAYLIST_ID", playlist.id);
                			}

                			String playlistManagerPrefix = Audio86006_PlaylistManager.getActionPrefix();
                			playIntent.putExtra("com.TorbeRo.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                			
                			if (name != null && !name.isEmpty()) {
                				playIntent.putExtra("com.TorbeRo.extra.TITLE", name);
                			}
                			
                			// A nested PendingIntent lets the audio service reload this playlist
                			// from its saved JSON file when the download finishes, even if the
                			// activity is gone by then.
                			Intent loadPlaylistIntent = Audio86006_PlaylistManager.createLoadIntent(this, "Audio86006_playlist.json");
                			playIntent.putExtra("com.TorbeRo.extra.PLAYLIST_LOAD_INTENT",
                					PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, flags));
                			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                			
                			if (pendingIntent != null) {
                				// With the cache service bound, the download is queued directly
                				// with the play intent. Otherwise a DOWNLOAD intent starts the
                				// service with AUTOPLAY set and the same PendingIntent.
                				if (audioCacheService != null) {
                					audioCacheService.queueDownload(
                							audioItem.uri, false, true,
                							pendingIntent);
                				} else {
                					Intent downloadIntent = new Intent(
                							"com.TorbeRo.AudioCache.action.DOWNLOAD",
                							null, getApplicationContext(), AudioCacheService.class);
                					downloadIntent.putExtra(
                							"com.TorbeRo.extra.FROM_URI",
                							audioItem.uri);            
                                	downloadIntent.putExtra("com.TorbeRo.extra.AUTOPLAY", true);
                                	downloadIntent.putExtra("com.TorbeRo.extra.AUTOPLAY_INTENT",
                                			pendingIntent);
                					this.startService(downloadIntent);
                				}
                				
                				// look up the event name and label
                				getEventName();
                				this.getString(R.string.Audio86006_activity_title);
                			} else {
            					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
            							Toast.LENGTH_LONG).show();
            				}
	            		}
            		}
            	}
            	break;
	        case 12: /* DOWNLOAD */
	        	if (this.playlist != null) {
            		AudioItem audioItem = this.playlist.getItem(item.getItemId());
            		if (audioItem != null && audioItem.isCacheable()) {
	            		// Live streams cannot be downloaded, so they are skipped silently, as in
	            		// the cache-and-play case.
	            		if (!audioItem.type.isLiveStream()) {
	            			if (audioCacheService != null) {
		            			audioCacheService.download(audioItem.uri);
	            			} else {
	            				Intent intent = new Intent(
	            						"com.TorbeRo.AudioCache.action.DOWNLOAD",
	            						null, getApplicationContext(), AudioCacheService.class);
	            				intent.putExtra(
	            						"com.TorbeRo.extra.FROM_URI",
	            						audioItem.uri);
	                        	intent.putExtra(
	                        			"com.TorbeRo.extra.AUTOPLAY", false);
	            				this.startService(intent);
	            			}
	            		}
            		}
	            }
	        	break;
	        case 13: /* CANCEL_DOWNLOAD */
	            // Cancelling needs the bound cache service, because only its cache can tell
	            // whether the uri is QUEUED or DOWNLOADING. Items in any other state are left
	            // alone.
	            if (this.playlist != null && audioCacheService != null) {
	        		AudioItem audioItem = this.playlist.getItem(item.getItemId());
	        		if (audioItem != null) {
	        			AudioCacheService cacheService = audioCacheService;
	        			String uri = audioItem.uri;
	        			if (cacheService.cache != null && uri != null && uri.length() > 0) {
	        				CacheItem.State state = cacheService.cache.getState(uri);
	        				if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
	        					// The cancel request goes to FileDownloader with the uri, the
	        					// current time and the cache file name, so the downloader can
	        					// identify which cache the transfer belongs to.
	        					Intent cancelIntent = new Intent("com.TorbeRo.FileDownloader.action.CANCEL",
	        							null, cacheService.getApplicationContext(), FileDownloader.class);
	        					cancelIntent.putExtra("com.TorbeRo.extra.FROM_URI", uri);
	        					cancelIntent.putExtra("com.TorbeRo.extra.TIMESTAMP", System.currentTimeMillis());
	        					cancelIntent.putExtra("com.TorbeRo.extra.AUDIO_CACHE_FILENAME",
	        							cacheService.currentFilename);
	        					cacheService.startService(cancelIntent);
	        				}
	        			}
	        		}
	            }
	        	break;
	        // Both play groups fall through to the same code: play the item at that index.
	        case 15: /* PLAY_ITEM_1: detail items */
	        case 14: /* PLAY_ITEM */
            	playTrack(item.getItemId());
            	
            	// look up the event name and label
            	getEventName();
            	this.getString(R.string.Audio86006_activity_title);
	        	break;
	        case 16: /* PAUSE_CURRENT_ITEM */ {
        		// Pause and stop act only when this list is the one the service plays and the
        		// chosen row is its current track; for any other row they do nothing.
        		boolean isCurrentPlaylist = false;
        		boolean isCurrentTrack = false;
        		if (audioService != null && this.playlist != null) {
        			isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
        			isCurrentTrack = this.playlist.isCurrentIndex(item.getItemId());
        		}

        		if (isCurrentPlaylist && isCurrentTrack) {
    				// startPosition is reset and resume is turned off before the command is sent,
    				// so a later play starts the track from the beginning.
    				audioService.startPosition = 0;
                	audioService.setResumePlayback(false);

                	Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                	startService(pauseService);
        		}
	        	break;
        	}
	        case 17: /* STOP_CURRENT_ITEM */ {
        		boolean isCurrentPlaylist = false;
        		boolean isCurrentTrack = false;
        		if (audioService != null && this.playlist != null) {
        			isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
        			isCurrentTrack = this.playlist.isCurrentIndex(item.getItemId());
        		}

        		if (isCurrentPlaylist && isCurrentTrack) {
    				audioService.startPosition = 0;
                	audioService.setResumePlayback(false);

                	Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(stopService);
        		}
	        	break;
	        }
	        case 18: /* REWIND_ITEM */ {
        		if (audioService != null && this.playlist != null) {
	        		boolean refreshAdapter = false;
	        		// For the playing track, the service seeks to 0 and the cached position is
	        		// reset as well. For any other row only the cached position is reset, and only
	        		// when the cache service is bound. Rows are redrawn only if something changed.
	        		if (this.playlist.matches(audioService.getPlaylist())
	        				&& this.playlist.isCurrentIndex(item.getItemId())) {
	    				audioService.startPosition = 0;
	                	audioService.setResumePlayback(false);
	                	
	                	audioService.seekTo(0);
	                	if (audioCacheService != null) {
	                		audioCacheService.setPlaybackPosition(this.playlist.getItemUri(item.getItemId()), 0);
	                	}
	                	refreshAdapter = true;
	        		} else if (audioCacheService != null) {
	                	audioCacheService.setPlaybackPosition(this.playlist.getItemUri(item.getItemId()), 0);
	                	refreshAdapter = true;
	        		}
	
	        		if (refreshAdapter) {
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	        		}
        		}
	        	break;
	        }
	        case 19: /* DELETE_CACHE */
	            if (this.playlist != null) {
	        		AudioItem audioItem = this.playlist.getItem(item.getItemId());
	        		if (audioItem != null) { 
                    	if (audioCacheService != null) {
        	            	// Deletes through the bound cache service when available, otherwise
        	            	// starts the service with a DELETE intent carrying the uri.
        	            	audioCacheService.deleteCache(audioItem.uri);
                    	} else {
                        	Intent intent = new Intent(
                        			"com.TorbeRo.AudioCache.action.DELETE",
                        			null, getApplicationContext(), AudioCacheService.class);
                        	intent.putExtra(
                        			"com.TorbeRo.extra.FROM_URI",
                        			audioItem.uri);     
                        	this.startService(intent);
                    	}
        		    }
	            }
	        	break;
			default:
		        return super.onContextItemSelected(item);
	        }
	        
	        // Every handled group reports the selection as consumed; unknown groups already
	        // returned the superclass result.
	        return true;
    	}
    	
        return super.onContextItemSelected(item);
    }

	/**
     * Called when the activity is first created.
     */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // get support action bar
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
        	bar.show();
            bar.setTitle(R.string.Audio86006_activity_title);
        }
                
        // The controls stub is inflated with the music_controls layout. With NO_ID as the inflated
        // id, the inflated root keeps the id its own layout gives it; the stub is hidden if
        // inflation produced no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View contentView = controlsStub.inflate();
            if (contentView == null) {
            	controlsStub.setVisibility(View.GONE);
            }
        }
        
		// The play and pause buttons may already have been found by updatePlayPauseButtons, so
		// they are looked up only when still null.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Every control with a view in the layout sends its clicks to onClick, which switches on
		// the view id.
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    // The rest of onCreate assumes the layout contains the recycler view; the adapter is
	    // attached later by refreshPlaylistAdapter.
	    this.recyclerView.setHasFixedSize(true);
	    this.layoutManager = new LinearLayoutManager(this);
	    this.recyclerView.setLayoutManager(this.layoutManager);
	    
	    // find the index of this activity in the list of activity classes
	    if (this.activityIndex == -1) {
	    	// Entries in the array are class names relative to the package. The loop compares
	    	// "<package>.<entry>" with this class's full name, so an entry of "Audio86006"
	    	// matches; no match leaves the index at -1.
	    	String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
	    	String className = this.getClass().getName();
	    	String prefixedClassName = getPackageName() + ".";
	    	
	    	int index = -1;
	    	for (int i = 0; i < classNames.length; i++) {
	    		if (className.equals(prefixedClassName + classNames[i])) {
	    			index = i;
	    			break;
	    		}
	    	}
	    	
	    	this.activityIndex = index;
	    }
	    
	    boolean gettingTrackInfo;
	    if (savedInstanceState != null) {
	    	// gettingTrackInfo is true when the track info dialog was showing or a fetch was
	    	// pending, and it changes how old a saved playlist may be below.
	    	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	this.showingTrackInfo = gettingTrackInfo;
	    	
	    	// Bundle keys must match the ones written in onSaveInstanceState, including the
	    	// "LastBad7Html" spelling.
	    	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (this.pendingTrackItem != null) {
	    		gettingTrackInfo = true;
	    	}

	    	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	
	    	// The last status text is shown again at once, so the title does not go blank before
	    	// the service reconnects.
	    	this.statusText = savedInstanceState.getString("StatusText");
	    	if (this.statusText != null) {
	    		this.setTrackTitle(this.statusText);
	    	}
	    	
        	this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    } else {
	    	gettingTrackInfo = false;
	    }
	    
	    // get autoplay info from intent
	    Intent intent = this.getIntent();
	    if (intent != null) {
			// -1 means no autoplay was requested. The value is consumed by onServiceConnected or
			// refreshPlaylistAdapter.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
	    }
	    
	    this.autoPlayPending = false;
	    
		// When the playlist manager is idle, the playlist is loaded from its saved file if
		// expandable, or else built from the resource arrays. When the manager is busy, the
		// activity waits for its broadcasts and only shows the refresh animation if an expansion
		// is running.
		if (!Audio86006_PlaylistManager.isBusy(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				
	    		// don't accept an older saved playlist unless track info is being shown
	    		long fileAgeMsecs = 0;
	    		// The age limit is 0 while track info is showing or pending, and 86400000 ms (24
	    		// hours) otherwise.
	    		if (!this.showingTrackInfo && !gettingTrackInfo) {
	    			fileAgeMsecs = 86400000L;
	    		}
	    		
				// if the playlist can't be loaded, the NOT_LOADED event expands it
				this.loadPlaylist(fileAgeMsecs);
			} else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // Uses the same id, modes and owner class as the skeleton in expandPlaylist, so
                // both ways of building produce comparable playlists.
                builder.id = "Audio86006/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                
                Resources resources = this.getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio86006_track_files),
						resources.getStringArray(R.array.Audio86006_track_titles),
						resources.getStringArray(R.array.Audio86006_track_descriptions),
						resources.getStringArray(R.array.Audio86006_track_types));
                
	            builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
	            builder.shuffleMode = this.getShuffleMode();
	            builder.repeatMode = this.getRepeatMode();
	            builder.ownerClassName = this.getClass().getName();

	            this.playlist = builder.build();
				// Attaches or updates the adapter and, when the service is bound, may start a
				// pending autoplay.
				this.refreshPlaylistAdapter();
			}
		} else {
			// With saved state, playlistExpandable and needRefreshAction were already restored
			// from the bundle; they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			if (Audio86006_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		
		// set audio output to "music stream" - taps on the Volume Up/Down buttons will
		// adjust the media volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    // initialize last rotation with current rotation
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();  
		if (display != null) {
			// The rotation is recorded at creation so later code can compare against it.
			this.lastRotation = display.getRotation(); 
		}
		
		// -1 makes applyThemeColors read the icon color from the toolbar theme.
		this.applyThemeColors(-1);
    }
    
	/** Saves the dialog state. */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Mirrors the keys read in onCreate. The dialog's scroll offset is read live from the
		// scroll view only while the dialog is showing; otherwise the last stored offset is not
		// written.
		super.onSaveInstanceState(savedInstanceState);
		
    	// save the pending track for track info
		if (this.pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		
    	savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
    	savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

    	savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}
	
	/** Starts the playlist expansion. */
	private void expandPlaylist() {
		// the broadcast handlers take over the expanded playlist
		Intent intent = new Intent("com.TorbeRo.Audio86006.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio86006_PlaylistManager.class);

        // The builder holds only the playlist's identity and modes. The manager fills in the
        // tracks from the four array resource ids passed in the extras.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio86006/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        
		// The playlist skeleton is handed over through a static slot before the service starts.
		// The PLAYLIST_EXPANDED handler reads it back with getCurrentPlaylist, so only one
		// expansion at a time can use that slot.
		Audio86006_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.TorbeRo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio86006_track_files);
		intent.putExtra("com.TorbeRo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio86006_track_titles);
		intent.putExtra("com.TorbeRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio86006_track_descriptions);
		intent.putExtra("com.TorbeRo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio86006_track_types);
		intent.putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME",
				"Audio86006_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager writes the result to the JSON file, which later
		// loadPlaylist calls read.
		intent.putExtra("com.TorbeRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		// The animation is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
		// with status ERROR_EXPANDING.
		this.startService(intent);
		this.startRefreshAnimation();
    }

	/** Called from the adapter when a playlist item is clicked. */
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; any other index is passed to playTrack.
		if (index < 0) {
			return;
		}
		
		this.playTrack(index);

		// look up the event name and label
		getEventName();
		this.getString(R.string.Audio86006_activity_title);
	}

	/** Handles clicks on the transport and mode buttons. */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the activity's playlist to the service and asks it to play that
			// playlist's current index, or index 0 when there is no playlist; nothing happens
			// while the service is unbound.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.TorbeRo.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.TorbeRo.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				
				// look up the event name and label
				getEventName();
				this.getString(R.string.Audio86006_activity_title);
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, previous and next are sent to the service.
			// Otherwise only the local playlist's index moves and the rows are redrawn; a missing
			// playlist shows an error toast.
			if (this.isPlaylistActive()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlaylistActive()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
			// mode.
			switch (this.getRepeatMode()) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/** 
	 * Starts a refresh animation on the refresh item on the toolbar. 
	 */
	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the progress indicator. Without the menu
		// item the request is kept in progressWhenReady, and onCreateOptionsMenu starts it once
		// the item exists.
		if (this.refreshMenuItem != null) {
	        MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			// queue the request until the action is initialized
			this.progressWhenReady = true;
		}
	}

	/** 
	 * Stops the refresh animation on the toolbar. 
	 */
	private void stopRefreshAnimation() {
		// Clears any queued request too, so a later menu creation does not restart an animation
		// that was already stopped.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		
		this.progressWhenReady = false;
	}

	/** 
	 * Updates the seek bar, times, title and buttons from the audio service. 
	 */
	private void updateControls() {
		// The seek bar is looked up on each call because onStop sets the field to null.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Controls are live only when the service plays this list. Otherwise everything resets
			// to 0:00 and no_track, blinking stops and the rows are redrawn.
			if (this.audioService != null && this.isPlaylistActive()) {
				this.seekBar.setEnabled(true);
				
				// get the total duration
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is taken from the service only when none is shown yet or it still
					// says no_track, so a title set by a now-playing broadcast is kept.
					if (Audio86006.this.titleView == null || Audio86006.this.statusText == null
							|| Audio86006.this.statusText.equals(this.getString(R.string.no_track))) {
						String title = this.audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// A position or duration of -1 is shown as 0:00.
					int msec = audioService.getCurrentPosition();
					if (msec != -1) {
						this.seekBar.setProgress(msec);
						String currentText = TimeFormatter.format(msec);
						this.setCurrentTime(currentText);
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					
					msec = audioService.getDuration();
					String totalText = "0:00";
					if (msec != -1) {
						totalText = TimeFormatter.format(msec);
					}
					this.setTotalTime(totalText);
					
					// Starts the once-per-second progress loop; it ends by itself when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				
				// Drags seek the service only while this list is active, but the elapsed-time text
				// follows the thumb either way. Programmatic progress changes are ignored through
				// fromUser.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged (SeekBar seekBar,int progress,boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}

							Audio86006.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				
				Audio86006.this.setTrackTitle(
						Audio86006.this.getString(R.string.no_track));
				Audio86006.this.showCurrentTime();
				
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Synchronizes the cache state of the playlist items with the cache service. */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		
		/**
		 * Set by the activity before execute. The task reads the playlist and both services
		 * through it from a background thread.
		 */
		Audio86006 activity;

		CacheSyncTask() {
		}
		
		/**
		 * Returns a Boolean that is true when any cache entry was changed, which tells
		 * onPostExecute to redraw the rows. The loops stop early once the task is cancelled.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			boolean modified = false;
			
			Playlist playlist = this.activity.playlist;
			if (playlist != null && this.activity.audioCacheService != null) {
				// if storage is not mounted, then the cached files can't be verified
				boolean isExternalStorageMounted = false;
				// Read-only media still counts as mounted here, because cached files only need to
				// be checked for existence.
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					isExternalStorageMounted = true; 
				}

				// Queued downloads are started only on Wi-Fi.
				boolean isWifi = NetworkUtil.isWifiConnected();

				if (this.activity.audioService != null) {
					// get the current playing track
					boolean isPlaylistCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlaylistCurrent) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					// synchronize the state of the items
					int itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
		
							boolean isCurrentItem = false;
							// Rows are matched to the playing item by track name,
							// case-insensitively, rather than by full uri.
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								String trackName = AudioItem.getTrackName(item.uri);
								String currentTrackName = AudioItem.getTrackName(currentItem.uri);
								isCurrentItem = trackName.equalsIgnoreCase(currentTrackName);
							}

							// sync with cache
							if (this.activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								// A complete entry whose file is missing or unreadable becomes
								// incomplete. A DOWNLOADED but incomplete entry becomes complete
								// if its file exists, or is reset to NONE if it does not.
								if (cacheItem.complete) {
									// complete items whose file can't be found are no longer complete
									if (!(isExternalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemComplete(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (isExternalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemComplete(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
									
									modified = true;
								}
								
								CacheItem.State cacheState = cacheItem.state;
								// A queued cacheable item that is not a live stream is downloaded
								// on Wi-Fi. An entry still marked PLAYING or STREAMING that is not
								// the current item of this playlist is set to STOPPED.
								if (isWifi && cacheState == CacheItem.State.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
										&& (!isPlaylistCurrent || !isCurrentItem)) {
									activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
									modified = true;
								}
							}
							
							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED when paused. In
							// any other service state the row's entry is left as it is.
							if (isPlaylistCurrent && isCurrentItem) {
								CacheItem.State playState;
								if (this.activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.State.STREAMING;
									} else {
										playState = CacheItem.State.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.State.PAUSED;
								}

								activity.audioCacheService.setItemState(uri, playState);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service no row can be current, so only the file
					// completeness checks run.
					int itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									if (isExternalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemComplete(uri, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (isExternalStorageMounted && this.activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemComplete(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
								}
								
								modified = true;
							}
						}
					}
				}
			}
			
			return modified;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only when the task was not cancelled and something changed.
			Boolean modified = (Boolean)result;
			if (!this.isCancelled() && modified && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
		
	}

	/** Called when the playlist manager reports on a playlist. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Playlist broadcasts arrive through the local broadcast manager between onStart and
			// onStop.
			String action = intent.getAction();
			if ("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service's playlist is replaced unless it is a different playlist
				boolean updatePlaylist = false;
				// Computed before the activity's playlist is replaced, so it compares the
				// service's playlist with the old one. The service is taken over when it has no
				// playlist or plays this one.
				if (Audio86006.this.audioService != null
						&& (Audio86006.this.audioService.getPlaylist() == null
						|| Audio86006.this.audioService.getPlaylist().matches(Audio86006.this.playlist))) {
					updatePlaylist = true;
				}

				// The modes are read before the swap, so the saved or previous modes carry over to
				// the newly loaded playlist.
				Playlist.RepeatMode repeatMode = Audio86006.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio86006.this.getShuffleMode();
				// The manager leaves the loaded playlist in its static slot, read back here.
				Playlist playlist = Audio86006_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio86006.this.playlist = playlist;
					
					// set pending settings now that the playlist is loaded
					Audio86006.this.playlist.repeatMode = repeatMode;
					Audio86006.this.playlist.shuffleMode = shuffleMode;
					
					// Keeps the service's current track selected in the new playlist before the
					// adapter shows it.
					Audio86006.this.syncServicePlaylist(Audio86006.this.playlist);

					// update playlist before updating controls
					Audio86006.this.refreshPlaylistAdapter();
					Audio86006.this.updateShuffleIndicator(Audio86006.this.getShuffleMode());
					Audio86006.this.updateRepeatIndicator(Audio86006.this.getRepeatMode());

					// save the playlist since the index and track may have changed
					Audio86006.this.savePlaylist();
					
					if (updatePlaylist) {
						Audio86006.this.audioService.setPlaylist(Audio86006.this.playlist);
						Audio86006.this.audioService.startPosition = 0;
					}

					Audio86006.this.updateControls();
					
					// After loading, a paused service is shown by the blinking time, as in
					// onServiceConnected.
					if (Audio86006.this.audioService != null && isPlaylistActive()
							&& Audio86006.this.audioService.getState() == AudioService.State.Paused) {
						Audio86006.this.startBlinking();
					}
				}
			} else if ("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// playlist was not loaded, so expand the playlist
				expandPlaylist();
			} else if ("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// the service's playlist is replaced unless it is a different playlist
				boolean updatePlaylist = false;
				if (Audio86006.this.audioService != null
						&& (Audio86006.this.audioService.getPlaylist() == null
						|| Audio86006.this.audioService.getPlaylist().matches(Audio86006.this.playlist))) {
					updatePlaylist = true;
				}
				
				Playlist.RepeatMode repeatMode = Audio86006.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio86006.this.getShuffleMode();
				Playlist playlist = Audio86006_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio86006.this.playlist = playlist;

					// set pending settings now that the playlist is loaded
					Audio86006.this.playlist.repeatMode = repeatMode;
					Audio86006.this.playlist.shuffleMode = shuffleMode;

					Audio86006.this.syncServicePlaylist(Audio86006.this.playlist);

					Audio86006.this.refreshPlaylistAdapter();
					Audio86006.this.updateShuffleIndicator(Audio86006.this.getShuffleMode());
					Audio86006.this.updateRepeatIndicator(Audio86006.this.getRepeatMode());

					if (updatePlaylist) {
						Audio86006.this.audioService.setPlaylist(Audio86006.this.playlist);
						Audio86006.this.audioService.startPosition = 0;
					}
				}
				
				// The animation stops even when the slot held no playlist.
				stopRefreshAnimation();
			} else if ("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do when the playlist is saved
			} else if ("com.TorbeRo.Audio86006.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the name of a PlaylistStatus constant, since valueOf
				// throws IllegalArgumentException for any other string.
				String temp = intent.getStringExtra("com.TorbeRo.PlaylistManager.extra.STATUS");
				if (temp != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(temp);
					switch (status) {
					// Only an expansion error stops the refresh animation; other statuses are
					// ignored here.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/** Receives audio cache service broadcasts. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
		}
	}

	/** Called when a song is set as a ringtone, notification sound, or alarm sound. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TorbeRo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TorbeRo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Called when the state, position or text of the audio service changes. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			// Broadcasts from the service are ignored unless it plays this activity's playlist, so
			// another playlist's playback never changes these controls.
			if (!Audio86006.this.isPlaylistActive()) {
				return;
			}
			
			// if the current playlist is being played, then update the
			// controls as necessary
			if ("com.TorbeRo.broadcast.STATE_CHANGED".equals(action)) {
				String temp = i.getStringExtra("com.TorbeRo.extra.STATE");
				i.getIntExtra("com.TorbeRo.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.State constant; valueOf throws for
				// anything else, including a missing extra.
				AudioService.State state = AudioService.State.valueOf(temp);
				
				// update controls
				switch (state) {
				// Preparing shows the pause button and resets the position before playback
				// actually starts, so the controls react to the tap at once.
				case Preparing:
					if (Audio86006.this.audioService != null) {
						Audio86006.this.setTrackTitle(
								Audio86006.this.audioService.getNowPlayingText());
					}
					
					// update transport buttons
					Audio86006.this.updatePlayPauseButtons(true);
					Audio86006.this.showCurrentTime();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					Audio86006.this.setCurrentTime("0:00");
					break;
				// Stopping resets the position and clears the title, unless the title already
				// shows no_track.
				case Stopped:
					// update the seek bar
					if (Audio86006.this.seekBar == null) {
						Audio86006.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					Audio86006.this.setCurrentTime("0:00");
					
					// update transport buttons
					Audio86006.this.updatePlayPauseButtons(false);
					Audio86006.this.showCurrentTime();
					
					if (Audio86006.this.statusText != null && !Audio86006.this.statusText.equals(
							Audio86006.this.getString(R.string.no_track))) {
						Audio86006.this.setTrackTitle("");
					}
					break;
				// updateControls sets the duration and restarts the once-per-second progress loop.
				case Playing:
                    Audio86006.this.updateControls();
                    
					// update transport buttons
					Audio86006.this.updatePlayPauseButtons(true);
					Audio86006.this.showCurrentTime();
					break;
				// Paused state is shown by blinking the elapsed time rather than resetting it.
				case Paused:					
					// update transport buttons
					Audio86006.this.updatePlayPauseButtons(false);
					Audio86006.this.startBlinking();
					break;
				default:
					break;
				}
				
				// Every state change redraws the rows so each one shows its new playing state.
				RecyclerView.Adapter adapter = Audio86006.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TorbeRo.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar there is nothing to update, so the position is dropped.
				if (Audio86006.this.seekBar == null) {
					return;
				}

				// track has updated its position
				int position = i.getIntExtra("com.TorbeRo.extra.SEEK_POSITION", 0);
				Audio86006.this.seekBar.setProgress(position);
				Audio86006.this.setCurrentTime(TimeFormatter.format(position));
			} else if ("com.TorbeRo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = i.getStringExtra(
						"com.TorbeRo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and a title other than
				// no_track is shown, the title is cleared instead of taking the new text.
				if (text != null && text.length() != 0) {
					if (Audio86006.this.audioService != null && Audio86006.this.audioService.getState() == AudioService.State.Stopped) {
						if (Audio86006.this.statusText != null && !Audio86006.this.statusText.equals(Audio86006.this.getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = Audio86006.this.getString(R.string.no_track);
				}

				Audio86006.this.setTrackTitle(text);
			} else if ("com.TorbeRo.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			} else if ("com.TorbeRo.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message leaves the title
				// unchanged.
				String text = i.getStringExtra("com.TorbeRo.extra.ERROR_MESSAGE");
				if (text != null) {
					Audio86006.this.setTrackTitle(text);
				}
			}
		}
	}

    @Override
    public final String[] getActivityClasses() {
		// The same array onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
		return "Audio";
    }
    
    @Override
    protected final String getActivityTitle()
    {
		return getString(R.string.Audio86006_activity_title);
    }
    
    @Override
	public final void refreshAds() {
		super.refreshAds();
		
		// Reloads the content ad in its layout after the base class refreshes the others.
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Called when the activity is destroyed. */
	@Override
	public void onDestroy() {
		// Cancels a running track info fetch so its callback does not act on a destroyed activity.
		if(this.trackInfoTask!=null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when the result is returned from an activity launched for result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission uses. If the permission was
		// granted, the saved type and index move on to the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == 50 /* write settings request */) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Called when the activity is restarted. */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only playlists built by the manager are refreshed on restart: an EXPANDED status
		// triggers a new expansion, a SAVED status reloads the file with a 24-hour age limit, and
		// any other status does nothing.
		if (this.playlistExpandable) {
	    	// expand or reload the list depending on the state of the playlist manager
			AdsHelper.refresh();
			PlaylistStatus status = Audio86006_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}  else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/** Called when the activity is paused. */
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the list's scroll position and current track so restoreScrollPosition can return
		// to them.
		this.saveScrollPosition();
		this.retainingInstance = false;
	}
	
	/** Called when the configuration changes. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    /** Called when the activity is started. */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);		
		
		// The START intent both names the service and carries the player type; binding with
		// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected finishes the
		// setup.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			
			Intent intent = new Intent(
					"com.TorbeRo.audio.action.START",
					null, Audio86006.this, AudioService.class);
			intent.putExtra(
					"com.TorbeRo.extra.PLAYER_TYPE",
					0);
			
			this.bindService(intent, this.audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		if (!this.cacheServiceBound) {
			// The cache service is bound on every start while unbound; its connection switches the
			// cache file and starts a CacheSyncTask.
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start; onStop unregisters it and sets the field
		// back to null.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TorbeRo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TorbeRo.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			intentFilter.addAction("com.TorbeRo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TorbeRo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TorbeRo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TorbeRo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.TorbeRo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with whatever the service state is when the screen
		// becomes visible.
		this.updateControls();
    }

	/** Called when the activity is stopped. */
	@Override
	public void onStop() {
		super.onStop();
		
        // The playlist is saved only when it came from the manager and the manager is idle, so a
        // load or expansion in progress is not overwritten.
        if (this.playlistExpandable && !Audio86006_PlaylistManager.isBusy(this)) {
			this.savePlaylist();
        }

	    if (this.cacheSyncTask != null) {
	    	this.cacheSyncTask.cancel(true);
	    	this.cacheSyncTask = null;
	    }

		// Unbinding resets bindRequested so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		
		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Cleared so the next updateControls or setTrackTitle looks the views up again.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/** Called when a menu item is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// true means the selection was handled here. Shuffle items and repeat items without a
    	// playlist set it to false, so the superclass also sees them.
    	boolean matched = true;
    	
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
			this.setShuffleMode(
				Playlist.ShuffleMode.SEQUENTIAL,
				null);
			matched = false;
        	break;
        case R.id.shuffle_mode_on:
			this.setShuffleMode(
				Playlist.ShuffleMode.SHUFFLE,
				null);
			matched = false;
        	break;
        case R.id.repeat_mode_off:
        	if (this.playlist != null) {
				this.setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
        	} else {
        		matched = false;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (this.playlist != null) {
				this.setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
        	} else {
        		matched = false;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (this.playlist != null) {
				this.setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
        	} else {
        		matched = false;
        	}
            break;
        case R.id.goto_current_track:
			// The go-to-current-track item only shows a toast.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
	        break;
        case R.id.refresh:
    		// The scroll position is saved before expansion so the rebuilt list can return to it.
    		this.saveScrollPosition();
    		this.expandPlaylist();
    		
    		// look up the event name and label
			getEventName();
			this.getString(R.string.Audio86006_activity_title);
    		break;
        case R.id.stop:
        	if (this.audioService != null) {
            	Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(stopService);
        	}
        	break;
        case R.id.share: {
			// The share text is the service's now-playing text plus the current item's web uri.
			// Without a prepared service it describes the playlist's current item; if still empty,
			// it names this activity.
			String msg = "";
			if (this.audioService != null && this.audioService.isPrepared()) {
				String temp = this.audioService.getNowPlayingText();
				if (temp != null && temp.length() > 0 && !temp.equals(this.getString(R.string.no_track))) {
					msg = this.getString(R.string.listening_to, temp);
				}
				
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasWebUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						
						msg += audioItem.uri;
					}
				}
			} else if (this.playlist != null) {
				if (this.playlist.getCurrentIndex() != -1) {
					msg = getNowPlayingText(this.playlist.getCurrentItem());
				}
			}
			
			if (msg.length() == 0) {
				msg = this.getString(R.string.listening_to,
						ActivityNames.get(this, this.activityIndex));
			}
        	
	        Intent sendIntent = new Intent();
	        sendIntent.setAction(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
	        startActivity(sendIntent);
	        break;
        }
        default:
        	matched = false;
        	break;
        }
        
        return matched || super.onOptionsItemSelected(item);
    }
	
    /** Creates a dialog as requested. */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) 
		{
		case Audio86006.TRACK_INFO_DIALOG: {
			// The dialog is built around a freshly inflated view; onPrepareDialog fills it each
			// time it is shown.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
		    dialog = builder
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so a recreated activity
							// does not reopen the dialog.
							Audio86006.this.showingTrackInfo = false;
						}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio86006.this.showingTrackInfo = false;
						}
						})
					.create();
			break;
		}
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so it is
			// built again the next time. Nothing is done if no fetch task is set.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Audio86006.this.trackInfoTask != null) {
						Audio86006.this.trackInfoTask.cancel(true);
						Audio86006.this.trackInfoTask = null;
						Audio86006.this.pendingTrackItem = null;
						Audio86006.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
			
		return dialog;
	}
    
    /** Called to prepare a dialog as requested. */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
        switch(id) {
        case Audio86006.TRACK_INFO_DIALOG: {
        	// Each optional field below is shown with its heading and divider when its text is
        	// non-empty, and all three views are hidden otherwise; the title falls back to
        	// track_has_no_title.
        	if (this.showingTrackInfo && this.trackInfoView != null) {
        		View contentView = this.trackInfoView;

        		TextView temp = (TextView)contentView.findViewById(R.id.title_text);
            	if (temp != null) {
            		temp.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
            				? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            	}
            	
        		View infoHeading = contentView.findViewById(R.id.artist_heading);
    			View infoLine = contentView.findViewById(R.id.artist_line);
        		temp = (TextView)contentView.findViewById(R.id.artist_text);
        		if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            		if (infoHeading != null) {
            			infoHeading.setVisibility(View.VISIBLE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.VISIBLE);
            		}
        			
            		if (temp != null) {
            			temp.setText(this.trackInfoArtist);
            			temp.setVisibility(View.VISIBLE);
            		}
        		} else {
            		if (infoHeading != null) {
            			infoHeading.setVisibility(View.GONE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.GONE);
            		}
            		
            		if (temp != null) {
            			temp.setVisibility(View.GONE);
            		}
        		}
            	
        		infoHeading = contentView.findViewById(R.id.album_heading);
    			infoLine = contentView.findViewById(R.id.album_line);
        		temp = (TextView)contentView.findViewById(R.id.album_text);
        		if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            		if (infoHeading != null) {
            			infoHeading.setVisibility(View.VISIBLE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.VISIBLE);
            		}
        			
            		if (temp != null) {
            			temp.setText(this.trackInfoAlbum);
            			temp.setVisibility(View.VISIBLE);
            		}
        		} else {
            		if (infoHeading != null) {
            			infoHeading.setVisibility(View.GONE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.GONE);
            		}
            		
            		if (temp != null) {
            			temp.setVisibility(View.GONE);
            		}
        		}
            	
        		infoHeading = contentView.findViewById(R.id.year_heading);
    			infoLine = contentView.findViewById(R.id.year_line);
        		temp = (TextView)contentView.findViewById(R.id.year_text);
        		if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            		if (infoHeading != null) {
            			infoHeading.setVisibility(View.VISIBLE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.VISIBLE);
            		}
        			
            		if (temp != null) {
            			temp.setText(this.trackInfoYear);
            			temp.setVisibility(View.VISIBLE);
            		}
        		} else {
            		if (infoHeading != null) {
            			infoHeading.setVisibility(View.GONE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.GONE);
            		}
            		
            		if (temp != null) {
            			temp.setVisibility(View.GONE);
            		}
        		}
            	
        		infoHeading = contentView.findViewById(R.id.shoutcast_heading);
    			infoLine = contentView.findViewById(R.id.shoutcast_line);
        		temp = (TextView)contentView.findViewById(R.id.shoutcast_text);
        		if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        			if (infoHeading != null) {
            			infoHeading.setVisibility(View.VISIBLE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.VISIBLE);
            		}
            		
            		if (temp != null) {
            			temp.setText(this.trackInfoShoutcast);
            			temp.setVisibility(View.VISIBLE);
            		}
        		} else {
            		if (infoHeading != null) {
            			infoHeading.setVisibility(View.GONE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.GONE);
            		}
            		
            		if (temp != null) {
            			temp.setVisibility(View.GONE);
            		}
        		}

    			infoHeading = contentView.findViewById(R.id.description_heading);
    			infoLine = contentView.findViewById(R.id.description_line);
        		temp = (TextView)contentView.findViewById(R.id.description_text);
        		if (Audio86006.this.trackInfoDescription != null && Audio86006.this.trackInfoDescription.length() > 0) {
        			if (infoHeading != null) {
            			infoHeading.setVisibility(View.VISIBLE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.VISIBLE);
            		}
            		
            		if (temp != null) {
            			temp.setText(Audio86006.this.trackInfoDescription);
            			temp.setVisibility(View.VISIBLE);
            			// The scroll is posted so it runs after layout, restoring the offset saved
            			// before a configuration change or 0 for new info.
            			final ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.scrollview);
            			if (scrollView != null) {
            				scrollView.post(new Runnable() {
            					@Override
            					public void run() {
            						scrollView.scrollTo(0, trackInfoScrollY);
            					}
            				});
            			}
            		}
        		} else {
        			if (infoHeading != null) {
            			infoHeading.setVisibility(View.GONE);
            		}
            		
            		if (infoLine != null) {
            			infoLine.setVisibility(View.GONE);
            		}
            		
            		if (temp != null) {
            			temp.setVisibility(View.GONE);
            		}
        		}
        	}
        	
            break;
        }
        case Audio86006.GETTING_TRACK_INFO_DIALOG: {
        	// live streams are queried for their stream info, other tracks for their tags
        	final AudioItem audioItem = this.pendingTrackItem;
        	if (audioItem != null) {
                // Live streams are queried for stream info, assets are read through a file
                // descriptor, and any other track's tags are read from its uri; each task's result
                // ends in showTrackInfo or an error display.
                if (audioItem.type.isLiveStream()) {
            		// A live stream whose uri equals lastBadHtml is not queried again. Only its title
            		// and description are shown instead.
            		if (this.isDifferentFromLastHtml(audioItem.uri)) {
            			this.pendingTrackItem = audioItem;
            			ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoCallback(this, audioItem));
                		Audio86006.this.trackInfoTask = shoutcastInfoTask;
                		shoutcastInfoTask.execute(audioItem.uri);
            		} else {
            			// The track's own title and description are shown without a network query.
            			this.handler.post(new ShowItemTrackInfo(this, audioItem));
            		}
            	} else {
    				this.pendingTrackItem = audioItem;
        			TrackInfoTask.Listener l = new TrackInfoTask.Listener() {
        				@Override
						public void onTrackInfo(ShoutcastInfo trackInfo) {
							Audio86006.this.showTrackInfo(audioItem, trackInfo);
		                }
        			};
            		
            		if (audioItem.isAsset()) {
            	        AssetTagsTask getAudioTagsTask = new AssetTagsTask(new AssetTagsCallback(this, audioItem));
            	        Audio86006.this.trackInfoTask = getAudioTagsTask;
            	        try {
            	        	String uri = audioItem.uri;
            	        	String folder = this.playlist.folder;
            	        	// An asset path is prefixed with the playlist folder when there is
            	        	// one. For example, folder "music" and uri "a.mp3" give "music/a.mp3";
            	        	// an empty or null folder leaves "a.mp3".
            	        	String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							getAudioTagsTask.execute(this.getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							
    			            // If the asset cannot be opened, the fetch state is cleared and an
    			            // error display is posted instead.
    			            Audio86006.this.trackInfoTask = null;
    			            Audio86006.this.pendingTrackItem = null;
    			        	if (Audio86006.this.handler != null) {
    			                Audio86006.this.handler.post(new ShowTrackInfoError(this));
    			        	}
						}
            		} else {
            	        StreamTagsTask getIcyTagsTask = new StreamTagsTask(l);
            	        Audio86006.this.trackInfoTask = getIcyTagsTask;
            	        getIcyTagsTask.execute(audioItem.uri);
            		}
            	}
        	} else {
            	// With no pending item there is nothing to fetch, so the progress dialog is
            	// removed on the next turn of the handler.
            	if (Audio86006.this.handler != null) {
                    Audio86006.this.handler.post(new Runnable() {
                        @Override
                        public void run()
                        { 
                            Audio86006.this.removeDialog(Audio86006.GETTING_TRACK_INFO_DIALOG);
                        }
                    });
            	}
        	}
        	
        	break;
        }
        }
    }

	/** Called to create the options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
    	// With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
    	// the item is removed.
    	if (this.shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
        	}
    	} else {
        	menu.removeItem(R.id.share);
    	}
    	
    	// The refresh item is kept only for manager-built playlists. An animation queued before
    	// the menu existed starts now.
    	if (this.needRefreshAction) {
	        this.refreshMenuItem = menu.findItem(R.id.refresh);
	        if (this.progressWhenReady) {
	        	this.startRefreshAnimation();
	        }
    	} else {
    		this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
    	}
    	
		// Finishes through the base class's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
    }

    /** Saves the current scroll position so that it can be restored when the 
     * activity is resumed. */
    private void saveScrollPosition() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible. The
			// playlist's player state and current index are stored alongside it.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			
	    	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
			    SharedPreferences.Editor prefsUpdater = prefs.edit();
			    if (prefsUpdater != null) {
			    	prefsUpdater.putInt("listIndex", index);
			    	
			    	if (this.playlist != null) {
			    		prefsUpdater.putString("playerState", this.playlist.playerState.name());
			    		prefsUpdater.putInt("currentTrack", this.playlist.getCurrentIndex());
		    		}
			    	
				    // commit changes made above
				    prefsUpdater.commit();
			    }
	    	}
		}
    }
    
    /** Preparing the menu each time it opens. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Ticks the submenu entries that match the current shuffle and repeat modes each time the
    	// menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
    	MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenu != null) {
    		SubMenu subMenu = shuffleMenu.getSubMenu();
    		if (subMenu != null) {
    			MenuItem item = subMenu.findItem(
    					this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
    					? R.id.shuffle_mode_off
    					: R.id.shuffle_mode_on);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	
    	MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    	if (repeatMenu != null) {
    		SubMenu subMenu = repeatMenu.getSubMenu();
    		if (subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				
				int menuId = R.id.repeat_mode_off;
    			switch (mode) {
    			case ONE_TRACK:
    				menuId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				menuId = R.id.repeat_mode_all;
    				break;
    			default:
    				break;
    			}
    			
    			MenuItem item = subMenu.findItem(menuId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission request code is the sound type (1, 2 or 3). A grant sets the pending
		// track as that sound; an empty result means the request was cancelled. The pending values
		// are cleared after any result.
		switch (requestCode) {
	    	case 1: /* RINGTONE */
	    		// if request cancelled, the result array is empty
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	    		}
		        break;
	    	case 2: /* NOTIFICATION_SOUND */
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		}
		        break;
	    	case 3: /* ALARM_SOUND */
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	    		}
		        break;
	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
		}
		
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Called when track info is ready for viewing, or when no info is available.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        // The fetch state is cleared at once, while the dialog work is posted to the handler's
        // thread.
        Audio86006.this.trackInfoTask = null;
        Audio86006.this.pendingTrackItem = null;
        
    	if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                { 
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    
                	String shoutcastInfo;
                	// ShoutcastInfo.empty() is compared by reference. With info, the title becomes
                	// the item title, two line separators and the song title; for example "Radio"
                	// and "Song" give "Radio\n\nSong" where the separator is "\n". The stream
                	// block lists online status, listeners, peak, maximum and bitrate, one per
                	// line.
                	if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                		String separator = System.getProperty("line.separator");
                		Audio86006.this.trackInfoTitle = item.title;
                		if (trackInfo.getSongTitle().length() > 0) {
                			Audio86006.this.trackInfoTitle += separator + separator
                					+ trackInfo.getSongTitle();
                		}
                		
                		shoutcastInfo = Audio86006.this.getString(
                				trackInfo.status != 0
                					? R.string.metadata_status_online
                					: R.string.metadata_status_offline) + separator
                				+ Audio86006.this.getString(
                						R.string.metadata_current_listeners,
                						trackInfo.currentListeners,
                						trackInfo.uniqueListeners) + separator
                				+ Audio86006.this.getString(
                						R.string.metadata_peak_listeners,
                						trackInfo.peakListeners) + separator
                				+ Audio86006.this.getString(
                						R.string.metadata_max_listeners,
                						trackInfo.maxListeners) + separator
                				+ Audio86006.this.getString(
                						R.string.metadata_bitrate,
                						trackInfo.bitrate);
                	} else {
                		Audio86006.this.trackInfoTitle = item.title;
                		shoutcastInfo = "";
                	}
                	
            		Audio86006.this.trackInfoShoutcast = shoutcastInfo;
            		// Artist, album and year are cleared so stale values from an earlier track are
            		// not shown; the scroll offset starts at 0.
            		Audio86006.this.trackInfoArtist = "";
                	Audio86006.this.trackInfoAlbum = "";
                	Audio86006.this.trackInfoYear = "";
                	Audio86006.this.trackInfoDescription = item.description;
                	Audio86006.this.trackInfoScrollY = 0;
            		
            		Audio86006.this.showingTrackInfo = true;
                    Audio86006.this.showDialog(Audio86006.TRACK_INFO_DIALOG);
                    Audio86006.this.isDifferentFromLastHtml(item.uri);
                }
            });
    	}
	}
	
	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist copies
	 * the local shuffle order when the sizes agree or the service has no items; for example, 10
	 * local entries and 10 service items share one order, while 8 service items get their own
	 * shuffle. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// use the same shuffle order as the current playlist if possible
				boolean generated = false;
				Playlist playlist = this.playlist;
				if (playlist != null) {
					if (playlist.shuffleOrder != null
							&& (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder =
								new ArrayList<>(playlist.shuffleOrder);
						generated = true;
					}
				}
				
				if (!generated) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
    	SharedPreferences prefs = this.getModePreferences();
    	if (prefs != null) {
		    SharedPreferences.Editor prefsUpdater = prefs.edit();
		    if (prefsUpdater != null) {
		    	prefsUpdater.putString("PLAYLIST_MODE", mode.name());
	
			    // commit changes made above
			    prefsUpdater.commit();
		    }
    	}
    	
    	if (msg != null && msg.length() > 0) {
			this.showToast(msg);
    	}
	}
	
	/**
	 * SEQUENTIAL shows the shuffle icon in the accent color, SHUFFLE keeps the current icon in the
	 * theme color, and any other mode falls back to the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int defaultColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				defaultColor = this.accentColor;
				break;
			case SHUFFLE:
				defaultColor = this.themeColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to the service, the local playlist and the REPEAT_MODE preference; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		
		this.updateRepeatIndicator(mode);
		
    	SharedPreferences prefs = getModePreferences();
    	if (prefs != null) {
		    SharedPreferences.Editor prefsUpdater = prefs.edit();
		    if (prefsUpdater != null) {
		    	prefsUpdater.putString("REPEAT_MODE", mode.name());
	
			    // commit changes made above
			    prefsUpdater.commit();
		    }
    	}
    	
    	if (msg != null && msg.length() > 0) {
			this.showToast(msg);
    	}
	}

	/**
	 * The last setColorFilter decides the final tint: ALL_TRACKS and ONE_TRACK end in themeColor,
	 * OFF ends in accentColor. ONE_TRACK also swaps in the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int defaultColor = this.themeColor;
			
			switch (mode) {
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				defaultColor = this.accentColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			repeatIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The same click listener receives both buttons and tells them apart by the which argument; a
	 * back-press cancel goes to the cancel listener.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(question)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Album, genre and comment follow the title in brackets, comma separated. For example, title
	 * "Song", album "A" and comment "C" give "Song (A, C)". A web uri is appended after a space.
	 * Without a title the uri is used, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
        if (item != null) {
        	String name = item.title;
        	if (name != null && name.length() > 0) {
		        String album = item.album;
		    	String genre = item.genre;
		    	String comment = item.comment;
		    	boolean isAlbumPresent = album != null && album.length() > 0;
				boolean isGenrePresent = genre != null && genre.length() > 0;
		    	boolean isCommentPresent = comment != null && comment.length() > 0;
		    	
		    	// put the album, genre and comment in brackets after the name
		    	if (isAlbumPresent || isGenrePresent || isCommentPresent) {
		    		name += " (";
		    		
		    		if (isAlbumPresent) {
		    			name += album;
		    			if (isGenrePresent) {
			    			name += ", " + genre;
		    			}
		    			
						if (isCommentPresent) {
			    			name += ", " + comment;
						}
		    		} else if (isGenrePresent) {
		    			name += genre;
						if (isCommentPresent) {
			    			name += ", " + comment;
						}
					} else if (isCommentPresent) {
		    			name += comment;
					}
		    		
		    		name += ")";
		    	}
	
		    	if (item.hasWebUri()) {
		            text = (name.length() > 0 ? name + " " : name) + item.uri;
		        } else {
		        	text = name;
		        }
        	} else {
        		String uri = item.uri;
        		if (uri != null && uri.length() > 0) {
        			text = item.uri;
        		}
        	}
        }

        return this.getString(R.string.listening_to, text);
	}
	
	/** Initiates the loading of the playlist. */
	private void loadPlaylist(long fileAgeMsecs) {
		// The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
		// triggers expansion.
		Intent intent = new Intent("com.TorbeRo.Audio86006.PlaylistManager.action.LOAD", null,
				this, Audio86006_PlaylistManager.class);
		
		intent.putExtra(
				"com.TorbeRo.PlaylistManager.extra.FILENAME",
				"Audio86006_playlist.json");
		intent.putExtra(
				"com.TorbeRo.PlaylistManager.extra.MAX_AGE_MILLISECS",
				fileAgeMsecs);
		
		this.startService(intent);
	}
	
	/**
	 * A null uri counts as not different, so it is never queried.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}
	
	/** Returns true if the cached file with the given name exists. */
	private boolean cachedFileExists(String fileName) {
		// The file is looked for in the cache service's directory; an unbound service or an empty
		// name counts as missing.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
	}
	
	/** Requests the storage permission if needed, and then sets the track as a sound. */
	private void requestStoragePermissionAndSet(int type, int pos) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// The type and index are stored before any dialog or request, because the answer comes
		// back later through the dialog listener or onRequestPermissionsResult.
		this.pendingPermissionType = type;
		this.pendingTrackIndex = pos;
		
		// only request permission if needed
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a confirm dialog comes first and only its OK
			// button requests the permission, using the sound type as request code. Cancel, back
			// or any other button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
	    		this.showConfirmDialog(this.getString(
	    				R.string.file_save_permission_request),
	    	        new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
			        		switch (arg1) {
							case DialogInterface.BUTTON_NEGATIVE: {
					        	Audio86006.this.pendingPermissionType = -1;
					        	Audio86006.this.pendingTrackIndex = -1;
					        	return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// request the write storage permission
								ActivityCompat.requestPermissions(Audio86006.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Audio86006.this.pendingPermissionType);
								return;
							}
							default:
								Audio86006.this.pendingPermissionType = -1;
								Audio86006.this.pendingTrackIndex = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio86006.this.pendingPermissionType = -1;
							Audio86006.this.pendingTrackIndex = -1;
						}
					});
				return;
			}
			
			// request the write storage permission
			ActivityCompat.requestPermissions(this,
					new String[]{ permission },
							type);
			return;
		}
		
        // With the permission already granted, the sound is set at once and the pending values are
        // cleared.
        switch (type) {
            case 1: /* RINGTONE */
	        	this.setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
	        	break;
            case 2: /* NOTIFICATION_SOUND */
	        	this.setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
            case 3: /* ALARM_SOUND */
	        	this.setAsSound(pos, RingtoneManager.TYPE_ALARM);
	        	break;
            default:
            	break;
        }

		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Before API 23 (M) no separate write-settings permission exists, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}

	/** Asks the user to allow this app to modify the system settings. */
	private void requestWriteSettingsPermission(int type, int pos) {
		// The confirm dialog's OK opens the system screen for managing this app's write-settings
		// permission with request code 50, which onActivityResult checks. Negative, cancel or any
		// other button clears the pending request.
		this.pendingPermissionType = type;
		this.pendingTrackIndex = pos;
		
		this.showConfirmDialog(this.getString(
				R.string.write_settings_permission_request),
	        new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
	        		switch (arg1) {
					case DialogInterface.BUTTON_NEGATIVE: {
			        	Audio86006.this.pendingPermissionType = -1;
			        	Audio86006.this.pendingTrackIndex = -1;
			        	return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent writeSettingsRequestIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsRequestIntent.setData(Uri.parse(
								"package:com.TorbeRo"));
						
						Audio86006.this.startActivityForResult(
								writeSettingsRequestIntent,
								50 /* write settings request */);
						return;
					}
					default:
						Audio86006.this.pendingPermissionType = -1;
						Audio86006.this.pendingTrackIndex = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio86006.this.pendingPermissionType = -1;
					Audio86006.this.pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * The track is handed to SetRingtoneService only when storage is mounted writable, the index
	 * is valid, the track is not a live stream and, for a ringtone, the device has a phone radio.
	 * Each failure shows its own toast.
	 */
	private void setAsSound(int pos, int type) {
		// only set the sound if there is storage that can be written to
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem pendingItem = null;
				if (this.playlist.isValidIndex(pos)) {
					pendingItem = this.playlist.getItem(pos);
				}
				
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream,
										this.getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						
						return;
					}
					
					if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// no telephony available, so we can't set the file as a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.TorbeRo.SetRingtoneService.AUDIO_ITEM", pendingItem);
					intent.putExtra("com.TorbeRo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.TorbeRo.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage,
							this.getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A missing telephony manager counts as having telephony; only a phone type of NONE returns
	 * false.
	 */
	private boolean hasTelephony() {
    	TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    	if (manager != null) {
    		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    			return false;
    		}
    	}
    	
    	return true;
	}
	
	/**
	 * Read-only media does not count here, unlike in CacheSyncTask, because setting a sound needs
	 * writable storage.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
    	int labelId;
    	
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
        	labelId = R.string.alarm_sound;
        	break;
        case RingtoneManager.TYPE_RINGTONE:
        	labelId = R.string.ringtone;
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	labelId = R.string.notification_sound;
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        
		return this.getString(labelId);
	}

	/**
	 * statusText is updated even when the view is missing, so the text is saved in the instance
	 * state and reused by the title checks elsewhere.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing and this list is
	 * the service's, so playback of another playlist shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlaylistActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (this.playButton != null) {
			this.playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
	    	this.pauseButton.setVisibility(showPauseButton
	    			? View.VISIBLE
	    			: View.GONE);
		}
	}
	
	/**
	 * Returns true if the current playlist is the one played by the audio service.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	private void setCurrentTime(String text) {
		// The time views are looked up on first use and cached.
		if (this.currentTimeView == null) {
			this.currentTimeView =
					(TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView =
					(TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/** Stops the blinking of the current time and shows it. */
	private void showCurrentTime() {
		// Does nothing until the elapsed-time view has been found, since there is nothing to show
		// yet.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/** Starts the blinking of the current time. */
	private void startBlinking() {
		// Drives the timer's fields directly: the first toggle is posted after intervalMillis, and
		// the running flag stops a second start from posting a second chain.
		if (this.blinkTimer != null) {
			RepeatingTimer timer = this.blinkTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.intervalMillis);
				timer.running = true;
			}
		}
	}
	
	private void playTrack(int trackIndex) {
		// set the current track index
		if (this.playlist != null) {
			// The index is set on the playlist first, so the service receives the playlist with
			// the chosen track already current.
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			// The item is taken from the adapter; without an adapter or item, or without the
			// service, nothing plays.
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		
		if (audioItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;

            	this.audioService.setResumePlayback(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.TorbeRo.extra.TRACK_INDEX", trackIndex);
				this.startService(intent);
				
				// Cleared so the next setTrackTitle looks the view up again.
				this.titleView = null;
				
				// If the service is not bound yet, the play intent is also used to bind, and
				// onServiceConnected refreshes the controls; otherwise they are refreshed now.
				if (!this.serviceBound) {
			        this.bindRequested = true;
					bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updateControls();
				}
			}
		}
	}
	
	/** Hands the playlist to the audio service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist savedPlaylist = this.audioService.getPlaylist();
			if (savedPlaylist != null) {
				Playlist current = this.playlist;
				boolean same = true;
				// The activity's playlist is compared with the service's field by field; the same
				// object or equal fields count as the same.
				if (current != savedPlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(savedPlaylist.name, current.name)
								|| !ObjectUtils.equal(savedPlaylist.id, current.id)
								|| !ObjectUtils.equal(savedPlaylist.ownerClassName, current.ownerClassName)
								|| !ObjectUtils.equal(savedPlaylist.folder, current.folder)
								|| !ObjectUtils.equal(savedPlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(savedPlaylist.updateMode, current.updateMode)
								|| !ObjectUtils.equal(savedPlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(savedPlaylist.source, current.source)
								|| !ObjectUtils.equal(savedPlaylist.items, current.items)
								|| !ObjectUtils.equal(savedPlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				
				if (!same) {
					// When they differ and the service's playlist does not match the new one, the
					// service keeps its own playlist and nothing is handed over.
					if (!savedPlaylist.matches(newPlaylist)) {
						return;
					}
					
					int index = savedPlaylist.getCurrentIndex();
					// If the service's index no longer points at its current item, the item is
					// searched in the new playlist, first by equals and then by a case-insensitive
					// uri compare. An index that stays -1 leaves the new playlist's current index
					// unchanged.
					if (index == -1
							|| !AudioItem.isSameTrack(savedPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						// find the service's current track in the new playlist
						AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// save the player state
				newPlaylist.playerState = this.audioService.getState();
			}
			
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}
	
	/** Asks the playlist manager to save the playlist. */
	private void savePlaylist() {
		Intent intent = new Intent("com.TorbeRo.Audio86006.PlaylistManager.action.SAVE", null,
				this, Audio86006_PlaylistManager.class);
		intent.putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME", "Audio86006_playlist.json");
		
		// The manager reads the playlist from its static slot, so the slot must be set before the
		// service starts.
		Audio86006_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		this.startService(intent);
	}

	/** Called in order to update the playlist adapter. */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		
		// The activity serves as context, click listener and context-menu listener of a new
		// adapter; later calls only swap the playlist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		
		this.restoreScrollPosition();
		
		// start a pending autoplay unless the service is busy with this playlist
		if (this.playlist != null && this.audioService != null) {
			// A pending autoplay starts only when the service is stopped, or paused on another
			// playlist, so playback of this list is not restarted. autoPlayTrack is cleared either
			// way; the pending flag is cleared once checked, and without any pending request the
			// method returns early.
			if (this.autoPlayTrack >= 0) {
				boolean playlistMatches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !playlistMatches)) {
					this.playTrack(autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean playlistMatches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !playlistMatches)) {
					this.playTrack(0);
				}
			} else {
				return;
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in a named file instead of getPreferences, so they are not tied to
	 * this activity's class.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.TorbeRo.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * One toast is reused, so a quick series of mode changes replaces the message instead of
	 * queueing several toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.trackToast == null) {
				this.trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (this.trackToast != null) {
				this.trackToast.setText(msg);
				this.trackToast.show();
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The saved mode always wins when preferences are available, since getSavedShuffleMode
		// then defaults to SEQUENTIAL; the playlist, service and constant fallbacks apply only
		// when it returns null.
		Playlist.ShuffleMode mode = this.getSavedShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// As with shuffle, the saved mode defaults to OFF, so the fallbacks apply only when no
		// preferences object is returned.
		Playlist.RepeatMode mode = this.getSavedRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/** Gets saved shuffle mode from shared preferences. */
	private Playlist.ShuffleMode getSavedShuffleMode() {
    	Playlist.ShuffleMode mode = null;

    	SharedPreferences prefs = this.getModePreferences();
    	if (prefs != null) {
    			String temp = Playlist.ShuffleMode.SEQUENTIAL.name();
    			// The stored text must be a ShuffleMode constant name, since valueOf throws
    			// IllegalArgumentException for any other string.
    			temp = prefs.getString("PLAYLIST_MODE", temp);
    			mode = Playlist.ShuffleMode.valueOf(temp);
    	}
    	
    	return mode;
	}

	/** Gets saved repeat mode from shared preferences. */
	private Playlist.RepeatMode getSavedRepeatMode() {
    	Playlist.RepeatMode mode = null;

    	SharedPreferences prefs = this.getModePreferences();
    	if (prefs != null) {
    		String temp = Playlist.RepeatMode.OFF.name();
    		// The stored text must be a RepeatMode constant name, since valueOf throws
    		// IllegalArgumentException for any other string.
    		temp = prefs.getString("REPEAT_MODE", temp);
    		mode = Playlist.RepeatMode.valueOf(temp);
    	}
    	
    	return mode;
	}

	/** Restores the saved scroll position of the list. */
	private void restoreScrollPosition() {
    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	// Reads the row saved by saveScrollPosition, or 0 when none was saved.
	    	int index = prefs.getInt("listIndex", 0);
	    	
	    	if (this.layoutManager != null) {
	    		this.layoutManager.scrollToPosition(index);
	    	}
    	}
    }    

	/**
	 * -1 means the icon color is read from the toolbar theme; if that theme is 0, the previous
	 * themeColor is kept. The accent color starts as the theme color and becomes the theme's
	 * secondary icon color when the theme exists.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// get theme color
	    	int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
	        if (theme != 0) {
				color = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme));
				this.themeColor = color;
	        }
		} else {
			this.themeColor = color;
		}
		
		this.accentColor = this.themeColor;
    	int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
			this.accentColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
        }
		
		// Transport buttons, title and times use themeColor, while the shuffle and repeat
		// indicators use accentColor until updateShuffleIndicator or updateRepeatIndicator tints
		// them again.
		ImageView temp = (ImageView)findViewById(R.id.play);
		if (temp != null) {
			temp.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		temp = (ImageView)findViewById(R.id.pause);
		if (temp != null) {
			temp.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		// track title
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}

		// time current
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.themeColor);
		}

		// prev
		temp = (ImageView)findViewById(R.id.prev);
		if (temp != null) {
			temp.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// next
		temp = (ImageView)findViewById(R.id.next);
		if (temp != null) {
			temp.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// shuffle
		temp = (ImageView)findViewById(R.id.indicator_shuffle);
		if (temp != null) {
			temp.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// repeat
		temp = (ImageView)findViewById(R.id.indicator_repeat);
		if (temp != null) {
			temp.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// time total
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.themeColor);
		}
	}

}
