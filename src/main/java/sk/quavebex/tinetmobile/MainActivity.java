/*
 * Hosts the app's screens as fragments in one container. At start it reads the API address and
 * lock flag from preferences, prepares the image loader, the reminder notification channel and the
 * reminders, and clears the shared static channel lists before it registers or fetches settings
 * over the network. Menu items and channel clicks replace the container's fragment and push it on
 * the back stack. The back key first leaves TV fullscreen or steps back through the archive
 * browser. On tablets the TV channel list is shown in a pane beside the TV screen.
 */
package sk.quavebex.tinetmobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.exoplayer.io.MD5;
import com.google.android.exoplayer.io.RequestHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.ChannelBigAdapter;
import sk.quavebex.tinetmobile.data.ChannelListAdapter;
import sk.quavebex.tinetmobile.data.Device;
import sk.quavebex.tinetmobile.data.GenreItem;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.data.Reminder;
import sk.quavebex.tinetmobile.data.ReminderList;
import sk.quavebex.tinetmobile.fragments.AutoplayFragment;
import sk.quavebex.tinetmobile.fragments.BigArchiveFragment;
import sk.quavebex.tinetmobile.fragments.ChannelFragment;
import sk.quavebex.tinetmobile.fragments.DeviceIdentificationFragment;
import sk.quavebex.tinetmobile.fragments.EpgDetailFragment;
import sk.quavebex.tinetmobile.fragments.FeedbackFragment;
import sk.quavebex.tinetmobile.fragments.IPSetupFragment;
import sk.quavebex.tinetmobile.fragments.LoginFragment;
import sk.quavebex.tinetmobile.fragments.NewProgrammeFragment;
import sk.quavebex.tinetmobile.fragments.ParentalControlFragment;
import sk.quavebex.tinetmobile.fragments.PluginFragment;
import sk.quavebex.tinetmobile.fragments.ProgrammeFragment;
import sk.quavebex.tinetmobile.fragments.ReminderFragment;
import sk.quavebex.tinetmobile.fragments.TVChannelsFragment;
import sk.quavebex.tinetmobile.fragments.TVFragment;
import sk.quavebex.tinetmobile.fragments.VoucherFragment;
import sk.quavebex.tinetmobile.networking.ArchiveNetworking;
import sk.quavebex.tinetmobile.networking.TvNetworking;
import sk.quavebex.tinetmobile.receivers.BootCompleteReceiver;
import sk.quavebex.tinetmobile.utils.ChannelUtils;

public class MainActivity extends AppCompatActivity implements VoucherFragment.OnVoucherActivatedListener {

    /**
     * Static, so the channel lists and their adapters are shared with other classes and outlive
     * this activity instance; onCreate sets the lists back to null.
     */
    public static ArrayList<Channel> channelsTv, channelsRadio, channelsCam, channelsOwn;
    public static ArrayList<Channel> channelsTvOrder, channelsRadioOrder, channelsCamOrder, channelsOwnOrder;
    public static ChannelListAdapter tvListAdapter, radioListAdapter, camListAdapter, ownListAdapter;
    /**
     * Read by the orientation listener and by onBackPressed to decide whether a rotation or a back
     * press should toggle fullscreen.
     */
    public static boolean isTvFullscreen = false;

    /**
     * Host and port of the API server. It comes from the named preferences file and is replaced by
     * saveApiIp.
     */
    public String apiIp;
    /**
     * Built lazily by getRequestHandler; setting it to null makes the next call build it again
     * with the current apiIp and credentials.
     */
    public RequestHandler requestHandler;
    public boolean registered = false;
    public boolean isTablet;
    /**
     * On tablets it is created in onCreate. On phones it stays null until the first channel click,
     * and each new channel list click gives it a new fragment.
     */
    public TVFragment tvFragment;
    public ChannelFragment channelFragment;
    public Timer epgUpdateTimer;
    public int defaultStreamQuality = 0;
    public int defaultAspectRatio = 0;
    public boolean playAdult = false;
    public boolean activeLock;
    public ReminderList reminderList;
    /**
     * A value of -1 means that no channel is selected in that list.
     */
    public int tvPosition = -1, radioPosition = -1, camPosition = -1, ownPosition = -1;
    public String channelIdNotification;
    public OrientationEventListener orientationEventListener;
    private TextView messageTextView;
    private View channelsPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A screen counts as a tablet from 600dp smallest width; a phone at 360dp gets the
        // single-pane layout.
        isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        messageTextView = (TextView) findViewById(R.id.message_textView);
        channelsPane = findViewById(R.id.channels_pane);

