/*
 * Robolectric tests of the add-on screen: its public tab (category 0), its private tab (category
 * 1), and the dialogs that install or uninstall an add-on. createServer wraps ApiServer so that a
 * request whose pin is "0000" gets a success reply with empty public and private lists, while
 * every other request goes to the normal answer. Helpers find a tab by its pluginCategory among
 * the child fragments of the fragment in R.id.container. They open an add-on by clicking its list
 * item, take the dialog ShadowDialog saw last, and press add_plugin_button, which installs,
 * uninstalls or submits a private code.
 */
package sk.quavebex.tinetmobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import sk.quavebex.tinetmobile.data.Plugin;
import sk.quavebex.tinetmobile.fragments.PluginListFragment;
import stub.ApiServer;

/**
 * Job: the add-on screen, its public and private tabs, install and uninstall.
 */
public class PluginTest extends AppTestBase {
    /**
     * The public tab's texts when nothing is installed: the "Available" header, then each add-on's
     * name, description and button label in list order.
     */
    private static final List<String> PUBLIC_NONE_INSTALLED = asList("Available",
            "World Radios", "A radio and a city camera.", "Install", "Music TV", "Music videos all day.", "Install");

    // a server that takes the code 0000 but sends no add-on with it
    @Override
    protected ApiServer createServer() throws IOException {
        return new ApiServer(new File("stubs/api/data.json")) {
            @Override
            protected JSONObject answer(String login, JSONObject request) throws Exception {
                // optString yields an empty string when the request has no pin, so those requests
                // also get the normal answer.
                if (!"0000".equals(request.optString("pin"))) {
                    return super.answer(login, request);
                }
                // The reply has code 200 but both lists are empty, so the code is accepted yet
                // adds nothing.
                return new JSONObject().put("code", 200)
                        .put("data", new JSONObject().put("public", new JSONArray()).put("private", new JSONArray()));
            }
        };
    }

    @Test
    public void installingAnAddOnAddsItsChannelsAndUninstallingRemovesThem() {
        startApp();
        openPlugins();
        assertEquals(PUBLIC_NONE_INSTALLED, tabTexts(0));
        assertEquals(asList("Add private add-on", "You have no private add-ons"), tabTexts(1));

        Dialog dialog = openAddOn(0, "World Radios");
        // The dialog lists each source of the add-on by name and type, followed by the two
        // buttons.
        assertEquals(asList("World Radios", "A radio and a city camera.", "Radio Lounge", "radio", "City Cam", "cam",
                "Cancel", "Install"), visibleTexts(dialog.getWindow().getDecorView()));
        // a radio source previews over the radio picture until the player is ready
        shadowOf((ListView) dialog.findViewById(R.id.listView)).performItemClick(0);
        View progressBar = dialog.findViewById(R.id.progressBar);
        assertTrue(progressBar.isShown());
        assertTrue(dialog.findViewById(R.id.radio_bg_imageView).isShown());
        // The wait ends once the player is ready and the progress bar is hidden.
        waitFor(() -> !progressBar.isShown());

        // After the install the tab splits into an "Installed" section and an "Available" section.
        clickInstallButton(dialog);
        assertEquals(asList("Installed", "World Radios", "A radio and a city camera.", "Remove",
                "Available", "Music TV", "Music videos all day.", "Install"), tabTexts(0));
        activity.onBackPressed();
        settle();
        // The add-on's channels appear under a "My channels" tab on the main screen.
        selectChannelTab("My channels");
        assertTrue(screenTexts().containsAll(asList("Radio Lounge", "City Cam")));

        // a new screen has the server's word that it is installed
        openPlugins();
        dialog = openAddOn(0, "World Radios");
        // The same button now reads Uninstall, and pressing it below removes the add-on.
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("Uninstall"));
        clickInstallButton(dialog);
        assertEquals(PUBLIC_NONE_INSTALLED, tabTexts(0));
        activity.onBackPressed();
        settle();
        // With no add-on installed, the "My channels" tab is gone.
        assertFalse(screenTexts().contains("My channels"));
        assertFalse(screenTexts().contains("Radio Lounge"));
    }

    @Test
    public void availableHeaderSaysWhenEveryAddOnIsInstalled() {
        startApp();
        openPlugins();
        // Both public add-ons are installed, so nothing is left under "Available".
        clickInstallButton(openAddOn(0, "Music TV"));
        clickInstallButton(openAddOn(0, "World Radios"));
        List<String> texts = tabTexts(0);
        // Only the last two texts are checked, because the installed entries come first.
        assertEquals(asList("Available", "No more add-ons available"), texts.subList(texts.size() - 2, texts.size()));
    }

    @Test
    public void privateAddOnIsAddedOnlyByItsCode() {
        startApp();
        openPlugins();
        // An unknown code is refused with a toast, and the private list stays empty.
        addPrivate("1234");
        assertEquals("Invalid add-on ID", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Add private add-on", "You have no private add-ons"), tabTexts(1));
        // The server override accepts "0000" but sends no add-on, so the list stays as it was.
        addPrivate("0000");
        assertEquals(asList("Add private add-on", "You have no private add-ons"), tabTexts(1));

        // "4321" goes to the normal answer, which yields the Family Videos add-on.
        addPrivate("4321");
        assertEquals(asList("Add private add-on", "Installed", "Family Videos", "Private family channel.", "Remove"),
                tabTexts(1));
        // A private add-on does not show up in the public tab.
        assertEquals(PUBLIC_NONE_INSTALLED, tabTexts(0));

        // uninstalled, a private add-on leaves the list
        clickInstallButton(openAddOn(1, "Family Videos"));
        assertEquals(asList("Add private add-on", "You have no private add-ons"), tabTexts(1));
    }

    private void openPlugins() {
        shadowOf(activity).clickMenuItem(R.id.action_plugins);
        settle();
    }

    private PluginListFragment tab(int category) {
        // Every child fragment of the container's fragment is cast to PluginListFragment and
        // matched on pluginCategory.
        for (Fragment fragment : activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments()) {
            if (((PluginListFragment) fragment).pluginCategory == category) {
                return (PluginListFragment) fragment;
            }
        }
        throw new AssertionError("no tab " + category);
    }

    private List<String> tabTexts(int category) {
        return visibleTexts(tab(category).getView());
    }

    private Dialog openAddOn(int category, String name) {
        ListView listView = tab(category).getView().findViewById(R.id.listView);
        // The loop walks the adapter's items, not just the visible rows, and matches on
        // Plugin.name.
        for (int i = 0; i < listView.getCount(); i++) {
            if (name.equals(((Plugin) listView.getItemAtPosition(i)).name)) {
                shadowOf(listView).performItemClick(i);
                settle();
                // The item click opens a dialog, and getLatestDialog returns it.
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no add-on " + name);
    }

    private void addPrivate(String code) {
        // The add button opens a dialog with a code field, and the dialog's install button submits
        // the code.
        tab(1).getView().findViewById(R.id.add_private_button).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.id_editText)).setText(code);
        clickInstallButton(dialog);
    }

    private static void clickInstallButton(Dialog dialog) {
        dialog.findViewById(R.id.add_plugin_button).performClick();
        settle();
    }

    private void selectChannelTab(String title) {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // contentEquals compares the String with the tab's CharSequence text without
            // converting it first.
            if (title.contentEquals(tabLayout.getTabAt(i).getText())) {
                tabLayout.getTabAt(i).select();
                settle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }
}
