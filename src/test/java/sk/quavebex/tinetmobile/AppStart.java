package sk.quavebex.tinetmobile;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app on its host, Robolectric, through StartScreen (see README).
 */
public class AppStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
