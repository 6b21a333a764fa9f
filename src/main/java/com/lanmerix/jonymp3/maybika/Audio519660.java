/*
 * Shows the current playlist's track titles, plays a tapped track through the bound AudioService,
 * and offers download, delete and track-info actions on each row through a context menu backed by
 * the bound audio cache. onCreate registers a local receiver for the playlist manager's
 * broadcasts, binds both services and then asks for the playlist file to be loaded. A LOADED or
 * EXPANDED answer refreshes the list, while NOT_LOADED makes an empty playlist and has it filled
 * from resource arrays. The service fields stay null until their connections fire, so every action
 * checks them first.
 */
package com.lanmerix.jonymp3.maybika;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * The main screen: the cover, the playing track and the current {@link Playlist}'s tracks.
 */
public class Audio519660 extends Activity {

  /**
   * name of the file the playlist is saved in
   */
  static final String PLAYLIST_FILE = "playlist";

  /**
   * name of the audio cache's file
   */
  static final String CACHE_FILE = "audio_cache";

  /**
   * Item ids of the menu built in onCreateContextMenu and dispatched in onContextItemSelected;
   * they only need to differ from each other.
   */
  private static final int MENU_DOWNLOAD = 1;
  private static final int MENU_DELETE = 2;
  private static final int MENU_TRACK_INFO = 3;

  // the info of the track shown in dialog 2
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoLocation;
  /**
   * Whether the info fields hold a track's info; clearTrackInfo sets it back to false.
   */
  boolean infoAvailable;

  /**
   * the last error told by the player
   */
  String errorMessage;

  /**
   * the text of dialog 2, made from the info fields
   */
  private String infoText = "";

  /**
   * the track-info work under way
   */
  private AsyncTask<Void, Void, Runnable> infoTask;

  /**
   * Null until cacheConnection connects and again after it disconnects; onContextItemSelected
   * checks it before any cache action, and showTrackInfo runs only after that check.
   */
  private AudioCache cache;

  /**
   * Set and cleared by audioConnection; a tap on a track does nothing while it is null.
   */
  private AudioService audioService;

  private TextView playingView;

  /**
   * Holds one title per playlist item in the same order, so a list position is also an index into
   * the current playlist's items.
   */
  private ArrayAdapter<String> trackTitles;

