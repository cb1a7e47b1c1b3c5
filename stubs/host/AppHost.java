/*
 * Stand-in for the phone: Android can't be had here, so Robolectric hosts the real app. It starts
 * the stub server (server.CalendarServer), points Api.BASE at it (calendar.base), opens
 * MainActivity with the build's manifest and resources, sends the widget update, boot and sync
 * broadcasts through the manifest's registrations, and keeps the app running on commands read
 * from standard input. After each step it writes the screen to target/screen.png (and the widget
 * to target/widget.png) and the visible texts to target/screen.txt and standard output.
 * Start: stubs/start [port]. Commands: tap TEXT, long TEXT, double TEXT, type N TEXT (\n breaks the line),
 * pick N TEXT, seek N VALUE, swipe left|right|down TEXT, drag TEXT TEXT, photos FILE..., back,
 * allow (grants what the app asked for), sync, boot, widget [prev|next|tap TEXT], quit. The app's own
 * activities that it starts are opened on top, and closed again when they finish.
 */
package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranelix.couplecalendar.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.CalendarServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class AppHost {
    static final int WIDGET_ID = 1;

    public static void main(String[] args) throws Exception {
        CalendarServer server = new CalendarServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.setProperty("calendar.base", "http://127.0.0.1:" + server.port());
        System.out.println("stub server: http://127.0.0.1:" + server.port());
        org.junit.runner.Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    Application app;
    /** The open activities, the shown one last. */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final Set<Notification> noticed = Collections.newSetFromMap(new IdentityHashMap<>());
    final List<String> asked = new ArrayList<>();
    /** Intents the app started that still wait for an answer (a picker, a settings screen). */
    final List<Intent> waiting = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The native graphics set up their buffer classes on first use; done here on the main
        // thread, the album's decoding threads don't abort on it.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).bindAppWidgetId(WIDGET_ID, new ComponentName(app, "com.dranelix.couplecalendar.CalendarWidget"));
        command("widget");
        command("boot");
        settle();
        show("started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try { command(line.trim()); } catch (Exception e) { System.out.println("! " + e); }
            settle();
            show(line.trim());
        }
    }

    void command(String line) throws Exception {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "tap": click(find(line.substring(4)), false); break;
            case "long": click(find(line.substring(5)), true); break;
            case "double": doubleTap(find(line.substring(7))); break;
            case "type": ((EditText) nth(EditText.class, w[1])).setText(w.length > 2 ? w[2].replace("\\n", "\n") : ""); break;
            case "seek": ((SeekBar) nth(SeekBar.class, w[1])).setProgress(Integer.parseInt(w[2])); break;
            case "pick": {
                Spinner spinner = (Spinner) nth(Spinner.class, w[1]);
                for (int i = 0; i < spinner.getCount(); i++)
                    if (String.valueOf(spinner.getItemAtPosition(i)).equals(w[2])) spinner.setSelection(i);
                break;
            }
            case "swipe": swipe(find(w[2]), w[1].equals("down") ? 0 : w[1].equals("left") ? -300 : 300, w[1].equals("down") ? 300 : 0); break;
            case "drag": {
                String[] t = line.substring(5).split(" ");
                for (int i = 1; i < t.length; i++) try {
                    drag(dropTarget(String.join(" ", List.of(t).subList(0, i))), dropTarget(String.join(" ", List.of(t).subList(i, t.length))));
                    return;
                } catch (IllegalArgumentException notThisSplit) { }
                throw new IllegalArgumentException("not on screen: " + line.substring(5));
            }
            case "photos": {
                ClipData clip = null;
                for (String file : line.substring(7).split(" ")) {
                    Uri photo = Uri.fromFile(new File(file).getAbsoluteFile());
                    if (clip == null) clip = ClipData.newRawUri("photos", photo); else clip.addItem(new ClipData.Item(photo));
                }
                Intent picked = new Intent();
                picked.setClipData(clip);
                if (!answer(Intent.ACTION_OPEN_DOCUMENT, picked)) throw new IllegalStateException("no picker open");
                break;
            }
            case "back":
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    top().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                break;
            case "allow":
                shadowOf(app).grantPermissions(asked.toArray(new String[0]));
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                answer(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, null);
                break;
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())); break;
            case "sync": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                if (alarms.peekNextScheduledAlarm() == null) throw new IllegalStateException("no sync scheduled");
                alarms.peekNextScheduledAlarm().operation.send();
                break;
            }
            case "widget":
                if (w.length > 2 && w[1].equals("tap")) click(find(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID), line.substring(11)), false);
                else if (w.length > 1) app.sendBroadcast(new Intent("com.dranelix.couplecalendar.WIDGET_" + w[1].toUpperCase())
                        .setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
                else app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID}));
                break;
            default: throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** Hands the last waiting intent of this action its result, as the screen it opened does when the user returns. */
    boolean answer(String action, Intent result) {
        for (int i = waiting.size() - 1; i >= 0; i--) if (action.equals(waiting.get(i).getAction())) {
            shadowOf(screens.get(screens.size() - 1).get()).receiveResult(waiting.remove(i), Activity.RESULT_OK, result);
            return true;
        }
        return false;
    }

    /** Opens an activity of the app's own that it started; a running one of that kind is brought back to the top. */
    void open(Intent sent) throws Exception {
        Class<? extends Activity> type = Class.forName(sent.getComponent().getClassName()).asSubclass(Activity.class);
        for (int i = screens.size() - 1; i >= 0; i--) if (type.isInstance(screens.get(i).get())) {
            while (screens.size() > i + 1) close();
            screens.get(i).newIntent(sent);
            return;
        }
        ActivityController<? extends Activity> shown = screens.get(screens.size() - 1);
        shown.pause().stop();
        shown.get().getWindow().getDecorView().setVisibility(View.GONE);
        screens.add(Robolectric.buildActivity(type, sent).setup());
    }

    /** Closes the shown activity and brings back the one below it. */
    void close() {
        screens.remove(screens.size() - 1).pause().stop().destroy();
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        below.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
        below.restart().resume();
    }

    /** Runs what the app's threads hand to the main thread, with the clock going on, until it has been quiet for a while. */
    public static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 8; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    public static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) if (v.isShown()) shown.add(v);
        return shown;
    }

    public static View top() { List<View> w = windows(); return w.get(w.size() - 1); }

    public static void collect(View v, Class<?> type, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    public static String label(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) return v.getContentDescription().toString();
        return v instanceof ImageView && ((ImageView) v).getDrawable() != null ? "[image]" : "";
    }

    /** The view in the top window whose text is the given text, or else the first that holds it; TEXT#N takes the Nth in screen order. */
    public static View find(String text) { return find(top(), text); }

    /** The same search under one view. */
    public static View find(View root, String text) {
        boolean numbered = text.matches(".+#\\d+");
        int n = numbered ? Integer.parseInt(text.substring(text.lastIndexOf('#') + 1)) : 1;
        String wanted = numbered ? text.substring(0, text.lastIndexOf('#')) : text;
        List<View> all = new ArrayList<>(), hits = new ArrayList<>();
        collect(root, View.class, all);
        for (View v : all) if (label(v).equals(wanted)) hits.add(v);
        if (hits.isEmpty()) for (View v : all) if (label(v).contains(wanted)) hits.add(v);
        if (hits.size() < n) throw new IllegalArgumentException("not on screen: " + text);
        return hits.get(n - 1);
    }

    public static View nth(Class<?> type, String n) {
        List<View> all = new ArrayList<>();
        collect(top(), type, all);
        return all.get(Integer.parseInt(n) - 1);
    }

    public static void click(View v, boolean longPress) {
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, at, position, list.getItemIdAtPosition(position));
                else list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            if (longPress ? at.isLongClickable() : at.isClickable()) {
                if (longPress) at.performLongClick(); else at.performClick();
                return;
            }
        }
        if (longPress) v.performLongClick(); else v.performClick();
    }

    /** A quick flick: a finger put down on the middle of the view, moved by dx and dy in four steps and lifted; the window hands it on as it would. */
    public static void swipe(View v, float dx, float dy) { touch(v, SystemClock.uptimeMillis(), 120, dx, dy); }

    static void touch(View v, long down, long time, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++)
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + time * step / 5, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + time, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Two quick taps on the middle of the view. */
    public static void doubleTap(View v) {
        long down = SystemClock.uptimeMillis();
        touch(v, down, 40, 0, 0);
        touch(v, down + 100, 40, 0, 0);
    }

    /** The first view in the top window that takes drops and shows the text. */
    public static View dropTarget(String text) {
        List<View> all = new ArrayList<>();
        collect(top(), View.class, all);
        for (View v : all) {
            Object listeners = ReflectionHelpers.getField(v, "mListenerInfo");
            if (listeners != null && ReflectionHelpers.getField(listeners, "mOnDragListener") != null) try {
                find(v, text);
                return v;
            } catch (IllegalArgumentException elsewhere) { }
        }
        throw new IllegalArgumentException("no drop target shows: " + text);
    }

    /** Long-presses the first view, which starts the app's drag, and drops what it drags on the second. */
    public static void drag(View from, View onto) throws IllegalAccessException {
        click(from, true);
        // Robolectric's windows have no surface, so startDragAndDrop stops before it keeps the
        // local state; the value that the item's long-press handler holds and hands to it stands in.
        Object dragged = null;
        View.OnLongClickListener press = shadowOf(from).getOnLongClickListener();
        for (java.lang.reflect.Field held : press.getClass().getDeclaredFields()) {
            held.setAccessible(true);
            Object value = held.get(press);
            if (!(value instanceof View) && !(value instanceof Context)) dragged = value;
        }
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            onto.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).build());
    }

    /** Writes the screen as a picture and its visible texts, with toasts, notifications and intents sent out. */
    void show(String step) throws Exception {
        StringBuilder texts = new StringBuilder("# " + step + "\n");
        for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; ) {
            texts.append("[started] ").append(sent).append('\n');
            String[] names = sent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (names != null) asked.addAll(List.of(names));
            if (sent.getComponent() != null && sent.getComponent().getPackageName().equals(app.getPackageName())) open(sent);
            else waiting.add(sent);
            settle();
        }
        while (screens.size() > 1 && screens.get(screens.size() - 1).get().isFinishing()) { close(); settle(); }
        List<View> windows = windows();
        View base = windows.get(0);
        Bitmap screen = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View w : windows) {
            if (w != base) canvas.drawColor(0x66000000);
            int save = canvas.save();
            canvas.translate((screen.getWidth() - w.getWidth()) / 2f, w == base ? 0 : (screen.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restoreToCount(save);
            List<View> views = new ArrayList<>();
            collect(w, View.class, views);
            texts.append(w == base ? "[screen]\n" : "[window]\n");
            int edits = 0, seeks = 0;
            for (View v : views) {
                if (v instanceof SeekBar) texts.append("  [seek ").append(++seeks).append("] ").append(((SeekBar) v).getProgress())
                        .append(" / ").append(((SeekBar) v).getMax()).append('\n');
                else if (v instanceof EditText) texts.append("  [").append(++edits).append("] ").append(((EditText) v).getText().toString().replace("\n", "\\n"))
                        .append(" (").append(((EditText) v).getHint()).append(")\n");
                else if (!label(v).isEmpty()) texts.append("  ").append(label(v).replace("\n", " / ")).append('\n');
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID);
        if (widget != null) {
            widget.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, 800, 800);
            Bitmap picture = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.DKGRAY);
            widget.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/widget.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        }
        if (ShadowToast.getLatestToast() != null) { texts.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n'); ShadowToast.reset(); }
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notices).getAllNotifications()) if (noticed.add(n))
            texts.append("[notice] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", " / ")).append('\n');
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) { out.print(texts); }
        System.out.print(texts);
        System.out.flush();
    }
}
