/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Progress is recorded as a PlaylistStatus in private SharedPreferences, so other components can
 * query it through the static readStatus and is* helpers, and results go out as local broadcasts.
 * A static currentPlaylist is replaced after a successful load or expand and is read by expand and
 * save, so an expand needs an earlier load. CANCEL is handled on the main thread in
 * onStartCommand, setting volatile fields that the worker checks after its long-running calls.
 */
package com.TorbeRo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio86006_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives individual service instances; callers reach it through
   * setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by CANCEL and read on the worker thread; once set it stays true for
   * this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.Serializer loader;
  private volatile Playlist.Expander expander;
  /**
   * In-memory copy of the persisted status; setStatus updates both, and broadcasts report this
   * value.
   */
  private volatile PlaylistStatus status;
  
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.TorbeRo.Audio86006.PlaylistManager", MODE_PRIVATE);
    if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // constant name.
      currentStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return currentStatus;
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.TorbeRo.Audio86006.PlaylistManager.action.LOAD", null, context, Audio86006_PlaylistManager.class);
    loadIntent.putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 disables the staleness check in loadPlaylist, which only applies expiration
    // when it is greater than 0.
    loadIntent.putExtra("com.TorbeRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    boolean result = false;
    if (readStatus(context) == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    boolean result = false;
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    // EXPANDING counts as both loading and saving, so isBusy is true during an expansion.
    if ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }
  
  /** Loading, expanding or saving now. */
  static boolean isBusy(ContextWrapper contextWrapper)
  {
    return isLoading(contextWrapper) || isSaving(contextWrapper);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    boolean result = false;
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    if ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING)) {
      result = true;
    }
    return result;
  }
  
  public static String getActionPrefix()
  {
    return "com.TorbeRo.Audio86006.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  public Audio86006_PlaylistManager()
  {
    super("Audio86006_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
    // running work at once instead of waiting behind it in the queue.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.TorbeRo.Audio86006.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null) 
        {
          loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null) 
        {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which also cancels a pending or running loader
        // or expander.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued; onHandleIntent later reaches it and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist localPlaylist = null;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.TorbeRo.Audio86006.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.TorbeRo.PlaylistManager.extra.FILENAME");
        // The default of one day applies only when the extra is missing; createLoadIntent always
        // sets 0.
        long millis = intent.getLongExtra("com.TorbeRo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        
        if ((filename != null) && (!"".equals(filename)))
        {
          localPlaylist = loadPlaylist(filename, millis);
          // Cancellation is checked first, so a playlist that finished just as CANCEL arrived is
          // discarded rather than published.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (localPlaylist != null)
          {
            Intent outIntent = new Intent();
            outIntent.setAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            outIntent.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = localPlaylist;
            outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME", filename);
            outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            broadcastManager.sendBroadcast(outIntent);
          }
          else
          {
            Intent outIntent = new Intent();
            outIntent.setAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            outIntent.addCategory("android.intent.category.DEFAULT");
            // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, so
            // receivers can tell why.
            outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.STATUS", status.name());
            outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(outIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.TorbeRo.Audio86006.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        String playlistId = null;
        if (source != null)
        {
          playlistId = source.id;
          int filesResId = intent.getIntExtra("com.TorbeRo.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.TorbeRo.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.TorbeRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.TorbeRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.TorbeRo.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding;
          // A save requires the flag and a non-empty filename; a null filename with the flag set
          // still yields true, and savePlaylist then reports ERROR_SAVING.
          if (("".equals(filename)) || (!intent.getBooleanExtra("com.TorbeRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          {
            saveAfterExpanding = false;
          }
          else
          {
            saveAfterExpanding = true;
          }
          // A cancel that arrived before this request began stops it before any resources are
          // read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.Expander(source.id, source.name);
              if (expander != null)
              {
                String[] filesArray = resources.getStringArray(filesResId);
                String[] titlesArray = resources.getStringArray(titlesResId);
                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                String[] trackTypesArray = resources.getStringArray(trackTypesResId);  
                // The defaults are copied so the expanded playlist keeps the source's base path,
                // artist, album and art.
                expander.basePath = source.basePath;
                expander.defaultArtist = source.defaultArtist;
                expander.defaultAlbum = source.defaultAlbum;
                expander.defaultArt = source.defaultArt;
                // The four arrays are passed in this order: files, titles, descriptions, track
                // types.
                localPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
              }
            }
          }
          // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
          // if build returned a playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (localPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(localPlaylist);
            Intent outIntent = new Intent();
            outIntent.setAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            outIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist;
            outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            broadcastManager.sendBroadcast(outIntent);
            // The save runs after the broadcast, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(localPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No playlist is loaded, so the error broadcast carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.TorbeRo.Audio86006.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // currentPlaylist may be null, in which case savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.TorbeRo.PlaylistManager.extra.FILENAME"));
      } else if ("com.TorbeRo.Audio86006.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public void onDestroy()  {
    // A save in progress is left to finish; only a pending or running load through the shared
    // loader field is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.Serializer.State.PENDING) || (loader.state == Playlist.Serializer.State.RUNNING))) {
       loader.state = Playlist.Serializer.State.CANCELLED;
    }
    if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING))) {
       expander.cancel();
    }
    super.onDestroy();
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // The status is persisted at every transition so the static readers in other components stay
    // current.
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String preferenceName, PlaylistStatus value)
  {
    SharedPreferences sharedPrefs = getSharedPreferences("com.TorbeRo.Audio86006.PlaylistManager", MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
      if (preferencesEditor != null)
      {
        preferencesEditor.putString(preferenceName, value.name());
        // commit writes synchronously, so the new status is visible to readStatus once setStatus
        // returns.
        preferencesEditor.commit();
      }
    }
  }
  
  // Returns null when loading was cancelled, failed or the stored playlist is older than the given age
  private Playlist loadPlaylist(String filename, long expiration)
  {
    Playlist result = null;
    loader = new Playlist.Serializer();
    if (loader != null) {
      try
      {
        // The start time is taken before loading, and the age is measured from it. Example: a
        // timestamp 1000 ms earlier with expiration 500 gives age 1000 > 500, so STALE. A negative
        // age, from a timestamp in the future, is also STALE.
        long started = System.currentTimeMillis();
        loader.load(this, filename);
        long age;
        if ((!loader.isCancelled()) && (loader.state != Playlist.Serializer.State.FAILED))
        {
          age = started - loader.timestamp;
          if ((expiration > 0L) && ((age < 0L) || (age > expiration)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent publishes it and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException notFoundException) {
        // This catch must come before IOException, since FileNotFoundException is a subclass and
        // would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  private void savePlaylist(Playlist playlist, String filename)  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field, so onDestroy's SAVING check keeps this save from being cancelled.
      loader = new Playlist.Serializer(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent outIntent = new Intent();
    outIntent.setAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.PLAYLIST_SAVED");
    outIntent.addCategory("android.intent.category.DEFAULT");
    outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(outIntent);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent outIntent = new Intent();
    outIntent.setAction("com.TorbeRo.Audio86006.PlaylistManager.broadcast.ERROR");
    outIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers learn the reason from this status name; the filename and id below are added only
    // when present, so receivers must handle their absence.
    outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      outIntent.putExtra("com.TorbeRo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(outIntent);
  }
}
