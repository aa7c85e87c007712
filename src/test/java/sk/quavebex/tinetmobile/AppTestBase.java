/*
 * Base for the app's Robolectric tests: before each test it starts a fresh ApiServer, fixes the
 * device id and points the app's apiIp preference at the server with autoplay off, and after each
 * test it stops the server. startApp builds and sets up MainActivity, and settle or waitFor run
 * the main looper so that network answers and animations finish before assertions. The other
 * helpers read visible texts, type into fields and tap views or list rows as a user would.
 * Subclasses may override createServer, or swap servers mid-test with restartServer.
 */
package sk.quavebex.tinetmobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.ApiServer;

/**
 * Runs the app as its start does, against the API stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Written to Settings.Secure.ANDROID_ID before each test, so the app always sees this device
     * id.
     */
    protected static final String DEVICE_ID = "a1b2c3d4e5f60718";
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // The server is started with 0, and the port it actually uses is read back with getPort
        // when apiIp is built.
        server = createServer();
        server.start(0);
        // tasks run as they are executed; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // commit writes synchronously, so the values are stored before any activity reads them;
        // with autoplay off no stream starts unless a test asks.
        prefs().edit().putString("apiIp", "127.0.0.1:" + server.getPort()).putBoolean("autoplay", false).commit();
    }

    protected ApiServer createServer() throws IOException {
        return new ApiServer(new File("stubs/api/data.json"));
    }

    /** The stand-in's data, to change for a test. */
    protected static JSONObject data() throws Exception {
        // Read fresh on each call, so edits to the returned object touch neither the file nor the
        // running server until passed to restartServer.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/data.json")), StandardCharsets.UTF_8));
    }

    /** The stand-in again, with the data the test changed. */
    protected void restartServer(JSONObject data) throws Exception {
        // The changed data goes to a temporary file deleted when the JVM exits, leaving
        // stubs/api/data.json unchanged.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The old server stops before the new one starts, and apiIp is rewritten because the new
        // server may use a different port.
        server.stop();
        server = new ApiServer(file);
        server.start(0);
        prefs().edit().putString("apiIp", "127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
    }

    protected MainActivity startApp() {
        // setup takes the activity through create, start and resume and makes it visible; settle
        // then lets the startup requests answer.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper (animations included) until nothing is left to do now. */
    protected static void settle() {
        // Five passes of 300 ms advance the looper clock by 1.5 s in all, so work posted with
        // delays inside that span runs; anything scheduled later stays queued.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Waits for work of other threads (the player, timers) to reach the main looper. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time at most; each round idles the looper 100 ms of its clock, then
        // sleeps 20 ms so other threads can post.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts that show on the screen, in view order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view cuts off its whole subtree; views with empty text are skipped.
        if (!view.isShown()) {
            return;
        }
        // A view's own text is added before its children's, which gives depth-first view order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected List<String> screenTexts() {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    protected void open(int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        settle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        click(activity.findViewById(id));
    }

    /** Clicks the view or its nearest clickable parent, as a tap on it does. */
    protected static void click(View view) {
        // Precondition: the view or one of its ancestors is clickable.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    protected void clickText(String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row (or list item) that shows the text. */
    protected static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " not shown", view);
        // Climbing stops at a direct child of an AdapterView or at a clickable view, whichever
        // comes first; a list row goes through performItemClick so the list's item listener gets
        // the row's position and id.
        while (!(view.getParent() instanceof AdapterView) && !view.isClickable()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** The shown text view with the text, or null. */
    protected static View find(View view, String text) {
        // Depth-first, first match wins; children of a hidden view are still walked but cannot
        // match, since isShown needs every ancestor visible.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
