package com.lanmerix.jonymp3.maybika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s
 * on a separate handler thread.
 * </p><p>
 * To use this service the {@link Intent}'s action has to start with {@link #getActionPrefix()},
 * the file-name has to be put into the extra {@link #EXTRA_FILENAME}
 * and the maximum age of saved playlists has to be put into extra
 * {@link #EXTRA_MAX_AGE_MILLISECS}.
 * </p>
 */
public class Audio519660_PlaylistManager extends IntentService {

  /**
   * common start of this service's intent-actions and broadcast-actions.
   */
  private static final String ACTION_PREFIX = "com.lanmerix.jonymp3.maybika.Audio519660.PlaylistManager.";

  /**
   * Restores a saved {@link Playlist} from the file whose name is given in
   * {@link #EXTRA_FILENAME}, if the maximum age of the saved file has not passed.<br/>
   * Broadcasts {@link #BROADCAST_PLAYLIST_LOADED} if loading the {@link Playlist} succeeded,
   * {@link #BROADCAST_PLAYLIST_NOT_LOADED} if no {@link Playlist} was loaded,
   * or {@link #BROADCAST_ERROR} if loading failed or was cancelled.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  /**
   * Expands the current {@link Playlist} using the string-array resource-ids given in
   * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}
   * and {@link #EXTRA_TRACK_TYPES_RES_ID}.<br/>
   * Broadcasts {@link #BROADCAST_PLAYLIST_EXPANDED} if expanding the current {@link Playlist}
   * succeeded and saves the expanded {@link Playlist} if
   * {@link #EXTRA_SAVE_AFTER_EXPANDING} was set to <code>true</code>,
   * or broadcasts {@link #BROADCAST_ERROR} if expanding the current {@link Playlist} failed.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  /**
   * Saves the current {@link Playlist} into the file whose name is given in
   * {@link #EXTRA_FILENAME}.<br/>
   * Broadcasts {@link #BROADCAST_PLAYLIST_SAVED} if saving succeeded,
   * or {@link #BROADCAST_ERROR} if saving failed.
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  /**
   * Cancels currently busy loading|expanding|saving action.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  /**
   * extra holding the <code>file-name</code> of the {@link Playlist}
   * which has to be loaded or saved.
   */
  public static final String EXTRA_FILENAME = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.FILENAME";

  /**
   * extra holding the maximum age of saved {@link Playlist}s
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * extra holding the <code>resource-id</code> of an array of files to be expanded onto
   * the current {@link Playlist}
   */
  public static final String EXTRA_FILES_RES_ID = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.FILES_RES_ID";
  
  /**
   * extra holding the <code>resource-id</code> of an array of titles to be expanded onto
   * the current {@link Playlist}
   */
  public static final String EXTRA_TITLES_RES_ID = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.TITLES_RES_ID";
  
  /**
   * extra holding the <code>resource-id</code> of an array of descriptions to be expanded
   * onto the current {@link Playlist}
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /**
   * extra holding the <code>resource-id</code> of an array of track-types to be expanded
   * onto the current {@link Playlist}
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * extra holding the <code>boolean</code> marking, whether to save the expanded
   * {@link Playlist} after expanding was done.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * extra holding the {@link PlaylistStatus} of this service.
   */
  public static final String EXTRA_STATUS = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.STATUS";

  /**
   * extra holding the ID of the latest {@link Playlist}.
   */
  public static final String EXTRA_PLAYLIST_ID = "com.lanmerix.jonymp3.maybika.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * Fired when errors occur or an action was cancelled.<br/>
   * Intent-extras:<br/>
   * <ul>
   * <li>
   * {@link #EXTRA_STATUS} for up-to-date {@link #status}.
   * </li><li>
   * {@link #EXTRA_PLAYLIST_ID} for a {@link Playlist}-ID if this error belongs
   * to a certain {@link Playlist}.
   * </li><li>
   * {@link #EXTRA_FILENAME} for a filename of a {@link Playlist} if this error belongs
   * to a certain file.
   * </li>
   * </ul>
   */
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  /**
   * Fired when done with loading a saved {@link Playlist}.<br/>
   * Intent-extras:<br/>
   * <ul>
   * <li>
   * {@link #EXTRA_FILENAME} for the filename of the loaded {@link Playlist}.
   * </li><li>
   * {@link #EXTRA_PLAYLIST_ID} for the ID of the loaded {@link Playlist}.
   * </li>
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  
  /**
   * Fired when failed to load a saved {@link Playlist}.<br/>
   * Intent-extras:<br/>
   * <ul>
   * <li>
   * {@link #EXTRA_STATUS} for up-to-date {@link #status}.
   * </li><li>
   * {@link #EXTRA_FILENAME} for the filename of the {@link Playlist} which failed to load.
   * </li>
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Fired when done with expanding the current {@link Playlist}.<br/>
   * Intent-extras:<br/>
   * <ul>
   * <li>
   * {@link #EXTRA_PLAYLIST_ID} for the ID of the expanded {@link Playlist}.
   * </li>
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Fired when done with saving a {@link Playlist}.<br/>
   * Intent-extras:<br/>
   * <ul>
   * <li>
   * {@link #EXTRA_FILENAME} for the filename of the saved {@link Playlist}.
   * </li>
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  /**
   * Name for the {@link SharedPreferences} to store the {@link #status} of this service into.
   */
  private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.lanmerix.jonymp3.maybika.Audio519660.PlaylistManager";

  /**
   * The {@link SharedPreferences} - key for storing the current {@link #status}
   */
  private static final String STATUS = "STATUS";
  
  /**
   * returns the start of an {@link Intent}'s action for this service's actions
   * 
   * @return the start of an {@link Intent}'s action for this service's actions
   */
  public static String getActionPrefix() {
    // Only actions and broadcasts use this prefix. The extra keys use a shorter prefix without
    // "Audio519660.".
    return ACTION_PREFIX;
  }

  /**
   * returns the {@link Intent} to load a certain {@link Playlist} from the persistence
   * 
   * @param context The object delivering its {@link Context}.
   * @param fileName The name of the file to get the {@link Playlist} from.
   * 
   * @return the {@link Intent} to load a certain {@link Playlist} from the persistence
   */
  static Intent createLoadIntent(Context context, String fileName) {
    // The explicit component means only this service receives the intent.
    Intent load = new Intent(ACTION_LOAD, null, context, Audio519660_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, fileName);
    // 0: no maximum age
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return load;
  }
  
  /**
   * {@link LocalBroadcastManager} for this service's broadcasts
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Marks, whether the whole work of the current instance of this service was cancelled,
   * no matter, what the current {@link #status} is
   */
  private volatile boolean cancelled;
  
  /**
   * Marks the up-to-date status of background-processing-work regarding
   * currently loaded or possibly saved or expanded {@link Playlist}s
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * The {@link Playlist.PlaylistFile} which is currently processed
   */
  private volatile Playlist.PlaylistFile playlistFile;

  /**
   * The {@link Playlist.PlaylistExpander} of this service-instance
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * This is static, so it outlives each service instance and stays shared across the process until
   * the process ends.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Returns the {@link Playlist}, which is current at the moment
   * @return the {@link Playlist}, which is current at the moment
   *          May be <code>null</code>
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Sets the {@link Playlist}, which is current at the moment
   * @param currentPlaylist The {@link Playlist}, which is current at the moment
   *                          May be <code>null</code>
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio519660_PlaylistManager.currentPlaylist = currentPlaylist;
  }
  
  /**
   * returns the last recorded status of the last instance of this service.
   * @param context Object delivering it's {@link Context}.
   * @return the last recorded status of the last instance of this service.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    // The prefs are read on every call, so this reflects the last status written by any instance,
    // including one that ended mid-work.
    SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
    if (playlistManagerPrefs != null) {
      if (playlistManagerPrefs.contains(STATUS)) {
        String statusString = playlistManagerPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        return PlaylistStatus.valueOf(statusString);
      }
    }
    return PlaylistStatus.UNKNOWN;
  }
  

  /**
   * returns whether the last recorded status of the last instance of
   * this service is {@link PlaylistStatus#EXPANDING}.
   * 
   * @param context
   *          Object delivering it's {@link Context}.
   * 
   * @return whether the last recorded status of the last instance of
   *         this service is {@link PlaylistStatus#EXPANDING}.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * returns whether the last recorded status of the last instance of
   * this service is {@link PlaylistStatus#LOADING}.
   * 
   * @param context
   *          Object delivering it's {@link Context}.
   * 
   * @return whether the last recorded status of the last instance of
   *         this service is {@link PlaylistStatus#LOADING} or
   *         {@link PlaylistStatus#EXPANDING}.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading and also as saving, since an expansion may be followed by a
    // save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * returns whether the last recorded status of the last instance of
   * this service is {@link PlaylistStatus#SAVING}.
   * 
   * @param context
   *          Object delivering it's {@link Context}.
   * 
   * @return whether the last recorded status of the last instance of
   *         this service is {@link PlaylistStatus#SAVING}
   *         or {@link PlaylistStatus#EXPANDING}.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * A constructor is required, and must call the super <code>IntentService(String)</code>
   * constructor with a name for the worker thread.
   */
  public Audio519660_PlaylistManager() {
    // The name is used for the worker thread.
    super(Audio519660_PlaylistManager.class.getSimpleName());
  }

  /**
   * Sets up the broadcast-manager.
   */
  @Override
  public void onCreate() {
    // onCreate runs before any intent is handled, so broadcastManager is set before the first
    // broadcast.
    super.onCreate();
    // set up broadcast-manager for cross-activity messages
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Cancels unfinished loading and expanding when the service is destroyed.
   */
  @Override
  public void onDestroy() {
    // A save under status SAVING is left to finish. Only file work under another status is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
      if (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
          || this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING) {
        this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }
    if (this.playlistExpander != null) {
      if (this.playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.STARTED
          || this.playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING) {
        // The expander is cancelled only while it is still running.
        this.playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * The IntentService calls this method from the default worker thread with the intent that
   * started the service. When this method returns,
   * IntentService stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    // A null intent is ignored.
    if (intent != null) {
      String actionString = intent.getAction();
      
      // LOAD PLAYLIST
      
      if (ACTION_LOAD.equals(actionString)) {
        // The status is persisted before any check, so isLoading reports true for the whole load,
        // including its failure paths.
        setStatus(PlaylistStatus.LOADING);
        
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default applies only when the extra is missing; createLoadIntent always
        // sends 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        // A null or empty name fails before any file object is created.
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        
        // loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH itself.
        Playlist restoredPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
        
        // loading had been cancelled
        if (this.cancelled
            || (this.playlistFile != null && this.playlistFile.isCancelled())
            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
          // A cancel seen after loading discards even a successful result. The expander check also
          // catches a cancel left over from an earlier expand in this instance.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        
        if (restoredPlaylist != null) {
          if (restoredPlaylist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            // Instructs the BroadcastReceiver to receive implicit broadcasts.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only on a successful, uncancelled load.
            currentPlaylist = restoredPlaylist;
            // extras
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, restoredPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          return;
        } else {
          // inform UI that playlist could not be loaded
          final Intent broadcast = new Intent();
          // EXTRA_STATUS carries whatever loadPlaylist left. If the file state was FAILED or
          // cancelled without an exception, that is still LOADING.
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          // Instructs the BroadcastReceiver to receive implicit broadcasts.
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // extras
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcast);
          return;
        }
      }
      
      // EXPAND PLAYLIST
      
      else if (ACTION_EXPAND.equals(actionString)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // get current playlist
        final Playlist currentPlaylist = getCurrentPlaylist();
        
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        
        // The id is captured before expanding, for the error broadcasts below.
        final String playlistId = currentPlaylist.id;
        
        Playlist currentPlaylistExpanded = null;
        
        // All four resource ids are required. 0 is no valid resource id, and getStringArray throws
        // NotFoundException for it.
        final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // "".equals(null) is false, so a null name still allows saving; savePlaylist then reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(fileName)
            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        
        if (this.cancelled) {
          // expanding had been cancelled before it started
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          
          // expand the playlist -> will create a new playlist
          Resources resources = getResources();
          if (resources != null) {
            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (this.playlistExpander != null) {
              String[] filenames = resources.getStringArray(filenamesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Index, shuffle, position and repeat mode are copied so the expanded playlist
              // continues playback where the old one stood.
              this.playlistExpander.currentIndex = currentPlaylist.currentIndex;
              this.playlistExpander.shuffle = currentPlaylist.shuffle;
              this.playlistExpander.currentPosition = currentPlaylist.currentPosition;
              this.playlistExpander.repeatMode = currentPlaylist.repeatMode;
              currentPlaylistExpanded = this.playlistExpander
                  .expand(filenames, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        
        // expanding had been cancelled
        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
          // A cancel during expansion discards the result even if build() returned one.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        if (currentPlaylistExpanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist. The static current playlist is swapped
          // only afterwards.
          AudioService.onPlaylistExpanded(currentPlaylistExpanded);
          if (currentPlaylistExpanded != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            // Instructs the BroadcastReceiver to receive implicit broadcasts.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio519660_PlaylistManager.currentPlaylist = currentPlaylistExpanded;
            // extras
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistExpanded.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // The save runs on the same worker thread after the broadcast, moving the status from
          // EXPANDED to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(currentPlaylistExpanded, fileName);
          }
          return;
        }
        
        // expanding failed
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      
      // SAVE PLAYLIST
      
      else if (ACTION_SAVE.equals(actionString)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing name ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      
      // CANCEL ACTION
      
      else if (ACTION_CANCEL.equals(actionString)) {
        // handled in onStartCommand()
      }
    }
  }
  
  /**
   * Cancels the current work immediately on {@link #ACTION_CANCEL}.
   * 
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null
        && ACTION_CANCEL.equals(intent.getAction())) {
      // onStartCommand runs on the main thread while onHandleIntent works on the worker thread, so
      // the cancel takes effect at once; the shared fields are volatile for this. The flag is
      // never reset for this instance.
      this.cancelled = true;
      
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      
      // stopSelf requests the end of this instance, and its onDestroy cancels file and expander
      // work again.
      stopSelf();
    }
    // super still queues the cancel intent, which later reaches onHandleIntent and does nothing
    // there.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads {@link Playlist} immediately.
   * Sets {@link PlaylistStatus#NOT_FOUND} if the file was not found
   * and {@link PlaylistStatus#ERROR_LOADING} if reading the stream failed.
   * 
   * @param fileName
   *          The name of the file which holds the data in a format convenient
   *          to this method
   * @param maxAgeMillisecs
   *          The maximum age of the saved data; <code>0</code> or less for no limit
   *
   * @return the {@link Playlist} which was loaded immediately, or <code>null</code>
   *         on error
   */
  private Playlist loadPlaylist(
      final String fileName,
      final long maxAgeMillisecs) {
    // Each load gets a new file object, so a cancel state from an earlier file does not carry
    // over.
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null) {
      Playlist loadedPlaylist = null;
      // The timestamp is taken before loading, so the time spent loading does not count toward the
      // age.
      try {
        // what time is it? -> take timestamp
        long now = System.currentTimeMillis();

        // load the file from flash memory
        this.playlistFile.load(this, fileName);

        // was playlist completely and correctly transferred into memory?
        if (!this.playlistFile.isCancelled()
            && !(this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
          // get playlist's age
          long playlistAge = now - this.playlistFile.timestamp;
          // playlist is too old?
          if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
            // playlist is too old
            setStatus(PlaylistStatus.STALE);
            // A negative age (saved timestamp in the future) counts as stale too, e.g. max
            // 86400000 with an age of 90000000 gives STALE. A max of 0 or less skips the check.
            return null;
          } else {
            // get playlist
            loadedPlaylist = new Playlist(this.playlistFile, this, (byte) 0);

            // The status is FRESH before AudioService is notified.
            setStatus(PlaylistStatus.FRESH);

            // tell AudioService, that a playlist was loaded
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
        
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      
      // This is null without a status change if the file was cancelled or FAILED without an
      // exception.
      return loadedPlaylist;
    }
    return null;
  }

  /**
   * Saves the given {@link Playlist} immediately into the file with the given name.
   */
  private void savePlaylist(
      final Playlist playlist, 
      String fileName) {
    // Invalid input fails before any file is opened, and the status goes straight to ERROR_SAVING.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // playlistFile is replaced, so a cancel or onDestroy now acts on this save.
    this.playlistFile = new Playlist.PlaylistFile(playlist);
    if (this.playlistFile == null) {
      return;
    }
    try {
      // SAVING is set before the file opens. Since the status is SAVING, onDestroy leaves this
      // state alone.
      this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
      
      DataOutputStream dataOutputStream = null;
      // openFileOutput with MODE_PRIVATE creates or truncates the file in the app's private
      // storage.
      try {
        // initialize data output stream
        dataOutputStream = new DataOutputStream(new BufferedOutputStream(
            openFileOutput(fileName, MODE_PRIVATE)));
        // put data into file
        this.playlistFile.writeTo(dataOutputStream);
        // DONE is set once writeTo returns, though buffered data reaches the file only on the
        // flush below.
        this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
      } catch (IOException ioe) {
        this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
        // The rethrow sends failures to the outer catch, which leads to ERROR_SAVING and an error
        // broadcast.
        throw ioe;
      } finally {
        // always close the stream
        if (dataOutputStream != null) {
          try {
            // A flush or close failure also reaches the outer catch, even after DONE. If it
            // happens while a write error is pending, it replaces that error.
            try {
              dataOutputStream.flush();
            } finally {
              dataOutputStream.close();
            }
          } catch (IOException ioe) {
            throw ioe;
          }
        }
      }
      
      // SAVED is set only after the stream has been closed.
      setStatus(PlaylistStatus.SAVED);
      
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      // Instructs the BroadcastReceiver to receive implicit broadcasts.
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // extras
      broadcast.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(broadcast);
      
      // Returning here skips the error broadcast below.
      return;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
    // inform the application that playlist could not be saved
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * broadcasts the current {@link #status} and the given <code>fileName</code>
   * and <code>playlistId</code> to the application.
   */
  private void broadcastError(String fileName, String playlistId) {
    // The status is read at call time, so setStatus must come first; every caller does so. Null
    // name or id extras are left out.
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    // Instructs the BroadcastReceiver to receive implicit broadcasts.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // extras
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * stores the given new <code>status</code> into {@link #status} and into the
   * {@link SharedPreferences} of this service, so that other components can read it
   * using e.g. {@link #isExpanding(ContextWrapper)}.
   * 
   * @param newStatus the new status to set.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field is set first, then the prefs. commit writes synchronously on the calling thread,
    // so readStatus elsewhere sees the value once this returns.
    status = newStatus;
    SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
    if (playlistManagerPrefs != null) {
      SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();
      if (playlistManagerPrefsEditor != null) {
        playlistManagerPrefsEditor.putString(STATUS, newStatus.name());
        playlistManagerPrefsEditor.commit();
      }
    }
  }

}
