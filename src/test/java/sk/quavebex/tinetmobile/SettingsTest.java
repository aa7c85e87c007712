/*
 * Tests of the settings screens on a running MainActivity: the feedback form, PIN change and the
 * parental lock switch, autoplay, and the API server address. Each test calls startApp, reaches a
 * screen with open(menu id), fills fields with type and presses buttons with click from the base
 * class. It then checks the latest toast, the field texts, the activity's fields and the stored
 * preferences. The address test starts a second ApiServer from the same data file so that a saved
 * address can be seen redirecting later requests.
 */
package sk.quavebex.tinetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.exoplayer.io.RequestHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;

import sk.quavebex.tinetmobile.fragments.TVPlayerFragment;
import stub.ApiServer;

/**
 * Job: feedback, parental control, autoplay and the API address.
 */
public class SettingsTest extends AppTestBase {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the most recent toast is kept, so each check must come right after the action whose
     * toast it expects; an action showing no toast would leave the previous text here.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sets all three fields before sending, so empty strings overwrite what an earlier call typed
     * and each call describes the whole form.
     */
    private void sendFeedback(String email, String subject, String message) {
        type(R.id.email_editText, email);
        type(R.id.subject_editText, subject);
        type(R.id.feedback_editText, message);
        click(R.id.send_button);
    }

    /**
     * The current PIN comes first, then the new PIN and its repeat, and only then the change
     * button.
     */
    private void changePin(String current, String newPin, String repeat) {
        type(R.id.pin_editText, current);
        type(R.id.pin_new_editText, newPin);
        type(R.id.pin_repeat_editText, repeat);
        click(R.id.change_button);
    }

    private Switch lockSwitch() {
        return (Switch) activity.findViewById(R.id.active_lock_switch);
    }