  /**
   * Matching by suffix ignores the action prefix; any action but NOT_LOADED, which with this
   * receiver's filter means LOADED or EXPANDED, refreshes the list.
   */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
        expandPlaylist();
      } else {
        showPlaylist();
      }
    }
  };

  /**
   * Points the cache service at CACHE_FILE before storing it in the cache field, so the
   * context-menu actions only ever see a service already set to that file.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).getService();
      service.setCurrentFile(CACHE_FILE, true);
      cache = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  private final ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = ((LocalBinder<AudioService>) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioService = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    playingView = findViewById(R.id.playing);
    ListView trackList = findViewById(R.id.tracks);
    trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    trackList.setAdapter(trackTitles);
    // Plays the tapped row's item; trackAt gives null when there is no playlist or the position is
    // past its end, and then the tap does nothing.
    trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = trackAt(position);
        if (audioService != null && item != null) {
          audioService.play(item, new TrackLoadListener(Audio519660.this, item));
        }
      }
    });
    // Long-pressing a row opens the menu from onCreateContextMenu; its position arrives as
    // AdapterContextMenuInfo in onContextItemSelected.
    registerForContextMenu(trackList);

    String prefix = Audio519660_PlaylistManager.getActionPrefix();
    // The filter holds category DEFAULT because a broadcast only matches a filter holding every
    // category it carries, and answers built with FileDownloader.reply carry DEFAULT.
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the load is started below, so the load's answer cannot
    // arrive before anyone listens.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    // Both bindings complete asynchronously; until their connections fire, cache and audioService
    // stay null.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
    startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy() {
    // Cancels the info task first so its result is not shown on a destroyed activity, then undoes
    // each registration and binding made in onCreate.
    cancelTrackInfo(this);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    unbindService(cacheConnection);
    unbindService(audioConnection);
    super.onDestroy();
  }

  /**
   * Maps a list position to the current playlist's item, or null; e.g. position 3 of a 3-item
   * playlist is at the end and gives null.
   */
  private AudioItem trackAt(int position) {
    Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
    return playlist != null && position < playlist.items.size() ? playlist.items.get(position) : null;
  }

  /**
   * shows the current playlist's track titles
   */
  private void showPlaylist() {
    // Clearing first keeps titles from piling up when the list is refreshed more than once, for
    // instance by LOADED and then EXPANDED.
    trackTitles.clear();
    Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
    if (playlist != null) {
      for (AudioItem item : playlist.items) {
        trackTitles.add(item.title);
      }
    }
  }

  /**
   * makes a new, empty playlist current and has it expanded from the app's track list, then saved
   */
  private void expandPlaylist() {
    // The new playlist gets a random UUID as id and the app name as name; build without expand
    // gives it no items, so the list stays empty until an EXPANDED broadcast refreshes it.
    Audio519660_PlaylistManager.setCurrentPlaylist(
        new Playlist.PlaylistExpander(UUID.randomUUID().toString(), getString(R.string.app_name)).build());
    String prefix = Audio519660_PlaylistManager.getActionPrefix();
    Intent expand = new Intent(prefix + "action.EXPAND", null, this, Audio519660_PlaylistManager.class);
    expand.putExtra(Audio519660_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
    expand.putExtra(Audio519660_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
    expand.putExtra(Audio519660_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
    expand.putExtra(Audio519660_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    expand.putExtra(Audio519660_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    // PLAYLIST_FILE is the same name onCreate asks to load, so a saved expansion is what later
    // loads read.
    expand.putExtra(Audio519660_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    startService(expand);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // All three entries are added for every row; whether an action applies is only decided when it
    // is chosen.
    menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
    menu.add(0, MENU_DELETE, 0, R.string.delete);
    menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The menu info is an AdapterContextMenuInfo because the menu was registered on the ListView.
    // With no item or no cache yet, the choice falls through to the default handling.
    AudioItem item = trackAt(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
    if (item == null || cache == null) {
      return super.onContextItemSelected(menuItem);
    }
    switch (menuItem.getItemId()) {
      case MENU_DOWNLOAD:
        // The track's URL is the cache key for both download and delete, and the cache's boolean
        // answer becomes this method's result.
        return cache.queueDownload(item.location);
      case MENU_DELETE:
        return cache.deleteCachedFile(item.location);
      case MENU_TRACK_INFO:
        showTrackInfo(item);
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * shows dialog 3 while the track's tags are read off the main thread, then the track's info
   */
  private void showTrackInfo(final AudioItem item) {
    // Cancels any earlier info task so only the latest request can show its result, then shows the
    // progress dialog while the tags are read.
    cancelTrackInfo(this);
    showDialog(3);
    // Looked up on the main thread before the task starts; a null path means the track has no
    // cached file.
    final String path = cache.isCached(item.location) ? cache.getCachePath(item.location) : null;
    infoTask = new AsyncTask<Void, Void, Runnable>() {
      @Override
      protected Runnable doInBackground(Void... nothing) {
        // Without a cached file, or if the file has gone since, no tags are read and the item
        // alone is shown.
        if (path == null || !new File(path).exists()) {
          return new ShowTrackRunnable(Audio519660.this, item);
        }
        // The retriever is closed when the block ends, whether reading succeeds or not; any IO or
        // runtime failure while reading yields the error runnable instead.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
          retriever.setDataSource(path);
          final TrackMetadata metadata = new TrackMetadata(
              retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
              retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
              retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
          // The callback must run on the main thread, so the background work returns it wrapped in
          // a Runnable instead of calling it here.
          return new Runnable() {
            @Override
            public void run() {
              new TrackInfoCallback(Audio519660.this, item).onInfoReceived(metadata);
            }
          };
        } catch (IOException | RuntimeException e) {
          return new TrackInfoErrorRunnable(Audio519660.this);
        }
      }

      @Override
      protected void onPostExecute(Runnable show) {
        // Runs on the main thread and only if the task was not cancelled; a cancelled AsyncTask
        // calls onCancelled instead, which is how cancelTrackInfo drops late results.
        show.run();
      }
    }.execute();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 3 is the progress shown while tags are read; dialog 2 shows infoText. The activity
    // keeps a created dialog, so dialog 2 shows its first text until clearTrackInfo removes it.
    if (id == 3) {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      return progress;
    }
    if (id == 2) {
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setMessage(infoText)
          .setPositiveButton(android.R.string.ok, null)
          .create();
    }
    return super.onCreateDialog(id);
  }

  /**
   * shows the item's resolved track as playing, or the error message if it is null
   */
  static void showPlaying(Audio519660 audio, AudioItem item, ResolvedTrack track) {
    // Duration is in milliseconds: 245000 gives 245000 / 60000 = 4 minutes and 245000 / 1000 % 60
    // = 5 seconds.
    if (track != null) {
      audio.playingView.setText(audio.getString(R.string.now_playing,
          item.title, track.duration / 60000, track.duration / 1000 % 60));
    } else {
      // A null track means playback failed; the text shown then is errorMessage, which must
      // already hold the player's message.
      audio.playingView.setText(audio.errorMessage);
    }
  }

  /**
   * makes the text of dialog 2 from the info fields
   */
  static void makeInfoText(Audio519660 audio) {
    // Fills the track_info_text resource's placeholders in this order: title, artist, album,
    // genre, comment, location. An existing dialog 2 only shows the new text once it is created
    // again.
    audio.infoText = audio.getString(R.string.track_info_text, audio.infoTitle, audio.infoArtist,
        audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoLocation);
  }

  /**
   * clears the last track's info and its dialog
   */
  static void clearTrackInfo(Audio519660 audio) {
    // Removing dialog 2 drops the kept instance, so the next showDialog(2) builds it again from
    // the new infoText.
    audio.removeDialog(2);
    audio.infoAvailable = false;
    audio.infoTitle = "";
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoLocation = "";
    audio.infoText = "";
  }

  /**
   * lets go of the track-info work, so that a late answer is not shown
   */
  static void cancelTrackInfo(Audio519660 audio) {
    // cancel(false) lets a running read finish but keeps onPostExecute from running; nulling the
    // field lets the next request start fresh.
    if (audio.infoTask != null) {
      audio.infoTask.cancel(false);
      audio.infoTask = null;
    }
  }
}
