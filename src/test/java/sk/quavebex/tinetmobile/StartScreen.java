package sk.quavebex.tinetmobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start on this host (run by AppStart): builds MainActivity against the API address
 * given in -Dapi, prints the texts of the first screen and saves it as target/start-DEVICE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws IOException {
        String device = System.getProperty("device", "phone");
        if (device.equals("tablet")) {
            RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp-land");
        }
        // a device has an ANDROID_ID; the host leaves it empty
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5ca1ab1e00c0ffee");
        AppTestBase.prefs().edit().putString("apiIp", System.getProperty("api", "127.0.0.1:8080")).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // let the requests run until the lists show (or the failure does), then the programmes come
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && activity.channelFragment.pagerAdapter == null
                && activity.findViewById(R.id.message_textView).getVisibility() != View.VISIBLE) {
            idle();
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }

        View screen = activity.getWindow().getDecorView();
        for (String text : AppTestBase.visibleTexts(screen)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = "target/start-" + device + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