        // The API address and lock flag live in this named file, while the registration flags and
        // credentials use getPreferences, the activity's own file, so the two must not be mixed
        // up.
        SharedPreferences pref = getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        apiIp = pref.getString("apiIp", "203.0.113.10:180");
        activeLock = pref.getBoolean("activeLock", false);

        // The image loader is a process-wide singleton and onCreate runs again whenever the
        // activity is recreated, so it is initialised only once.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // Notification channels exist only from Android O. Creating one with an existing id on a
        // later start keeps the channel and updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("my_channel_01",
                    getString(R.string.reminder), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // the upcoming reminders, with their alarms set (remindBefore is read there)
        reminderList = new BootCompleteReceiver().loadDatabase(this);

        // a start loads the lists anew, in the order saved by the channel list
        channelsTv = channelsRadio = channelsCam = channelsOwn = null;
        channelsTvOrder = channelsRadioOrder = channelsCamOrder = channelsOwnOrder = null;
        ChannelUtils.setChannelsOrder(this);
        // Null unless the intent that started the activity carries this extra.
        channelIdNotification = getIntent().getStringExtra("sk.quavebex.antikgo.channelId");

        // Created here but enabled only in onItemClick on phones, so rotation drives fullscreen
        // only after a channel has been opened.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // landscape watches the TV fullscreen, portrait leaves it
                boolean landscape = (orientation > 60 && orientation < 120) || (orientation > 240 && orientation < 300);
                // Orientation -1 (device flat) is excluded. The gaps between the ranges, such as
                // 45, leave the state alone, so it does not flip near a boundary; 90 counts as
                // landscape and 350 as portrait.
                boolean portrait = orientation >= 0 && (orientation < 30 || orientation > 330);
                // Toggles only when the state must change: at 90 degrees while already fullscreen,
                // or in portrait while not fullscreen, nothing happens.
                if (tvFragment != null && tvFragment.isVisible() && (landscape && !isTvFullscreen || portrait && isTvFullscreen)) {
                    tvFragment.toggleFullscreen();
                }
            }
        };

        // The up arrow appears whenever any screen is stacked over the channel list. Invalidating
        // the menu makes onPrepareOptionsMenu recompute the save-IP item for the new top fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
                supportInvalidateOptionsMenu();
            }
        });

        // The channel list is the base of the container and is not on the back stack, so popping
        // everything returns to it.
        channelFragment = new ChannelFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, channelFragment).commit();
        // Creating the TV fragment up front on tablets lets onItemClick test isAdded without a
        // null check; phones skip that test because of the short-circuit on isTablet.
        if (isTablet) {
            tvFragment = new TVFragment();
        }

        // A device already registered only fetches its settings; any other device registers first.
        if (getPreferences(Context.MODE_PRIVATE).getBoolean("registered", false)) {
            TvNetworking.getSetting(this);
        } else {
            TvNetworking.register(this);
        }
    }

    /**
     * With user registration, the stored username and password are used; otherwise the Android id
     * is the login and the password comes from MD5.getHashString of a fixed prefix followed by
     * that id.
     */
    public RequestHandler getRequestHandler() {
        if (requestHandler == null) {
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref.getBoolean("user_registration", false)) {
                requestHandler = new RequestHandler(apiIp, pref.getString("username", ""), pref.getString("password", ""), this);
            } else {
                String login = Device.getDeviceId(this);
                requestHandler = new RequestHandler(apiIp, login, MD5.getHashString("LOGIN_SALT_PLACEHOLDER" + login), this);
            }
        }
        return requestHandler;
    }

    /**
     * The banner stays visible until hideMessage is called; saveApiIp calls it.
     */
    public void showMessage(String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        messageTextView.setVisibility(View.GONE);
    }

    public void refreshChannels() {
        channelFragment.refreshChannels();
    }

    public void setBackButtonInActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    public void showActionBar() {
        getSupportActionBar().show();
    }

    /**
     * Asks the actual programme of the channel again at the given time.
     */
    public void scheduleUpdateEpg(long time, final String channelId) {
        // Timer tasks run on the timer's own thread, so the EPG request is posted back to the UI
        // thread. A time already past runs at once.
        epgUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TvNetworking.getActualEpg(MainActivity.this, new String[]{channelId});
                    }
                });
            }
        }, new Date(time));
    }

    public void updateEpgInDisplayChannel(String[] channelIds) {
        // Only the TV screen's actual programme is refreshed, and only while its fragment is
        // attached.
        if (tvFragment != null && tvFragment.isAdded()) {
            tvFragment.updateActual();
        }
    }

    /**
     * Opens the TV screen on the channel at the position of the list (0 tv, 1 radio, 2 cam, 3 own).
     */
    public void onItemClick(int position, int mode) {
        // Mode 0 is tv, 1 radio, 2 cam, and any other value falls to the own channels.
        ArrayList<Channel> channels = mode == 0 ? channelsTv : mode == 1 ? channelsRadio : mode == 2 ? channelsCam : channelsOwn;
        // If the tablet TV screen is showing and already holds this same list object, only the
        // channel changes and no fragment is replaced.
        if (isTablet && tvFragment.isAdded() && tvFragment.channels == channels) {
            tvFragment.selectChannel(position);
            return;
        }
        // Otherwise a new TV fragment is created for the list and position and is pushed on the
        // back stack.
        tvFragment = new TVFragment();
        tvFragment.channels = channels;
        tvFragment.channelPosition = position;
        if (isTablet) {
            showChannelsPane();
        } else {
            orientationEventListener.enable();
        }
        openFragment(tvFragment);
    }

    // tablet: the TV channels beside the TV screen
    private void showChannelsPane() {
        channelsPane.setVisibility(View.VISIBLE);
        // The pane is looked up through the platform fragment manager, not the support manager
        // used for the container.
        TVChannelsFragment channelsFragment = (TVChannelsFragment) getFragmentManager().findFragmentById(R.id.channels_pane);
        if (channelsFragment == null) {
            channelsFragment = new TVChannelsFragment();
            getFragmentManager().beginTransaction().replace(R.id.channels_pane, channelsFragment).commit();
            // Runs the commit now so that the new fragment's list view exists before the adapter
            // is set below.
            getFragmentManager().executePendingTransactions();
        }
        // The pane always shows the TV list, so its clicks use mode 0.
        channelsFragment.channels = channelsTv;
        channelsFragment.channelsListView.setAdapter(new ChannelBigAdapter(this, channelsTv));
        channelsFragment.channelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.this.onItemClick(position, 0);
            }
        });
    }

    public void showEpgDetail(Reminder reminder) {
        // Builds a minimal Channel from the reminder's id and name and marks the programme as
        // reminded for the detail screen.
        Channel channel = new Channel();
        channel.content_id = reminder.channelId;
        channel.name = reminder.channel;
        reminder.programme.reminder = true;

        EpgDetailFragment detailFragment = new EpgDetailFragment();
        detailFragment.programme = reminder.programme;
        detailFragment.channel = channel;
        // The container must hold a ReminderFragment when this is called, or the cast fails.
        detailFragment.reminderFragment = (ReminderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        openFragment(detailFragment);
    }

    public void playProgramme(Programme programme) {
        ArchiveNetworking.getContentArchive(programme, tvFragment);
    }

    // tablet: the TV screen opens on the item's channel and plays the item there
    public void playArchive(GenreItem genreItem) {
        // Finds the item's channel by content_id among the TV channels. If none matches, no new
        // screen opens and the archive plays in the current tvFragment.
        for (int i = 0; i < channelsTv.size(); i++) {
            if (channelsTv.get(i).content_id.equals(genreItem.channel_id)) {
                onItemClick(i, 0);
                break;
            }
        }
        // Runs the pending replace so that the new TV fragment is the one passed to the archive
        // request.
        getSupportFragmentManager().executePendingTransactions();
        ArchiveNetworking.getContentArchive(genreItem, tvFragment);
    }

    @Override
    public void onVoucherActivated() {
        // A voucher can change the available channels, so the list is refreshed and the TV
        // channels are fetched again.
        refreshChannels();
        TvNetworking.getChannels("tv", this);
    }

    private void openFragment(Fragment fragment) {
        // Every screen opened this way can be left with back, which returns to the previous
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save item is shown only while the IP setup screen is on top.
        menu.findItem(R.id.action_save_ip).setVisible(getSupportFragmentManager().findFragmentById(R.id.container) instanceof IPSetupFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back key, including the fullscreen and
                // archive steps.
                onBackPressed();
                return true;
            case R.id.action_channels:
                // A null name with the inclusive flag pops every entry, which leaves the base
                // channel list.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            case R.id.action_programme:
                openFragment(new ProgrammeFragment());
                return true;
            case R.id.action_epg:
                openFragment(new NewProgrammeFragment());
                return true;
            case R.id.action_archive:
                openFragment(new BigArchiveFragment());
                return true;
            case R.id.action_reminders:
                openFragment(new ReminderFragment());
                return true;
            case R.id.action_account:
                openFragment(new LoginFragment());
                return true;
            case R.id.action_voucher:
                openFragment(new VoucherFragment());
                return true;
            case R.id.action_device_identification:
                openFragment(new DeviceIdentificationFragment());
                return true;
            case R.id.action_plugins:
                openFragment(new PluginFragment());
                return true;
            case R.id.action_feedback:
                openFragment(new FeedbackFragment());
                return true;
            case R.id.action_parental_control:
                openFragment(new ParentalControlFragment());
                return true;
            case R.id.action_autoplay:
                openFragment(new AutoplayFragment());
                return true;
            case R.id.action_ip_setup:
                openFragment(new IPSetupFragment());
                return true;
            case R.id.action_save_ip:
                // The item is visible only while an IPSetupFragment is in the container, so the
                // cast matches what is on top.
                saveApiIp((IPSetupFragment) getSupportFragmentManager().findFragmentById(R.id.container));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // stores the new API address and connects to it anew, without the old failure banner
    private void saveApiIp(IPSetupFragment ipSetupFragment) {
        String newIp = ipSetupFragment.newIpEditText.getText().toString().trim();
        // Blank input is ignored and the setup screen stays open.
        if (!newIp.isEmpty()) {
            apiIp = newIp;
            getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit().putString("apiIp", apiIp).apply();
            // Dropping the handler makes the next request build one for the new address.
            requestHandler = null;
            hideMessage();
            // Leaves the setup screen, then reloads and registers again against the new server.
            onBackPressed();
            refreshChannels();
            TvNetworking.register(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The checks run in order: leave fullscreen, then step back in the archive, then hide the
        // tablet pane, and only then pop the back stack.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Here back only leaves fullscreen, and the TV screen stays open.
        if (current == tvFragment && isTvFullscreen) {
            tvFragment.toggleFullscreen();
            return;
        }
        if (current instanceof BigArchiveFragment && archiveStepBack((BigArchiveFragment) current)) {
            return;
        }
        // Leaving the TV screen on a tablet also hides the channel pane beside it.
        if (current == tvFragment && isTablet) {
            channelsPane.setVisibility(View.GONE);
        }
        super.onBackPressed();
    }

    /**
     * Steps the archive browser back one level: player, season, series, main list.
     *
     * @return false when it shows the genres, so the screen itself is left
     */
    private boolean archiveStepBack(BigArchiveFragment archive) {
        // Each branch hides one level with a 250 ms animation and moves the presence flags to the
        // level before it, so the next back press takes the next branch. A player in fullscreen is
        // first returned to portrait.
        if (archive.playerPresent) {
            if (archive.isTvFullscreen) {
                archive.setPortraitWatch();
            }
            archive.releasePlayer();
            archive.animatePlayer(false, 250);
        } else if (archive.seasonListPresent) {
            archive.animateListRight(archive.listBrowserSeasons, false, 250);
            archive.animateListRight(archive.listBrowserSeries, false, 250);
            archive.resetSelectedProgrammes();
            archive.seasonListPresent = false;
            archive.seriesListPresent = true;
        } else if (archive.seriesListPresent) {
            archive.animateListRight(archive.listBrowserSeries, false, 250);
            archive.animateListRight(archive.listBrowserMain, false, 250);
            archive.resetSelectedSeries();
            archive.seriesListPresent = false;
            archive.mainListPresent = true;
        } else if (archive.mainListPresent) {
            archive.animateListRight(archive.listBrowserMain, false, 250);
            archive.animateListRight(archive.genreLayout, false, 250);
            archive.resetSelectedGenre();
            archive.mainListPresent = false;
            archive.genresPresent = true;
        } else {
            return false;
        }
        return true;
    }
}