    // turns the lock switch off and answers the PIN dialog with the pin, or cancels it (null)
    private void switchLockOff(String pin) {
        // settle() runs before the dialog is fetched, so that getLatestDialog returns the PIN
        // prompt the click opened.
        lockSwitch().performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (pin != null) {
            ((EditText) dialog.findViewById(R.id.pin_editText)).setText(pin);
        }
        // A PIN submits with the positive button; null presses the negative button with the field
        // left untouched.
        dialog.getButton(pin != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /**
     * True only when both the activity's flag and the stored "activeLock" are true; the default
     * false counts a missing preference as unlocked.
     */
    private boolean locked() {
        return activity.activeLock && prefs().getBoolean("activeLock", false);
    }

    @Test
    public void feedbackIsCheckedInOrderThenSent() {
        startApp();
        open(R.id.action_feedback);
        // a message sent anyway would be followed by the server's answer
        sendFeedback("", "", "");
        assertEquals(activity.getString(R.string.type_email_address), toast());
        // Without an @ the address passes the empty check but fails the format check, so the order
        // of the toasts is pinned down one field at a time.
        sendFeedback("jan.novak", "", "");
        assertEquals(activity.getString(R.string.incorrect_email_address_format), toast());
        sendFeedback("jan.novak@example.com", "", "");
        assertEquals(activity.getString(R.string.type_subject), toast());
        sendFeedback("jan.novak@example.com", "Picture", "");
        assertEquals(activity.getString(R.string.type_feedback), toast());
        // a blank subject passes the app's checks; the server refuses it with its status
        sendFeedback("jan.novak@example.com", "   ", "It freezes.");
        assertEquals("E-mail, subject and message are required", toast());
        // After the server refuses, the message field keeps its text.
        assertEquals("It freezes.", text(R.id.feedback_editText));

        sendFeedback("jan.novak@example.com", "Picture", "It freezes.");
        assertEquals(activity.getString(R.string.sent_successfully), toast());
        // The concatenation is "" only when every field is empty, so one assertion checks that all
        // three were cleared.
        assertEquals("", text(R.id.email_editText) + text(R.id.subject_editText) + text(R.id.feedback_editText));
    }

    @Test
    public void pinChangeNeedsTheCurrentPinThenOnlyTheNewPinUnlocks() {
        startApp();
        open(R.id.action_parental_control);
        // "0000" is accepted below as the current PIN, so "1111" is wrong and nothing is saved.
        changePin("1111", "1234", "1234");
        assertEquals(activity.getString(R.string.toast_wrong_pin), toast());
        // A three-digit new PIN is refused while "1234" is accepted later; a repeat that differs
        // gets the same toast.
        changePin("0000", "123", "123");
        assertEquals(activity.getString(R.string.toast_wrong_new_pin), toast());
        changePin("0000", "1234", "1235");
        assertEquals(activity.getString(R.string.toast_wrong_new_pin), toast());
        changePin("0000", "1234", "1234");
        assertEquals(activity.getString(R.string.toast_pin_save), toast());
        assertEquals("", text(R.id.pin_editText) + text(R.id.pin_new_editText) + text(R.id.pin_repeat_editText));

        // on at once, off only with the PIN
        lockSwitch().performClick();
        assertTrue(locked());
        // After the change the old PIN "0000" no longer unlocks: the lock stays on and the switch
        // returns to checked.
        switchLockOff("0000");
        assertTrue(locked());
        assertTrue(lockSwitch().isChecked());
        switchLockOff(null);
        assertTrue(locked());
        assertTrue(lockSwitch().isChecked());
        switchLockOff("1234");
        // Default true here means a missing preference fails the check, so "activeLock" must have
        // been stored as false.
        assertFalse(activity.activeLock || prefs().getBoolean("activeLock", true));
        assertFalse(lockSwitch().isChecked());
    }

    @Test
    @Config(qualifiers = "h800dp") // Night Club's row on the screen
    public void lockIsKeptAndBlocksTheAdultChannel() {
        startApp();
        open(R.id.action_parental_control);
        lockSwitch().performClick();
        // Ends the first activity's lifecycle before startApp builds a new one, so the lock can
        // only come from the stored preference.
        controller.pause().stop().destroy();

        startApp();
        clickText("Night Club");
        TVPlayerFragment player = player();
        assertTrue(player.getView().findViewById(R.id.adult_bg_imageView).isShown());
    }

    @Test
    public void autoplaySwitchedOnPlaysTheTappedChannelAtOnce() {
        startApp();
        open(R.id.action_autoplay);
        Switch autoplay = (Switch) activity.findViewById(R.id.autoplay_switch);
        // Autoplay starts off; with it on, a tap on a channel creates the player at once, unlike
        // the default case where it stays null until play.
        assertFalse(autoplay.isChecked());
        autoplay.performClick();
        activity.onBackPressed();
        settle();

        clickText("Jednotka");
        assertNotNull(player().player);
    }

    @Test
    public void savedAddressIsUsedByTheNextRequests() throws Exception {
        ApiServer other = new ApiServer(new File("stubs/api/data.json"));
        // The port is read back with getPort() rather than fixed.
        other.start(0);
        try {
            startApp();
            // The Save IP action is listed only while the IP setup screen is open.
            assertFalse(saveIpShown());
            open(R.id.action_ip_setup);
            assertTrue(saveIpShown());
            assertEquals("127.0.0.1", text(R.id.actual_ip_textView));
            // only the other server answers from now on: the old address fails
            server.stop();
            // The stopped server's address is saved and must bring the connection failure message.
            type(R.id.ip_editText, "127.0.0.1:" + server.getPort());
            open(R.id.action_save_ip);
            assertTrue(screenTexts().contains(activity.getString(R.string.message_fail_connect)));
            open(R.id.action_ip_setup);
            type(R.id.ip_editText, "127.0.0.1:" + other.getPort());
            open(R.id.action_save_ip);
            // The stored "apiIp" keeps the port as typed.
            assertEquals("127.0.0.1:" + other.getPort(), prefs().getString("apiIp", null));
            // the device registered there and its lists came from there, without the old banner
            assertTrue(screenTexts().contains("Jednotka"));
            assertFalse(screenTexts().contains(activity.getString(R.string.message_fail_connect)));
            open(R.id.action_device_identification);
            // A ping code of six characters shows that the device registered at the new server.
            assertEquals(6, text(R.id.ping_code_textView).length());
        } finally {
            // Stopped even when an assertion fails, so the extra server does not outlive the test.
            other.stop();
        }
    }

    @Test
    public void requestsSendAnAddressOfThisDeviceAndNeedNoContext() throws Exception {
        startApp();
        String ip = activity.getRequestHandler().getLocalIpAddress();
        // NetworkInterface.getByInetAddress returns null for an address no local interface holds;
        // the ip is only the failure message.
        assertNotNull(ip, NetworkInterface.getByInetAddress(InetAddress.getByName(ip)));
        // a handler made from the API's whole address, without a context, still asks
        String api = "http://127.0.0.1:" + server.getPort() + "/api.php";
        // Unlike the handlers in TvScreenTest, this one gets the full http URL and no Context.
        assertNotNull(new RequestHandler(api, "#register", "REGISTER_KEY_PLACEHOLDER")
                .handleRequest(new JSONObject().put("function", "Register").put("username", DEVICE_ID)));
    }

    private boolean saveIpShown() {
        return screenTexts().contains(activity.getString(R.string.menu_save_ip));
    }

    /** The player page of the channel on the TV screen. */
    private TVPlayerFragment player() {
        // The channel is matched with ==, so only the fragment holding the same Channel object as
        // the one at channelPosition counts; null when no such fragment exists.
        for (Fragment f : activity.tvFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof TVPlayerFragment && ((TVPlayerFragment) f).channel
                    == activity.tvFragment.channels.get(activity.tvFragment.channelPosition)) {
                return (TVPlayerFragment) f;
            }
        }
        return null;
    }
}
