package de.mirorix;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app under Robolectric as a user would: taps by visible text, typing and "back"; follows the
 * activities it starts, runs its services, and shows each screen as text and as a PNG.
 */
public class AppDriver {

    private final List<Activity> stack = new ArrayList<Activity>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<Notification> notifications = new ArrayList<Notification>();
    private int screens;

    /** Creates the app's services and starts MainActivity as the launcher would. */
    public void launch() throws Exception {
        createServices();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Taps the view showing the given text (or description), types "type:<text>" or goes "back". */
    public void perform(String step) throws InterruptedException {
        Activity top = top();
        View root = topRoot();
        if (step.equals("back")) {
            top().onBackPressed();
            settle();
            return;
        }
        if (step.startsWith("type:")) {
            View focus = top.getCurrentFocus();
            EditText edit = focus instanceof EditText ? (EditText) focus : find(root, EditText.class, null);
            edit.setText(step.substring(5));
            return;
        }
        View target = find(root, View.class, step);
        if (target == null && scrollTo(root, step)) {
            target = find(topRoot(), View.class, step);
        }
        if (target == null) {
            throw new IllegalArgumentException("no visible text '" + step + "' on " + top.getClass().getSimpleName() + ":\n" + texts());
        }
        View clickable = target;
        while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof android.widget.AdapterView)) {
            clickable = (View) clickable.getParent();
        }
        if (clickable.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            clickable.performClick();
        }
        settle();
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
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            services.put(info.name, service);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Lets the main looper and the background tasks run until they are idle and no new activity starts for a while. */
    public void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 20; ) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(top().getApplication()).getNextStartedActivity();
            if (next == null) {
                next = Shadows.shadowOf(top()).getNextStartedActivity();
            }
            // Robolectric lists binds among the started services too: a bare intent is taken as a bind.
            Intent service = Shadows.shadowOf(top().getApplication()).getNextStartedService();
            if (service != null) {
                if (service.getExtras() != null || service.getAction() != null) {
                    services.get(service.getComponent().getClassName()).onStartCommand(service, 0, 1);
                }
                quiet = 0;
            } else if (next != null) {
                startActivity(next);
                quiet = 0;
            } else {
                // a background task still running keeps the screen unsettled
                quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 ? 0 : quiet + 1;
                Thread.sleep(50);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("[leaves the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : "") + "]");
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (Exception e) {
            System.out.println("[not started: " + intent + ": " + e + "]");
            e.printStackTrace(System.out);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1);
    }

    private View topRoot() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && ownerOf(dialogs.get(i)) == top()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return top().getWindow().getDecorView();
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

    /** The visible text of a view, or the word that a button without text carries as its description. */
    private static String label(View view) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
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
        NotificationManager manager = (NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            if (!notifications.contains(notification)) {
                notifications.add(notification);
                System.out.println("   [notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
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

    private void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = Shadows.shadowOf((WebView) view);
            String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl();
            texts.append("   [web] ").append(page == null ? "" : page.replaceAll("(?s)<(script|style).*?</\\1>", " ")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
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
