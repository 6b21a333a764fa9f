/*
 * Boots the app in a Robolectric test the way a device would, then drives it until nothing is left
 * to do. The constructor resets static state left by earlier tests, sends AsyncTasks to one
 * background thread, and wires each non-IntentService service so that bindService reaches a real
 * instance. start() delivers an intent to a service with increasing start ids, and service()
 * creates services on demand. settle() loops over the main looper, the executor, other loopers,
 * pending startService intents and self-stopped IntentServices until a full pass finds no work.
 * launch() builds the manifest's launcher activity and settles, and record() collects local
 * broadcasts for later assertions.
 */
package com.lanmerix.jonymp3.maybika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the app under Robolectric as Android starts it: the launcher activity from the manifest,
 * each service it starts run by its real service, each binding connected to its real service.
 * Run: <code>mvn -q test -Dtest=AppStart</code>; prints the screen and writes target/screen.png.
 * Tests use it for the part of Android that Robolectric leaves out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  final Application app = RuntimeEnvironment.getApplication();

  /**
   * the services that run, by class
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

  /**
   * runs AsyncTasks off the main thread
   */
  private final ExecutorService background = Executors.newSingleThreadExecutor();

  /**
   * One counter shared by all services, so start ids keep growing across services; the first id
   * handed out is 1.
   */
  private int startId;

  /**
   * the last start id handed to each running service, by class
   */
  private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

  /**
   * the intents that bind the bindable services; Robolectric lists them among the started ones
   */
  private final List<Intent> bindings = new ArrayList<>();

  /**
   * a fresh app process: no static state of an earlier start, and the bindable services ready
   */
  public AppStart() throws Exception {
    // Static fields outlive a test in the same JVM, so each is set to null; otherwise receivers,
    // caches and playlists of an earlier AppStart would carry into this one.
    clearStatic(LocalBroadcastManager.class, "mInstance");
    clearStatic(AudioCacheService.class, "caches");
    clearStatic(Audio519660_PlaylistManager.class, "currentPlaylist");
    clearStatic(AudioService.class, "playlist");
    // Every AsyncTask runs on the single-thread executor, which settle can drain by waiting on it.
    ShadowPausedAsyncTask.overrideExecutor(background);
    // Walks the services declared in the manifest; IntentServices are skipped here and run through
    // start(), while the others are created now and registered so bindService returns the binder
    // from their real onBind.
    for (ServiceInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
      Class<?> type = Class.forName(info.name);
      if (!IntentService.class.isAssignableFrom(type)) {
        Intent intent = new Intent().setClassName(app, info.name);
        Service service = service(type.asSubclass(Service.class));
        // Kept so settle can tell these bind intents from real startService calls and does not
        // start them.
        bindings.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, intent.getComponent(), service.onBind(intent));
      }
    }
  }

  /**
   * Sets a private static field to null by reflection; a wrong name throws NoSuchFieldException
   * from the constructor.
   */
  private static void clearStatic(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /**
   * @return the running service of the given class, created if it does not run
   */
  <T extends Service> T service(Class<T> type) {
    // Each class has at most one controller, so repeated calls return the same instance and its
    // state lasts until settle destroys it.
    ServiceController<? extends Service> controller = running.get(type);
    if (controller == null) {
      // create() runs onCreate once, when the instance is first built.
      controller = Robolectric.buildService(type).create();
      running.put(type, controller);
    }
    return type.cast(controller.get());
  }

  /**
   * hands the intent to its service, as startService does
   */
  void start(Intent intent) throws ClassNotFoundException {
    // The intent must name its component explicitly; an implicit intent has no component and fails
    // here.
    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    // Ids count across all services: starting A, then B, then A hands out 1, 2 and 3, and A's
    // recorded last id becomes 3.
    lastStartIds.put(type, ++startId);
    service(type).onStartCommand(intent, 0, startId);
  }

  /**
   * runs the app's work until nothing is left: the main looper, AsyncTasks, the services' threads
   * and the services that were started
   */
  void settle() throws Exception {
    boolean busy = true;
    while (busy) {
      ShadowLooper.idleMainLooper();
      // An empty task submitted and awaited finishes only after every AsyncTask queued before it
      // on the single thread.
      background.submit(() -> { }).get();
      // Idles the loopers of other threads, such as service worker threads, as long as their
      // thread is still alive.
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
          try {
            shadowOf(looper).idle();
          } catch (IllegalStateException quit) {
            // the looper of a destroyed service, ending
          }
        }
      }
      // Reset here, so that the rest of this pass decides whether another round is needed.
      busy = false;
      // Drains every intent passed to startService since the last pass; bind intents, which are
      // listed here too, are skipped because their services already run.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        if (!bindings.stream().anyMatch(intent::filterEquals)) {
          start(intent);
          busy = true;
        }
      }
      // Iterates over a copy because destroyed controllers are removed from running inside the
      // loop.
      for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
        // as on Android, stopSelf(startId) ends the service only when startId is its last start
        int stopId = shadowOf(controller.get()).getStopSelfId();
        // Only IntentServices end here, and a stop id of 0 is taken as a plain stopSelf(); for
        // example, after starts 4 and 5, stopSelf(4) keeps the service and stopSelf(5) destroys
        // it.
        if (shadowOf(controller.get()).isStoppedBySelf() && controller.get() instanceof IntentService
            && (stopId == 0 || stopId == lastStartIds.get(controller.get().getClass()))) {
          controller.destroy();
          // Removal means a later start builds a fresh instance, as a new start after the service
          // stopped does on Android.
          running.values().remove(controller);
          busy = true;
        }
      }
      // Work posted to the main looper during this pass, for example by destroyed services or
      // finished tasks, forces another round.
      busy |= !ShadowLooper.shadowMainLooper().isIdle();
    }
  }

  /**
   * starts the launcher activity and runs the app until it settles
   */
  Activity launch() throws Exception {
    // Uses the manifest's launch intent, so the test starts whichever activity the manifest marks
    // as launcher.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
    // setup() takes the activity through create, start and resume and makes it visible.
    controller.setup();
    // Settling lets the services and tasks started by the activity finish before the caller
    // inspects it.
    settle();
    return controller.get();
  }

  /**
   * @return the local broadcasts with the given actions, as they arrive
   */
  List<Intent> record(String... actions) {
    // Delivery goes through the main looper, so the returned list fills only as settle idles it;
    // callers keep the list and read it afterwards.
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // With CATEGORY_DEFAULT in the filter, broadcasts whose intents carry that category still
    // match, and intents without categories match as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  @Test
  public void startApp() throws Exception {
    View screen = launch().getWindow().getDecorView();
    print(screen, "");
    // The bitmap takes the laid-out size of the decor view; GraphicsMode NATIVE makes draw produce
    // real pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("wrote target/screen.png");
  }

  /**
   * Prints one line per view, indented two spaces per depth, with its class and laid-out size, the
   * text and any hint of a TextView, "image" for an ImageView with a drawable, and a ListView's
   * item count; e.g. a 100x40 Button labelled OK under the root prints as '  Button 100x40 "OK"'.
   */
  private static void print(View view, String indent) {
    String line = indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
    if (view instanceof TextView) {
      line += " \"" + ((TextView) view).getText() + "\"";
      CharSequence hint = ((TextView) view).getHint();
      if (hint != null) line += " hint \"" + hint + "\"";
    }
    if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
      line += " image";
    }
    if (view instanceof ListView) line += " count " + ((ListView) view).getCount();
    System.out.println(line);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
