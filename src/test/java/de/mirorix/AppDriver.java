package de.mirorix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.Service;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.activities.MainActivity;
import de.mirorix.application.Setting;
import de.mirorix.location.LocationManagement;
import de.mirorix.tools.ContentCollectorService;
import de.mirorix.tools.GeoGamingService;
import de.mirorix.bundles.HtmlElement;
import de.mirorix.utils.WebViewExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app under Robolectric as a user would: taps by visible text, typing, "back", long presses,
 * menu entries, links in pages, positions, sensor events, intents from outside and waiting; follows the
 * activities it starts, runs its services, and shows each screen as text and as a PNG.
 */
public class AppDriver {

    private final List<Activity> stack = new ArrayList<Activity>();
    /** The screens started for a result, which goes back to the screen below when they finish. */
    private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    /** The driver of the app that runs, whose services the phone's starts reach (Starts). */
    private static AppDriver current;
    private AbstractThreadedSyncAdapter syncAdapter;
    /** Each screen's controller: a screen covered by another is paused, and resumed when it shows again. */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
    private final List<Notification> notifications = new ArrayList<Notification>();
    /** The home key sent the app to the background: its top screen stays stopped until a step other than a notification's brings it back. */
    private boolean background;
    private final Map<String, String> form = new HashMap<String, String>();
    /** Each web view's pages in the order of its history (Robolectric's web view records none of its loads), and its loads seen last. */
    private final Map<WebView, List<Object>> webPages = new HashMap<WebView, List<Object>>();
    private final Map<WebView, Object[]> webLoads = new HashMap<WebView, Object[]>();
    private Toast toast;
    private int screens;
    private static final long WALL_CLOCK = System.currentTimeMillis();
    private long downloads;
    /** The stand-in server this driver started, stopped and started again by "server:off" and "server:on". */
    public Process server;
    /** The intents that left the app (a mail, a call, a share), oldest first. */
    public final List<Intent> left = new ArrayList<Intent>();

