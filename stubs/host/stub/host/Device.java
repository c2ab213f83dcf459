/*
 * Stand-in for the phone the app runs on, under Robolectric: it starts the activities the app asks
 * for, plays the user (taps, typing, Back, long presses, flings, dialogs), answers the camera and
 * gallery with a given image, and records what the app sends outside itself (dialer, share,
 * browser). Used by the start command (AppHost) and by the tests.
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class Device {

    /** Activities the app started and that have not finished, the foreground one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent outside itself, oldest first. */
    public final List<Intent> external = new ArrayList<>();
    /** A camera, gallery or file-chooser request waiting for {@link #photo(File)}. */
    private Pending pending;
    private Toast lastToast;

    private static class Pending {
        Activity activity;
        int requestCode;
        Intent intent;
    }

    /** Starts the app from its launcher activity and waits for its start-up work. */
    public static Device launch(Class<? extends Activity> launcher) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), launcher));
    }

    /** Starts the activity the intent names, on a phone connected by wifi. */
    @SuppressWarnings("unchecked")
    public static Device launch(Intent intent) {
        // Unlike a real phone, the connectivity service always reports a connected wifi network
        // here, whatever the host machine's link.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Device device = new Device();
        device.stack.add(Robolectric.buildActivity((Class<? extends Activity>) appActivity(intent), intent).setup());
        device.settle();
        return device;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The dialog on top of the foreground activity, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Text of the newest short notice since the previous call, or null. */
    public String notice() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast == lastToast) {
            return null;
        }
        lastToast = toast;
        return ShadowToast.getTextOfLatestToast();
    }

    public Intent lastExternal() {
        return external.isEmpty() ? null : external.get(external.size() - 1);
    }

    // ---------------------------------------------------------------- waiting

    /**
     * Runs the main looper until the app is quiet: nothing posted for a while, no app thread
     * running, no activity to start or finish. Gives up after {@code maxMillis}.
     */
    public void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = -1;
        while (true) {
            boolean moved = step();
            long now = System.currentTimeMillis();
            Dialog d = dialog();
            // a progress dialog means work under way; another dialog waits for the user
            boolean busy = moved || d instanceof ProgressDialog || (appThreadRunning() && d == null);
            if (busy) {
                quietSince = -1;
            } else if (quietSince < 0) {
                quietSince = now;
            } else if (now - quietSince >= 300) {
                return;
            }
            if (now > end) {
                return;
            }
            sleep(20);
        }
    }

    public void settle() {
        settle(20000);
    }

    /** Lets wall-clock time pass while the app runs, e.g. for a countdown. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(20);
        }
        settle();
    }

    private boolean step() {
        boolean moved = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        moved |= followStartedActivities();
        moved |= dropFinished();
        return moved;
    }

    /** True while a thread of the app (or its library) is doing work rather than sleeping. */
    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || t.getState() != Thread.State.RUNNABLE) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                String c = frame.getClassName();
                if (c.startsWith("cn.com.selmelin.android.") || c.startsWith("com.apex.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- activities

    private boolean followStartedActivities() {
        boolean moved = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            moved = true;
            ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
            if (forResult != null && (forResult.requestCode < 0 || !forResult.intent.filterEquals(intent))) {
                forResult = null;
            }
            Class<? extends Activity> target = appActivity(intent);
            if (target != null) {
                start(target, intent);
            } else {
                external.add(intent);
                if (forResult != null) {
                    pending = new Pending();
                    pending.activity = current();
                    pending.requestCode = forResult.requestCode;
                    pending.intent = intent;
                }
            }
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void start(Class<? extends Activity> target, Intent intent) {
        Activity top = current();
        if (top != null && !top.isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        stack.add(Robolectric.buildActivity(target, intent).setup());
        if (top != null && !top.isFinishing()) {
            stackControllerOf(top).stop();
        }
    }

    private ActivityController<? extends Activity> stackControllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    private boolean dropFinished() {
        boolean moved = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!c.get().isDestroyed()) {
                    if (wasTop) {
                        c.pause();
                    }
                    c.stop().destroy();
                }
                if (wasTop && !stack.isEmpty() && !current().isFinishing()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                moved = true;
            }
        }
        return moved;
    }

    // ---------------------------------------------------------------- user actions

    /**
     * The view with that id name or, quoted, that visible text (or an empty field's hint, an image's
     * description): in the dialog first. A number after it ("\"银行\" 2") picks the n-th such view on screen.
     */
    public View find(String idOrText) {
        int[] n = {1};
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*\\S)\\s+(\\d+)").matcher(idOrText);
        if (m.matches()) {
            idOrText = m.group(1);
            n[0] = Integer.parseInt(m.group(2));
        }
        Dialog d = dialog();
        View v = null;
        if (d != null) {
            v = find(d.getWindow().getDecorView(), idOrText, n);
        }
        if (v == null && current() != null) {
            v = find(current().getWindow().getDecorView(), idOrText, n);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idOrText + " on screen");
        }
        return v;
    }

    private static View find(View root, String idOrText, int[] n) {
        boolean byText = idOrText.length() > 1 && idOrText.startsWith("\"") && idOrText.endsWith("\"");
        String text = byText ? idOrText.substring(1, idOrText.length() - 1) : null;
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            CharSequence label = v instanceof TextView ? ((TextView) v).length() > 0 ? ((TextView) v).getText()
                    : ((TextView) v).getHint() : v.getContentDescription();
            if ((byText ? label != null && text.contentEquals(label) : idOrText.equals(idName(v))) && --n[0] == 0) {
                return v;
            }
        }
        return null;
    }

    /** Clicks the view; a view that takes no click inside a list row clicks that row. */
    public void tap(String idOrText) {
        View v = find(idOrText);
        for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        v.performClick();
        settle();
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    public void check(String id) {
        ((CompoundButton) find(id)).performClick();
        settle();
    }

    public void longPress(String id) {
        find(id).performLongClick();
        settle();
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) {
            // A showing dialog gets onBackPressed directly, with no key event, so a key listener
            // set on the dialog never sees Back, unlike on a device.
            d.onBackPressed();
        } else {
            Activity a = current();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** Clicks the n-th choice (from 1) that {@link #screen()} numbers in the dialog. */
    public void dialog(int n) {
        Dialog d = dialog();
        if (d == null) {
            throw new IllegalStateException("no dialog showing");
        }
        List<Object> choices = choices(d);
        Object choice = choices.get(n - 1);
        if (choice instanceof View) {
            ((View) choice).performClick();
        } else {
            Object[] item = (Object[]) choice;
            ListView list = (ListView) item[0];
            int position = (Integer) item[1];
            // Unlike a real tap, the click passes a new row view built by the adapter, not the row
            // on screen.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        }
        settle();
    }

    private static List<Object> choices(Dialog d) {
        List<Object> choices = new ArrayList<>();
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = ad.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
                    choices.add(b);
                }
            }
        }
        List<View> all = new ArrayList<>();
        collect(d.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
                ListView list = (ListView) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    choices.add(new Object[] {list, i});
                }
            } else if (v instanceof Button && !choices.contains(v)) {
                choices.add(v);
            }
        }
        return choices;
    }

    /** Chooses the n-th item (from 1) of the context menu that a long press opened. */
    public void menu(int n) {
        dialog(n);
    }

    /** A horizontal fling over the foreground activity: "left" moves to the next page. */
    public void fling(String direction) {
        Activity a = current();
        // A fling here is always three events along y 400, from x 600 to 100 for left or 100 to
        // 600 otherwise, over 60 ms; a finger's path varies.
        float from = "left".equals(direction) ? 600 : 100;
        float to = "left".equals(direction) ? 100 : 600;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (from + to) / 2, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 400, 0));
        settle();
    }

    /**
     * Answers the pending camera, gallery or file-chooser request with the image file: the camera
     * writes it where it was asked to, the gallery hands back a copy of it.
     */
    public void photo(File image) throws IOException {
        if (pending == null) {
            throw new IllegalStateException("no camera or gallery request pending");
        }
        Pending p = pending;
        pending = null;
        Intent request = p.intent;
        if (Intent.ACTION_CHOOSER.equals(request.getAction())) {
            request = request.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        Intent result = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // the camera agent always asks for a file: uri, which is written directly
            Files.copy(image.toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else {
            File picked = new File(p.activity.getCacheDir(), "picked_" + image.getName());
            Files.copy(image.toPath(), picked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            result.setData(Uri.fromFile(picked));
        }
        shadowOf(p.activity).callOnActivityResult(p.requestCode, Activity.RESULT_OK, result);
        settle();
    }

    /** Calls the page's ApexJs bridge as page script would, off the main thread. */
    public void js(int code, String data) throws Exception {
        bridge("sendMessage", code, data);
    }

    /**
     * Calls the named method of the page's ApexJs bridge (e.g. openFileSelector, or showCustorm in a
     * dialog's page), off the main thread.
     */
    public void bridge(String method, Object... args) throws Exception {
        WebView web = webView();
        Object bridge = shadowOf(web).getJavascriptInterface("ApexJs");
        java.lang.reflect.Method m = null;
        // Unlike a real WebView, any public method of the bridge is reachable here, with or
        // without @JavascriptInterface, inherited ones included. When several share the name and
        // argument count, the last one found is used, and argument types are not checked.
        for (java.lang.reflect.Method c : bridge.getClass().getMethods()) {
            if (c.getName().equals(method) && c.getParameterCount() == args.length) {
                m = c;
            }
        }
        if (m == null) {
            throw new IllegalArgumentException("no bridge method " + method + " for " + args.length + " argument(s)");
        }
        java.lang.reflect.Method call = m;
        call.setAccessible(true); // a bridge class may be package-private
        Thread t = new Thread(() -> {
            try {
                call.invoke(bridge, args);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }, "JavaBridge");
        t.start();
        while (t.isAlive()) {
            step();
            sleep(20);
        }
        settle();
    }

    /** The page follows a link to the url, as the web view's client decides. */
    public void link(String url) {
        WebView web = webView();
        // Unlike a real page load, this one always succeeds: only the success callbacks run, never
        // an error callback.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        }
        settle();
    }

    /** The web view of the dialog showing, when it holds one, else the foreground activity's. */
    private WebView webView() {
        Dialog d = dialog();
        WebView web = d == null ? null : findWebView(d.getWindow().getDecorView());
        return web != null ? web : findWebView(current().getWindow().getDecorView());
    }

    public static WebView findWebView(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (v instanceof WebView) {
                return (WebView) v;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the screen

    /** What the user sees: activity, its views, the dialog, the newest notice, outside intents. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = current();
        sb.append("activity: ").append(a == null ? "(none)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            describe(a.getWindow().getDecorView(), sb, "  ");
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("dialog: ").append(d.getClass().getSimpleName()).append('\n');
            describe(d.getWindow().getDecorView(), sb, "  ");
            List<Object> choices = choices(d);
            for (int i = 0; i < choices.size(); i++) {
                Object c = choices.get(i);
                String label = c instanceof TextView ? ((TextView) c).getText().toString()
                        : String.valueOf(((ListView) ((Object[]) c)[0]).getAdapter().getItem((Integer) ((Object[]) c)[1]));
                sb.append("  [").append(i + 1).append("] ").append(label).append('\n');
            }
        }
        for (String script : scripts()) {
            sb.append("script: ").append(script).append('\n');
        }
        String notice = notice();
        if (notice != null) {
            sb.append("notice: ").append(notice).append('\n');
        }
        for (Intent i : external) {
            sb.append("sent outside: ").append(i.getAction());
            if (i.getData() != null) {
                sb.append(' ').append(i.getData());
            }
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) {
                sb.append(" -> ").append(inner.getAction()).append(' ').append(inner.getType())
                        .append(" \"").append(inner.getStringExtra(Intent.EXTRA_TEXT)).append('"');
            }
            sb.append('\n');
        }
        external.clear();
        if (pending != null) {
            sb.append("waiting for a photo (camera or gallery)\n");
        }
        return sb.toString();
    }

    /** The javascript: urls the app loaded into a web view since the previous call, oldest first. */
    public List<String> scripts() {
        List<String> loaded = new ArrayList<>(ScriptRecorder.loaded);
        ScriptRecorder.loaded.clear();
        return loaded;
    }

    private static void describe(View root, StringBuilder sb, String indent) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            String id = idName(v);
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            CharSequence hint = v instanceof EditText && text.length() == 0 ? ((EditText) v).getHint() : null;
            if (v instanceof WebView) {
                text = "url " + ((WebView) v).getUrl();
            }
            if (id == null && (text == null || text.length() == 0) && hint == null && !(v instanceof CompoundButton)) {
                continue;
            }
            sb.append(indent).append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text).append('"');
            } else if (hint != null) {
                sb.append(" hint \"").append(hint).append('"');
            }
            if (!v.isEnabled()) {
                sb.append(" disabled");
            }
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) {
                sb.append(" checked");
            }
            sb.append('\n');
        }
    }

    /** The visible views under root, depth first. */
    private static void collect(View root, List<View> out) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(root);
        if (root instanceof ViewGroup && !(root instanceof WebView)) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /**
     * The web view as Robolectric has it, which also keeps each javascript: url the app loads, so
     * that the screen lists them all and not only the last (robolectric.properties installs it).
     */
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        /** The javascript: urls loaded since the screen last listed them, oldest first. */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, java.util.Map<String, String> additionalHttpHeaders) {
            if (url != null && url.startsWith("javascript:")) {
                loaded.add(url);
            }
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
