package sk.quavebex.tinetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the start, the channel lists and their editing.
 */
public class ChannelListTest extends AppTestBase {

    @Test
    public void firstStartListsTheChannelsPerTab() {
        startApp();
        System.out.println(screenTexts());
        assertTrue(screenTexts().contains("Jednotka"));
        assertEquals(4, MainActivity.channelsTv.size());
    }
}
