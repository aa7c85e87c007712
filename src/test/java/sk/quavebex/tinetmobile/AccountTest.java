/*
 * Robolectric tests of the account, voucher and device identification screens, run through
 * AppTestBase against the local ApiServer. createServer substitutes a server whose voucher
 * activation records each code it receives and answers with acceptVoucher, so a test sets that
 * flag and afterwards reads vouchers. Each test starts the app, drives it through menu items,
 * typed fields and clicks, then checks toasts, saved preferences, shown views and on-screen texts.
 */
package sk.quavebex.tinetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sk.quavebex.tinetmobile.data.Channel;
import stub.ApiServer;

/**
 * Job: the account (login, logout), the voucher and the device identification screens.
 */
public class AccountTest extends AppTestBase {

    /**
     * The codes, in order, that the server was asked to activate; tests assert on them after
     * settle.
     */
    private final List<String> vouchers = new CopyOnWriteArrayList<>();
    /**
     * Read at each activation and false by default, so vouchers are refused unless a test sets it
     * first.
     */
    private boolean acceptVoucher;

    // the billing stand-in refuses every voucher; here a test may make it accept
    @Override
    protected ApiServer createServer() throws IOException {
        return new ApiServer(new File("stubs/api/data.json")) {
            @Override
            protected boolean activateVoucher(String code) {
                vouchers.add(code);
                return acceptVoucher;
            }
        };
    }

    /**
     * isShown also requires every ancestor to be visible, so a field inside a hidden layout counts
     * as not shown; a missing id gives false instead of an exception.
     */
    private boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * click settles the looper, so the login answer has been handled when this returns.
     */
    private void logIn(String username, String password) {
        open(R.id.action_account);
        type(R.id.username_editText, username);
        type(R.id.password_editText, password);
        click(R.id.login_button);
    }

    @Test
    @Config(qualifiers = "h800dp") // room for both packages
    public void loginShowsTheAccountAndLogoutReturnsToTheDevice() {
        // While logged out the account screen must show the login form; back and settle return to
        // the channel list before logging in.
        startApp();
        open(R.id.action_account);
        assertTrue(screenTexts().contains(activity.getString(R.string.text_login_title)));
        assertTrue(shown(R.id.username_editText));
        activity.onBackPressed();
        settle();

        logIn("jan.novak", "heslo123");
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        // The username is read from the activity's own preferences, not from the file that
        // AppTestBase.prefs opens.
        assertEquals("jan.novak", activity.getPreferences(Context.MODE_PRIVATE).getString("username", null));
        // back on the reloaded channel list
        assertTrue(screenTexts().contains("Jednotka"));

        open(R.id.action_account);
        List<String> texts = screenTexts();
        // Once logged in the form is hidden and the profile with its packages shows instead.
        assertFalse(shown(R.id.username_editText));
        assertTrue(texts.contains("Jan Novak"));
        assertTrue(texts.contains("jan.novak@example.com"));
        // packages with their validity; Sport has no end
        assertTrue(texts.containsAll(List.of("Basic", "01.01.2024", "31.12.2030", "Sport", "01.06.2024", "\u221e")));

        click(R.id.logout_button);
        assertEquals(activity.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screenTexts().contains("Jednotka"));
        open(R.id.action_account);
        assertTrue(shown(R.id.username_editText));
        assertFalse(screenTexts().contains("Jan Novak"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheDevice() {
        startApp();
        logIn("jan.novak", "wrong");
        assertEquals(activity.getString(R.string.wrong_credencials), ShadowToast.getTextOfLatestToast());
        // user_registration must stay false, its default when absent, after a refused login.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("user_registration", false));
        assertTrue(shown(R.id.username_editText));
    }

    @Test
    public void failedAccountRequestShowsTheError() {
        startApp();
        // The server stops before the screen opens, so its request fails; the error text must show
        // and the progress bar be gone.
        server.stop();
        open(R.id.action_account);
        assertTrue(screenTexts().contains(activity.getString(R.string.toast_fail_load)));
        assertFalse(shown(R.id.progressBar));
    }

    @Test
    public void voucherIsRefusedByTheBillingStandIn() {
        startApp();
        open(R.id.action_voucher);
        type(R.id.voucher_editText, "ABCD-1234-EF");
        // performClick without settle, unlike click, leaves the answer queued on the main looper,
        // so the in-flight progress bar can be checked.
        activity.findViewById(R.id.voucher_button).performClick();
        // the answer is not handled yet: the progress shows
        assertTrue(shown(R.id.voucher_progressBar));
        settle();
        // The server got the code without dashes, ABCD-1234-EF arriving as ABCD1234EF, while the
        // field keeps the text as typed.
        assertEquals(List.of("ABCD1234EF"), vouchers);
        assertFalse(shown(R.id.voucher_progressBar));
        assertEquals(activity.getString(R.string.wrong_voucher), ShadowToast.getTextOfLatestToast());
        assertEquals("ABCD-1234-EF", ((TextView) activity.findViewById(R.id.voucher_editText)).getText().toString());
    }

    @Test
    public void voucherAcceptedByTheStandInReloadsTheChannels() {
        // The flag is read only when the voucher arrives, so setting it here is in time.
        acceptVoucher = true;
        startApp();
        ArrayList<Channel> before = MainActivity.channelsTv;
        open(R.id.action_voucher);
        type(R.id.voucher_editText, "ABCD-1234");
        click(R.id.voucher_button);
        assertEquals(activity.getString(R.string.voucher_activated), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.voucher_editText)).getText().toString());
        // assertNotSame checks that the static channel list was replaced by a new object, not just
        // refilled.
        assertNotSame(before, MainActivity.channelsTv);
        activity.onBackPressed();
        settle();
        assertTrue(screenTexts().contains("Jednotka"));
    }

    @Test
    public void deviceIdentificationShowsThePingCode() {
        startApp();
        open(R.id.action_device_identification);
        // the stand-in's code for this device
        String pingCode = String.format("%06d", Math.floorMod(DEVICE_ID.hashCode(), 1000000));
        assertEquals(pingCode, ((TextView) activity.findViewById(R.id.ping_code_textView)).getText().toString());
    }
}