    /** Creates the app's services and starts MainActivity as the launcher would, on a phone with GPS, Wi-Fi and sensors. */
    public void launch() throws Exception {
        current = this;
        // a new process: the app's singletons of a test before (the position watcher on that test's phone, the settings
        // on its preferences, its services' running flags, its open map tile database) are gone
        Field position = LocationManagement.class.getDeclaredField("unique");
        position.setAccessible(true);
        position.set(null, null);
        Field tiles = de.mirorix.saveoffline.TileDatabaseConnection.class.getDeclaredField("sInstance");
        tiles.setAccessible(true);
        tiles.set(null, null);
        for (Field setting : Setting.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isFinal(setting.getModifiers())) {
                setting.setAccessible(true);
                setting.set(null, null);
            }
        }
        ContentCollectorService.IsRunning = false;
        GeoGamingService.IsRunning = false;
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : SENSOR_TYPES.values()) {
            Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // as on Android, a connection hears of a disconnect only when its service dies, not when it unbinds
        Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // on Wi-Fi: Robolectric's phone is on a mobile network of subtype 2, which is EDGE, a slow one
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        createServices();
        // a media file plays as long as an MP3 of 128 kbit/s of its size would (Robolectric's player needs to be told)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (new File(Uri.parse((String) field(source, "dataSource")).getPath()).length() / 16), 0));
        // the launcher's task, MainActivity at its root, as the activity manager tells it
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.baseActivity = new android.content.ComponentName(app, MainActivity.class);
        Shadows.shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        controllers.put(main.get(), main);
        stack.add(main.get());
    }

    /**
     * Android's FLAG_UPDATE_CURRENT: a pending intent asked for again keeps only the new intent's extras (Robolectric's
     * keeps the old ones beside them). Named in robolectric.properties, so every run's phone has it.
     */
    @Implements(PendingIntent.class)
    public static class PendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            return getActivity(context, requestCode, intent, flags, null);
        }

        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, Bundle options) {
            PendingIntent pending = ShadowPendingIntent.getActivity(context, requestCode, intent, flags, options);
            if (pending != null && (flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                Shadows.shadowOf(pending).getSavedIntent().replaceExtras(intent);
            }
            return pending;
        }
    }

    /**
     * Android's order of a start: the service's onStartCommand is queued on the main thread when the app asks, ahead of
     * the onServiceConnected of a bind asked for after it (Robolectric only lists the start). Named in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Starts extends ShadowContextImpl {
        @Implementation
        protected android.content.ComponentName startService(Intent service) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> current.start(service));
            return super.startService(service);
        }
    }

    private static final Map<String, Integer> SENSOR_TYPES = new HashMap<String, Integer>();
    static {
        SENSOR_TYPES.put("orientation", Sensor.TYPE_ORIENTATION);
        SENSOR_TYPES.put("accelerometer", Sensor.TYPE_ACCELEROMETER);
        SENSOR_TYPES.put("magnetic", Sensor.TYPE_MAGNETIC_FIELD);
        SENSOR_TYPES.put("pressure", Sensor.TYPE_PRESSURE);
        // a URL's image content is its stream, as on Android (the JVM's java.desktop makes an image producer of it);
        // one factory for the JVM, set by its first sandbox
        try {
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    /**
     * Performs the steps in order, each: a tap on the view showing the given text (or description), "type:<text>", "back",
     * "long:<text>", "menu:<title>", "link:<text>", "enter", "gps:<lat>,<lon>[,<alt>]", "sensor:<type>:<values>",
     * "form:<field id>=<value>,..." (entries into the shown web form), "rate:<stars>", "notification:<title or text>[:<action>]",
     * "home", "rotate", "now:<text>" (a tap that leaves its work running), "open:<uri>", "search:<query>", "pull",
     * "server:off", "server:on", "wait:<seconds>", or on a map "zoom:<level>", "marker:<title>" (its info window
     * tapped) and "maplong:<lat>,<lon>".
     */
    public void perform(String... steps) throws Exception {
        // one string may hold several steps, separated by "|" as in the start's -Dsteps
        for (String joined : steps) {
            for (String step : joined.split("\\|")) {
                performStep(step);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void performStep(String step) throws Exception {
        Activity top = top();
        View root = topRoot();
        String arg = step.substring(step.indexOf(':') + 1);
        if (background && !step.startsWith("notification:") && !step.startsWith("wait:")) {
            // back to the front, as from the launcher
            background = false;
            controllers.get(top).restart().start().resume().windowFocusChanged(true);
            settle();
        }
        if (step.equals("home")) {
            // the home key: the app's screen goes to the background
            controllers.get(top).pause().stop();
            background = true;
        } else if (step.equals("rotate")) {
            // the phone turned: the screen is made anew from its saved state, as Android does
            boolean portrait = top.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
            RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
            ActivityController<? extends Activity> controller = controllers.remove(top).recreate();
            stack.set(stack.size() - 1, controller.get());
            controllers.put(controller.get(), controller);
            if (requests.containsKey(top)) {
                requests.put(controller.get(), requests.remove(top));
            }
        } else if (step.equals("back")) {
            // the back key through the window, which ends an open action mode before the activity hears of it
            for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
                KeyEvent key = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_BACK, 0);
                if (openDialog() != null) {
                    openDialog().dispatchKeyEvent(key);
                } else {
                    top().dispatchKeyEvent(key);
                }
            }
        } else if (step.startsWith("type:")) {
            EditText edit = focusedField(root);
            edit = edit != null ? edit : find(root, EditText.class, null);
            edit.setText(arg);
            return;
        } else if (step.equals("enter")) {
            // the keyboard's action key (search, done) in the focused field
            EditText edit = focusedField(root);
            edit = edit != null ? edit : find(root, EditText.class, null);
            edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        } else if (step.startsWith("gps:")) {
            String[] values = arg.split(",");
            LocationManager manager = (LocationManager) top.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
                Location location = new Location(provider);
                location.setLatitude(Double.parseDouble(values[0]));
                location.setLongitude(Double.parseDouble(values[1]));
                if (values.length > 2) {
                    location.setAltitude(Double.parseDouble(values[2]));
                }
                location.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 5 : 50);
                // the wall clock goes on with the scene's clock, which wait: advances
                location.setTime(WALL_CLOCK + SystemClock.uptimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                Shadows.shadowOf(manager).simulateLocation(location);
            }
        } else if (step.startsWith("sensor:")) {
            SensorManager manager = (SensorManager) top.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = manager.getDefaultSensor(SENSOR_TYPES.get(arg.substring(0, arg.indexOf(':'))));
            String[] texts = arg.substring(arg.indexOf(':') + 1).split(",");
            float[] values = new float[Math.max(3, texts.length)];
            for (int i = 0; i < texts.length; i++) {
                values[i] = Float.parseFloat(texts[i]);
            }
            Shadows.shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
        } else if (step.startsWith("link:")) {
            WebView web = find(root, WebView.class, null);
            String url = web == null ? null : linkTarget(page(web), arg);
            if (url == null) {
                throw new IllegalArgumentException("no link '" + arg + "' on " + top.getClass().getSimpleName() + ":\n" + texts());
            }
            WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
                web.loadUrl(url);
            }
            // Robolectric's web view runs no script: the page's fields, as form: filled them, answer the app's reading
            Object extractor = Shadows.shadowOf(web).getJavascriptInterface("EXTRACT");
            if (extractor != null && String.valueOf(Shadows.shadowOf(web).getLastEvaluatedJavascript()).contains(".read(")) {
                for (HtmlElement element : (List<HtmlElement>) field(extractor, "mElements")) {
                    String value = form.get(element.getKey());
                    ((WebViewExtractor) extractor).read(element.getType().name(), element.getKey(),
                            value != null ? value : element.getType() == HtmlElement.ElementType.BOOL ? "false" : "");
                }
            }
        } else if (step.startsWith("rate:")) {
            // the stars a finger sets on the screen's rating bar
            find(root, RatingBar.class, null).setRating(Float.parseFloat(arg));
        } else if (step.startsWith("notification:")) {
            // a tap on the newest notification with that title or text, or on its action with that title; the shade
            // sends its intent as Android would and takes away a notification that cancels itself
            String[] names = arg.split(":");
            NotificationManager manager = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
            android.service.notification.StatusBarNotification shown = null;
            for (android.service.notification.StatusBarNotification active : manager.getActiveNotifications()) {
                Bundle extras = active.getNotification().extras;
                if (names[0].equals(String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE))) || names[0].equals(String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    shown = active;
                }
            }
            Notification notification = shown == null ? new Notification() : shown.getNotification();
            PendingIntent tapped = names.length > 1 ? null : notification.contentIntent;
            for (int i = 0; names.length > 1 && notification.actions != null && i < notification.actions.length; i++) {
                tapped = names[1].equals(String.valueOf(notification.actions[i].title)) ? notification.actions[i].actionIntent : tapped;
            }
            if (tapped == null) {
                throw new IllegalArgumentException("no notification '" + arg + "'");
            }
            if (names.length == 1 && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(shown.getTag(), shown.getId());
            }
            tapped.send();
        } else if (step.startsWith("now:")) {
            // a tap whose work (a download) goes on meanwhile: the next step acts while it runs
            press(arg, false);
            ShadowLooper.idleMainLooper();
            return;
        } else if (step.startsWith("form:")) {
            // what a user enters into the shown web form, by field id: "form:firstname=Anna,teilnahmebedingungen=true"
            for (String entry : arg.split(",")) {
                form.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
            }
            return;
        } else if (step.startsWith("zoom:")) {
            for (GoogleMap map : maps()) {
                map.moveCamera(CameraUpdateFactory.zoomTo(Float.parseFloat(arg)));
            }
        } else if (step.startsWith("marker:")) {
            // a tap on the marker with that title shows its info window; a tap on the window follows
            for (GoogleMap map : maps()) {
                for (Object marker : new ArrayList<Object>((List<?>) field(map, "mMarkers"))) {
                    if (arg.equals(((Marker) marker).getTitle())) {
                        ((Marker) marker).showInfoWindow();
                        ((GoogleMap.OnInfoWindowClickListener) field(map, "mOnInfoWindowClickListener")).onInfoWindowClick((Marker) marker);
                        settle();
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no marker '" + arg + "' on " + top.getClass().getSimpleName());
        } else if (step.startsWith("maplong:")) {
            String[] values = arg.split(",");
            for (GoogleMap map : maps()) {
                GoogleMap.OnMapLongClickListener listener = (GoogleMap.OnMapLongClickListener) field(map, "mOnMapLongClickListener");
                if (listener != null) {
                    listener.onMapLongClick(new LatLng(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
                }
            }
        } else if (step.startsWith("menu:")) {
            selectMenuItem(arg);
        } else if (step.startsWith("search:")) {
            // the system's search dialog, which Robolectric lacks, hands the query to the searchable activity on top
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(top, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, arg));
        } else if (step.startsWith("open:")) {
            open(arg);
        } else if (step.equals("server:off")) {
            StubServer.stop(server);
            server = null;
        } else if (step.equals("server:on")) {
            server = StubServer.start();
        } else if (step.equals("pull")) {
            // a finger drawn down the screen's pull-to-refresh list, from its top
            View pull = find(root, android.support.v4.widget.SwipeRefreshLayout.class, null);
            long now = SystemClock.uptimeMillis();
            for (int[] event : new int[][] { { MotionEvent.ACTION_DOWN, 1 }, { MotionEvent.ACTION_MOVE, 1 + pull.getHeight() }, { MotionEvent.ACTION_UP, 1 + pull.getHeight() } }) {
                pull.dispatchTouchEvent(MotionEvent.obtain(now, now, event[0], pull.getWidth() / 2f, event[1], 0));
            }
        } else if (step.startsWith("wait:")) {
            for (int second = 0; second < Integer.parseInt(arg); second++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Thread.sleep(100);
            }
        } else {
            boolean longPress = step.startsWith("long:");
            press(longPress ? arg : step, longPress);
        }
        settle();
    }

    /** Taps, or presses long, the view showing the text, preferring one that takes taps where the text stands twice. */
    private void press(String text, boolean longPress) {
        View root = topRoot();
        List<View> targets = new ArrayList<View>();
        findAll(root, text, targets);
        if (targets.isEmpty() && scrollTo(root, text)) {
            findAll(topRoot(), text, targets);
        }
        if (targets.isEmpty()) {
            throw new IllegalArgumentException("no visible text '" + text + "' on " + top().getClass().getSimpleName() + ":\n" + texts());
        }
        View clickable = null;
        for (View target : targets) {
            clickable = target;
            while (!takesTaps(clickable) && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView)) {
                clickable = (View) clickable.getParent();
            }
            if (takesTaps(clickable) || clickable.getParent() instanceof AdapterView) {
                break;
            }
            clickable = targets.get(0);
        }
        if (!clickable.isEnabled()) {
            // a finger's tap on a disabled view does nothing
            System.out.println("[disabled, not tapped: " + text + "]");
        } else if (clickable.getParent() instanceof Spinner) {
            // the entry a spinner shows: a tap opens its entries
            ((Spinner) clickable.getParent()).performClick();
        } else if (clickable.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            if (!longPress) {
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
            } else if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, clickable, position, list.getItemIdAtPosition(position));
            } else {
                list.showContextMenuForChild(clickable);
            }
        } else if (longPress) {
            clickable.performLongClick();
        } else {
            // a touch focuses a field, so that "type:" fills it
            if (clickable.isFocusableInTouchMode()) {
                clickable.requestFocus();
            }
            clickable.performClick();
        }
    }

    private static boolean takesTaps(View view) {
        return view.isClickable() || view.isLongClickable() && !(view instanceof TextView && !(view instanceof android.widget.Button));
    }

    /** The href of the link whose text is the given one, or whose image has it as alt text or id (a comment photo's "image<id>"), in a page's HTML. */
    private static String linkTarget(String page, String text) {
        Matcher link = Pattern.compile("(?is)<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>").matcher(page == null ? "" : page);
        while (link.find()) {
            if (plain(link.group(2)).equals(text) || link.group(0).contains("alt=\"" + text + "\"") || link.group(0).contains(" id=\"" + text + "\"")) {
                return android.text.Html.fromHtml(link.group(1)).toString();
            }
        }
        return null;
    }

    /** Selects the entry with the given title of the open action mode, or else of the screen's options menu. */
    private void selectMenuItem(String title) {
        ActionMode mode = actionMode();
        Menu menu = mode != null ? mode.getMenu() : optionsMenu();
        MenuItem item = findItem(menu, title);
        if (item == null) {
            throw new IllegalArgumentException("no menu entry '" + title + "' on " + top().getClass().getSimpleName() + ": " + titles(menu));
        }
        if (mode != null) {
            ((MenuBuilder) menu).performItemAction(item, 0);
        } else {
            top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * The options menu as the action bar and its overflow show it: the one the window prepared, or one made now by the
     * activity and its fragments while the window has none or has yet to make it anew.
     */
    private Menu optionsMenu() {
        Object[] panels = (Object[]) field(top().getWindow(), "mPanels");
        Object panel = panels == null ? null : panels[Window.FEATURE_OPTIONS_PANEL];
        if (panel != null && field(panel, "menu") != null && (Integer) field(top().getWindow(), "mInvalidatePanelMenuFeatures") == 0) {
            return (Menu) field(panel, "menu");
        }
        MenuBuilder menu = new MenuBuilder(top());
        if (!top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) || !top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            return null;
        }
        return menu;
    }

    /** The action mode open over the top activity, as its window's action bar keeps it. */
    private ActionMode actionMode() {
        for (Object holder : new Object[] { top().getActionBar(), top().getWindow().getDecorView() }) {
            for (String name : new String[] { "mActionMode", "mPrimaryActionMode" }) {
                Object mode = holder == null ? null : field(holder, name);
                if (mode instanceof ActionMode) {
                    return (ActionMode) mode;
                }
            }
        }
        return null;
    }

    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                titles.append(titles.length() > 0 ? " | " : "").append(item.getTitle());
                if (item.hasSubMenu()) {
                    titles.append(" (").append(titles(item.getSubMenu())).append(')');
                }
            }
        }
        return titles.toString();
    }

    /** An intent from outside the app: ACTION_VIEW with the uri (a file given by its path, or a link), resolved by the manifest. */
    private void open(String uri) {
        File file = new File(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (file.exists()) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            intent.setDataAndType(Uri.fromFile(file.getAbsoluteFile()), type != null ? type : "application/octet-stream");
        } else {
            intent.setData(Uri.parse(uri));
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        List<android.content.pm.ResolveInfo> found = top().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (found.isEmpty()) {
            intent.removeCategory(Intent.CATEGORY_BROWSABLE);
            found = top().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no activity of the app takes " + intent);
        }
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private static Object field(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Scrolls the list that holds an entry with the given text until the entry shows. */
    private boolean scrollTo(View view, String text) {
        if (view instanceof android.widget.AbsListView && ((android.widget.AbsListView) view).getAdapter() != null) {
            android.widget.AbsListView list = (android.widget.AbsListView) view;
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                if (find(list.getAdapter().getView(position, null, list), View.class, text) != null) {
                    list.setSelection(position);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Robolectric runs no services by itself: each one of the manifest is created, and a bind to it gets its binder. */
    private void createServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            createService(Class.forName(info.name).asSubclass(Service.class));
        }
    }

    private void createService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        services.put(type.getName(), service);
        IBinder binder = service.onBind(intent);
        Object instrumentation = Shadows.shadowOf(ShadowInstrumentation.getInstrumentation());
        Object bound = ((Map<?, ?>) field(instrumentation, "serviceConnectionDataForIntent")).get(new Intent.FilterComparison(intent));
        if (bound == null) {
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        } else {
            // made anew after it stopped itself: the app's bindings (none with BIND_AUTO_CREATE) connect to the new one,
            // also a bind still waiting to connect, after a start queued before
            org.robolectric.util.ReflectionHelpers.setField(bound, "binderForBindService", binder);
            for (Map.Entry<?, ?> connected : new ArrayList<Map.Entry<?, ?>>(((Map<?, ?>) field(instrumentation, "serviceConnectionDataForServiceConnection")).entrySet())) {
                if (connected.getValue() == bound && Shadows.shadowOf(app).getBoundServiceConnections().contains(connected.getKey())) {
                    android.content.ServiceConnection connection = (android.content.ServiceConnection) connected.getKey();
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
                }
            }
        }
        if (binder != null && field(binder, "this$0") instanceof AbstractThreadedSyncAdapter) {
            syncAdapter = (AbstractThreadedSyncAdapter) field(binder, "this$0");
        }
    }

    /** A service that stopped itself is destroyed, before a bind waiting to connect; the next start finds a new one. */
    private void renewStopped() {
        for (Service running : new ArrayList<Service>(services.values())) {
            if (Shadows.shadowOf(running).isStoppedBySelf()) {
                running.onDestroy();
                createService(running.getClass());
            }
        }
    }

    /** A start the app asked for goes to the service's onStartCommand, a new one where it stopped itself. */
    private void start(Intent intent) {
        renewStopped();
        services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
    }

    /** Robolectric runs no sync adapter: a sync the app requested for an account runs here through the manifest's one. */
    private boolean performSyncs() {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        for (Account account : AccountManager.get(app).getAccounts()) {
            for (ProviderInfo provider : Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).providers) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, provider.authority);
                if (syncAdapter != null && status != null && status.syncRequests > 0) {
                    status.syncRequests = 0;
                    syncAdapter.onPerformSync(account, status.syncExtras, provider.authority,
                            app.getContentResolver().acquireContentProviderClient(provider.authority), new SyncResult());
                    ran = true;
                }
            }
        }
        return ran;
    }

    /** Lets the main looper and the background tasks run until they are idle and no new activity starts for a while. */
    public void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 20; ) {
            renewStopped();
            ShadowLooper.idleMainLooper();
            // the starts (run by Starts) and the binds, as Robolectric lists them
            Intent service = Shadows.shadowOf(top().getApplication()).getNextStartedService();
            // an activity started beside a service is taken on the next round, not dropped
            ShadowActivity.IntentForResult next = service != null ? null : Shadows.shadowOf(top()).getNextStartedActivityForResult();
            if (service != null) {
                quiet = 0;
            }
            if (next != null) {
                int depth = stack.size();
                startActivity(next.intent, next.requestCode >= 0 ? top().getComponentName() : null);
                if (next.requestCode >= 0 && stack.size() > depth) {
                    requests.put(top(), next.intent);
                }
                quiet = 0;
            } else if (service != null || fetchDownload() || performSyncs()) {
                quiet = 0;
            } else {
                // a background task still running keeps the screen unsettled
                quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 ? 0 : quiet + 1;
                Thread.sleep(50);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            Activity done = stack.remove(stack.size() - 1);
            controllers.remove(done).pause().stop().destroy();
            if (requests.containsKey(done)) {
                Shadows.shadowOf(top()).receiveResult(requests.remove(done), Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
            }
            if (!top().isFinishing()) {
                controllers.get(top()).resume().windowFocusChanged(true);
            }
            settle();
        }
        // the page a web view loaded goes on its history, where its back and forward find it
        WebView web = find(topRoot(), WebView.class, null);
        if (web != null) {
            shown(web);
        }
    }

    private void startActivity(Intent intent) {
        startActivity(intent, null);
    }

    /** Starts the activity of the intent; one started for a result knows its caller. */
    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, android.content.ComponentName caller) {
        if (intent.getComponent() == null) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("[leaves the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : "")
                    + (inner != null && inner.getExtras() != null ? " " + inner.getExtras() : "") + "]");
            left.add(intent);
            return;
        }
        // an activity of that class cleared to the top (FLAG_ACTIVITY_CLEAR_TOP), or single top and on top, gets the
        // intent anew if it is single top, paused before and resumed after as on Android; otherwise it is made anew
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity shown = stack.get(i);
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || launchMode(shown) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
            if (shown.getComponentName().equals(intent.getComponent())
                    && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || i == stack.size() - 1 && singleTop)) {
                boolean covered = i < stack.size() - 1;
                while (stack.size() > i + (singleTop || i == 0 ? 1 : 0)) {
                    Activity above = stack.remove(stack.size() - 1);
                    above.finish();
                    controllers.remove(above).pause().stop().destroy();
                }
                if (!singleTop && i > 0) {
                    break;
                }
                if (!covered && !background) {
                    controllers.get(shown).pause();
                }
                ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(shown, intent);
                if (covered || !background) {
                    controllers.get(shown).resume().windowFocusChanged(true);
                }
                return;
            }
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            Shadows.shadowOf(controller.get()).setCallingActivity(caller);
            controllers.get(top()).pause();
            stack.add(controller.setup().windowFocusChanged(true).get());
            controllers.put(top(), controller);
        } catch (Exception e) {
            controllers.get(top()).resume();
            System.out.println("[not started: " + intent + ": " + e + "]");
            e.printStackTrace(System.out);
        }
    }

    /** The phone's download manager: fetches the next queued download into its destination and announces it. */
    private boolean fetchDownload() {
        Application app = RuntimeEnvironment.getApplication();
        android.app.DownloadManager.Request request = Shadows.shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(downloads);
        if (request == null) {
            return false;
        }
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow = Shadows.shadowOf(request);
        int status = android.app.DownloadManager.STATUS_FAILED;
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(shadow.getUri().toString()).openConnection();
            for (android.util.Pair<String, String> header : shadow.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() == 200) {
                File file = new File(shadow.getDestination().getPath());
                file.getParentFile().mkdirs();
                java.nio.file.Files.copy(connection.getInputStream(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                status = android.app.DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (java.io.IOException e) {
            System.out.println("[download failed: " + shadow.getUri() + ": " + e + "]");
        }
        shadow.setStatus(status);
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, downloads++));
        return true;
    }

    private static int launchMode(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1);
    }

    private View topRoot() {
        Dialog dialog = openDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The newest dialog still open over the top activity. */
    private Dialog openDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && ownerOf(dialogs.get(i)) == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static Activity ownerOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.equals(label(view)))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The field that has the focus on the screen. */
    private static EditText focusedField(View view) {
        if (view instanceof EditText && view.isFocused()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = focusedField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    private void findAll(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (text.equals(label(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The visible text of a view (an empty field's hint), or the word that a button without text carries as its description. */
    private static String label(View view) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view instanceof EditText && (label == null || label.length() == 0)) {
            label = ((EditText) view).getHint();
        }
        return label == null ? null : label.toString().trim();
    }

    /** The visible texts of the screen (the top activity, or the newest dialog still open over it), one a line. */
    public String texts() {
        StringBuilder texts = new StringBuilder();
        collect(topRoot(), texts);
        return texts.toString();
    }

    /** Prints the visible texts of the screen and the new notifications, and writes a PNG of the screen under target/screens/. */
    public void show(String step) throws Exception {
        System.out.println("== " + step + " -> " + top().getClass().getSimpleName() + " (" + top().getTitle() + ")");
        System.out.print(texts());
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
        String menu = titles(actionMode() != null ? actionMode().getMenu() : optionsMenu());
        if (menu.length() > 0) {
            System.out.println("   [menu] " + menu);
        }
        System.out.print(mapTexts());
        NotificationManager manager = (NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> active = Shadows.shadowOf(manager).getAllNotifications();
        List<String> titles = new ArrayList<String>();
        for (Notification notification : active) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            if (!notifications.contains(notification)) {
                notifications.add(notification);
                System.out.println("   [notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Notification notification : new ArrayList<Notification>(notifications)) {
            // a notification taken away (and not replaced by one of the same title)
            if (!active.contains(notification)) {
                notifications.remove(notification);
                String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                if (!titles.contains(title)) {
                    System.out.println("   [notification gone] " + title);
                }
            }
        }
        View root = topRoot();
        File dir = new File("target/screens");
        dir.mkdirs();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, String.format("%02d-%s.png", screens++, step.replaceAll("[^A-Za-z0-9]", "_")));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   [" + png + "]");
    }

    /** For each map shown, the titles of its markers, the points of each line and the layers whose tiles it shows, one a line. */
    public String mapTexts() {
        StringBuilder texts = new StringBuilder();
        for (GoogleMap map : maps()) {
            StringBuilder markers = new StringBuilder();
            for (Object marker : (List<?>) field(map, "mMarkers")) {
                markers.append(markers.length() > 0 ? ", " : "").append(((Marker) marker).getTitle());
            }
            StringBuilder lines = new StringBuilder();
            for (Object line : (List<?>) field(map, "mPolylines")) {
                lines.append(lines.length() > 0 ? ", " : "").append(((List<?>) field(line, "mPoints")).size());
            }
            StringBuilder layers = new StringBuilder();
            for (Object overlay : (List<?>) field(map, "mTileOverlays")) {
                Object provider = field(overlay, "mTileProvider");
                Object layer = field(provider, "mLayerType");
                layers.append(layers.length() > 0 ? ", " : "").append(layer != null ? layer : provider.getClass().getSimpleName());
            }
            texts.append("   [map] markers: " + markers + "; lines (points): " + lines + "; tiles: " + layers + "\n");
        }
        return texts.toString();
    }

    /** The maps of the top activity's visible map fragments. */
    public List<GoogleMap> maps() {
        return top() instanceof FragmentActivity ? maps(((FragmentActivity) top()).getSupportFragmentManager(), new ArrayList<GoogleMap>())
                : new ArrayList<GoogleMap>();
    }

    private static List<GoogleMap> maps(android.support.v4.app.FragmentManager manager, List<GoogleMap> maps) {
        List<Fragment> fragments = manager.getFragments();
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof SupportMapFragment) {
                    maps.add(((SupportMapFragment) fragment).getMap());
                }
                maps(fragment.getChildFragmentManager(), maps);
            }
        }
        return maps;
    }

    /** The load a web view shows (a URL, or the HTML it was given), its new loads put on its history first. */
    private Object shown(WebView view) {
        ShadowWebView web = Shadows.shadowOf(view);
        Object[] loads = { web.getLastLoadedUrl(), web.getLastLoadData(), web.getLastLoadDataWithBaseURL() };
        Object[] seen = webLoads.containsKey(view) ? webLoads.get(view) : new Object[loads.length];
        List<Object> pages = webPages.computeIfAbsent(view, v -> new ArrayList<Object>());
        for (int i = 0; i < loads.length; i++) {
            if (loads[i] != seen[i]) {
                web.pushEntryToHistory(i == 0 ? (String) loads[i] : i == 2 && web.getLastLoadDataWithBaseURL().historyUrl != null
                        ? web.getLastLoadDataWithBaseURL().historyUrl : "about:blank");
                pages.subList(Math.min((Integer) field(web, "historyIndex"), pages.size()), pages.size()).clear();
                pages.add(loads[i]);
            }
        }
        webLoads.put(view, loads);
        return pages.isEmpty() ? null : pages.get((Integer) field(web, "historyIndex"));
    }

    /**
     * The page a web view shows: the one it loaded last (the HTML it was given, or the page at its URL, read as the web
     * view would), or the one of its history that its back or forward went to; each load goes on its history, as on Android.
     */
    private String page(WebView view) {
        Object shown = shown(view);
        if (!(shown instanceof String)) {
            return shown instanceof ShadowWebView.LoadData ? ((ShadowWebView.LoadData) shown).data
                    : shown != null ? ((ShadowWebView.LoadDataWithBaseURL) shown).data : null;
        }
        String url = (String) shown;
        try {
            java.io.InputStream in = url.startsWith("file:///android_asset/")
                    ? view.getContext().getAssets().open(url.substring("file:///android_asset/".length()))
                    : new java.net.URL(url).openStream();
            try {
                return url + " " + new String(in.readAllBytes(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            return url + " (" + e + ")";
        }
    }

    private static String plain(String html) {
        return html == null ? "" : html.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    private void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // an image of the app's own (a rating star, a placeholder) shows as its name
            String page = page((WebView) view);
            texts.append("   [web] ").append(plain(page == null ? null : page.replaceAll("<img[^>]*src=\"file:///android_asset/([^\"]*)\\.png\"[^>]*>", " [$1] "))).append('\n');
        } else if (view instanceof RatingBar) {
            texts.append("   [rating] ").append(((RatingBar) view).getRating()).append(" / ").append(((RatingBar) view).getNumStars()).append('\n');
        } else if (label(view) != null && label(view).length() > 0) {
            texts.append("   ").append(label(view)).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
