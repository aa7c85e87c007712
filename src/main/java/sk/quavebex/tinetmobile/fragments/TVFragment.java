/*
 * Runs the channel screen: a pager of player pages, one per channel, above one shared set of
 * controls and a pager of day pages holding either the programme guide or the archive. Swiping the
 * channel pager releases the old page's player, rebuilds the info and day pages, and starts the
 * new page. Tapping an archive programme requests its stream, and setArchiveLayout then swaps the
 * live controls for a seek bar that updateProgress keeps current. One handler carries both the
 * delayed hiding of the controls and the progress ticks, and onPause removes both. playerFragments
 * holds only the player pages the pager keeps alive, so a lookup by channelPosition can return
 * null.
 */
package sk.quavebex.tinetmobile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.Programme;
import sk.quavebex.tinetmobile.networking.ArchiveNetworking;
import sk.quavebex.tinetmobile.networking.TvNetworking;

/**
 * Komponent kanala: prehravac (jedna stranka TVPlayerFragment na kanal), ovladanie, dni EPG a archivu
 */
public class TVFragment extends Fragment implements SmallArchiveFragment.ListViewOnClickListener {

    /**
     * Number of past days offered as archive pages. With today added this gives 11 pages, today at
     * index 10, and a day offset minusDays maps to page minusDays + 10.
     */
    private static final int ARCHIVE_DAYS = 10;

    /**
     * Must be set before the view is created. It is compared by reference with
     * MainActivity.channelsRadio to set radioBgVisibility.
     */
    public ArrayList<Channel> channels;
    /**
     * Index of the shown channel in channels, and also its page in the channel pager and its key
     * in playerFragments.
     */
    public int channelPosition;
    public boolean radioBgVisibility;
    // archive playing
    public boolean isArchivePlaying, firstStart;
    /**
     * Milliseconds from the start of the archive stream (from_play) to the programme's guide start
     * (from_epg). For example, from_play 20:55:00 and from_epg 21:00:00 give 300000.
     */
    public long fromStart;
    /**
     * Wall time of stream position zero. The progress label shows this time plus the player
     * position.
     */
    private Date fromPlayDate;
    // flags
    private boolean isPaused, isControlsShow, trackingTouch, showArchiveDays;
    // tv controls
    public ImageButton playPauseButton, playPauseArchiveButton;
    private ImageButton fullScreenButton;
    public SeekBar seekBar;
    public TextView audioTrackTextView, qualityTextView;
    private TextView channelNameTextView, actualTextView, actualTimeTextView, archiveStartTextView, archiveEndTextView;
    private View playerLayout, controlsLayout, infoLayout, archiveLayout, epgLayout, infoContainer, qualityButton;
    private Button archiveButton;
    private ViewPager channelViewPager, epgViewPager;
    /**
     * Player height outside fullscreen, kept so toggleFullscreen can restore it.
     */
    private int playerHeight;
    // shown pages of the players and of the days
    private SparseArray<TVPlayerFragment> playerFragments = new SparseArray<>();
    /**
     * Pages currently given to the day pager. onClick indexes into this list, so it must hold the
     * archive pages while archive rows can be tapped.
     */
    private ArrayList<Fragment> dayFragments;
    /**
     * Z accepts a numeric zone offset such as +0100 in the server times.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    private SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, d.MMM", Locale.getDefault());
    /**
     * Created on the thread that builds the fragment, so every runnable posted to it runs on that
     * thread.
     */
    public Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        playerLayout = rootView.findViewById(R.id.player_layout);
        controlsLayout = rootView.findViewById(R.id.controls_layout);
        infoLayout = rootView.findViewById(R.id.info_layout);
        archiveLayout = rootView.findViewById(R.id.archive_layout);
        epgLayout = rootView.findViewById(R.id.epg_layout);
        infoContainer = rootView.findViewById(R.id.programme_info_container);
        channelNameTextView = (TextView) rootView.findViewById(R.id.channel_name_textView);
        actualTextView = (TextView) rootView.findViewById(R.id.actual_textView);
        actualTimeTextView = (TextView) rootView.findViewById(R.id.actual_time_textView);
        archiveStartTextView = (TextView) rootView.findViewById(R.id.program_start_textView);
        archiveEndTextView = (TextView) rootView.findViewById(R.id.program_end_textView);
        audioTrackTextView = (TextView) rootView.findViewById(R.id.audio_track_textView);
        qualityTextView = (TextView) rootView.findViewById(R.id.quality_textView);
        seekBar = (SeekBar) rootView.findViewById(R.id.live_tv_progressBar);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);
        playPauseArchiveButton = (ImageButton) rootView.findViewById(R.id.play_pause_archive_button);
        fullScreenButton = (ImageButton) rootView.findViewById(R.id.fullscreen_button);
        qualityButton = rootView.findViewById(R.id.quality_button);
        archiveButton = (Button) rootView.findViewById(R.id.archive_button);
        // Every listed control shares the one onClickListener, which dispatches by view id.
        int[] buttons = {R.id.play_pause_button, R.id.play_pause_archive_button, R.id.fullscreen_button,
                R.id.quality_button, R.id.language_button, R.id.aspect_ratio_button, R.id.send_button,
                R.id.live_button, R.id.archive_button};
        for (int id : buttons) {
            rootView.findViewById(id).setOnClickListener(onClickListener);
        }

        // player 16:9 over the width of the screen (of the container beside the channels on a tablet)
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Uses the container's width when it has already been laid out, and otherwise the full
        // display width.
        int width = container != null && container.getWidth() > 0 ? container.getWidth() : size.x;
        // Dividing before multiplying rounds down. A width of 1080 gives 1080 / 16 = 67, then 67 *
        // 9 = 603, not 607.
        playerHeight = width / 16 * 9;
        playerLayout.getLayoutParams().height = playerHeight;
        // and again once laid out, if the width changed (the channels took their part after this view was made)
        playerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fullscreen uses MATCH_PARENT, so it is skipped here. Comparing with playerHeight
                // stops a loop, because the layout this change triggers reports the same width
                // again.
                if (!MainActivity.isTvFullscreen && (right - left) / 16 * 9 != playerHeight) {
                    playerHeight = (right - left) / 16 * 9;
                    v.getLayoutParams().height = playerHeight;
                    // Posting defers the new layout request until the current layout pass has
                    // finished.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.requestLayout();
                        }
                    });
                }
            }
        });

        radioBgVisibility = channels == MainActivity.channelsRadio;
        channelViewPager = (ViewPager) rootView.findViewById(R.id.channel_viewPager);
        channelViewPager.setAdapter(new ChannelPagerAdapter());
        // The position is set before the listener is added, so the initial position does not call
        // changeChannel.
        channelViewPager.setCurrentItem(channelPosition, false);
        channelViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both swipes and selectChannel end up here.
                changeChannel(position);
            }
        });
        epgViewPager = (ViewPager) rootView.findViewById(R.id.epg_viewPager);
        setChannelLayout();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // po navrate hra kanal zive vysielanie (TVPlayerFragment.onResume)
        closeArchive();
        // Controls appear on every resume and hide again after 4 s.
        showControls(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the progress ticks and the control hiding from touching the views while the
        // fragment is paused.
        handler.removeCallbacks(updateProgress);
        handler.removeCallbacks(hideControls);
    }

    /**
     * Moves the pager to the channel; its page then plays it.
     */
    public void selectChannel(int position) {
        // If the position is already shown, the pager reports no page change, so nothing restarts.
        channelViewPager.setCurrentItem(position, false);
    }

    public String getIdContent() {
        return channels.get(channelPosition).content_id;
    }

    private void changeChannel(int position) {
        // The old page's player is released first, so only the new page plays. If the pager has
        // already dropped the old page, there is nothing to release.
        TVPlayerFragment previous = playerFragments.get(channelPosition);
        if (previous != null) {
            previous.releasePlayer();
        }
        isPaused = false;
        playPauseButton.setImageResource(R.drawable.ic_play_arrow);
        channelPosition = position;
        // Archive playback belongs to the previous channel, so it is closed before the new
        // channel's layout is built.
        closeArchive();
        setChannelLayout();
        TVPlayerFragment current = playerFragments.get(position);
        // The pager may not have created the page yet. In that case nothing is started here.
        if (current != null) {
            current.playChannel();
        }
    }

    /**
     * Day pages of the channel, or the add-on info of a plugin channel.
     */
    private void setChannelLayout() {
        Channel channel = channels.get(channelPosition);
        // Each channel change starts on the guide days, not the archive days.
        showArchiveDays = false;
        setActualInfo();
        // The archive button appears only for channels with an archive that are not plugins.
        archiveButton.setVisibility(channel.archive && !channel.isPlugin ? View.VISIBLE : View.GONE);
        if (channel.isPlugin) {
            // Removing the adapter empties the day pager. The info container then shows the
            // plugin's fragment in its place.
            epgViewPager.setAdapter(null);
            PluginInfoFragment pluginInfoFragment = new PluginInfoFragment();
            pluginInfoFragment.channel = channel;
            getChildFragmentManager().beginTransaction().replace(R.id.programme_info_container, pluginInfoFragment).commit();
            infoContainer.setVisibility(View.VISIBLE);
        } else {
            closeProgrammeInfo();
            setDayPages();
        }
    }

    /**
     * Epg days (past days, today and the next days) or archive days, today selected.
     */
    private void setDayPages() {
        Channel channel = channels.get(channelPosition);
        dayFragments = new ArrayList<>();
        if (showArchiveDays) {
            // i runs from -10 to 0, giving 11 pages with the oldest first and today last. Each
            // date is the current time shifted by i days, so the time of day is kept.
            for (int i = -ARCHIVE_DAYS; i <= 0; i++) {
                SmallArchiveFragment archiveFragment = new SmallArchiveFragment();
                archiveFragment.channelID = channel.content_id;
                archiveFragment.actual = channel.actual;
                archiveFragment.minusDays = i;
                Calendar date = Calendar.getInstance();
                date.add(Calendar.DATE, i);
                archiveFragment.date = date.getTime();
                archiveFragment.mListener = this;
                dayFragments.add(archiveFragment);
            }
        } else {
            // Archive days come before guide days, so index archiveFragments.size() is the first
            // guide page. For example, 3 archive pages and 5 guide pages make 8 pages, and page 3
            // is selected.
            dayFragments.addAll(channel.archiveFragments);
            dayFragments.addAll(channel.epgFragments);
        }
        epgViewPager.setAdapter(new DayPagerAdapter(dayFragments));
        epgViewPager.setCurrentItem(showArchiveDays ? ARCHIVE_DAYS : channel.archiveFragments.size(), false);
        // The button label names the other mode, the one a tap switches to.
        archiveButton.setText(showArchiveDays ? R.string.tv_epg : R.string.tv_archive);
    }

    private void setActualInfo() {
        Channel channel = channels.get(channelPosition);
        channelNameTextView.setText(channel.name);
        // With no running programme, both lines are cleared.
        if (channel.actual != null) {
            actualTextView.setText(channel.actual.title);
            actualTimeTextView.setText(channel.actual.getStartTime() + " - " + channel.actual.getEndTime());
        } else {
            actualTextView.setText(null);
            actualTimeTextView.setText(null);
        }
    }

    /**
     * Redraws the running programme of the shown channel.
     */
    public void updateActual() {
        Channel channel = channels.get(channelPosition);
        // During archive playback the labels show the archive programme, so only live info is
        // redrawn.
        if (!isArchivePlaying) {
            setActualInfo();
        }
        if (channel.epgFragments != null) {
            // Index 0 is read whenever the list exists, so the list must not be empty.
            channel.epgFragments.get(0).scrollList();
        }
    }

    public void showProgrammeInfo(Programme programme, SmallEpgFragment smallEpgFragment) {
        EpgDetailFragment epgDetailFragment = new EpgDetailFragment();
        epgDetailFragment.programme = programme;
        epgDetailFragment.channel = channels.get(channelPosition);
        epgDetailFragment.smallEpgFragment = smallEpgFragment;
        // Replace keeps at most one fragment in the info container. A programme detail takes the
        // place of plugin info or of an earlier detail.
        getChildFragmentManager().beginTransaction().replace(R.id.programme_info_container, epgDetailFragment).commit();
        infoContainer.setVisibility(View.VISIBLE);
    }

    public void closeProgrammeInfo() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.programme_info_container);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        infoContainer.setVisibility(View.GONE);
    }

    // tap on a programme of an archive day
    @Override
    public void onClick(int position, int minusDays) {
        // minusDays from -10 to 0 maps to pages 0 to 10; for example, yesterday (-1) is page 9.
        // This holds only while dayFragments contains the archive pages.
        SmallArchiveFragment archiveFragment = (SmallArchiveFragment) dayFragments.get(minusDays + ARCHIVE_DAYS);
        // Passes this fragment so the reply can be played through setArchiveLayout.
        ArchiveNetworking.getContentArchive(archiveFragment.archive.get(position), this);
    }

    /**
     * Plays the archive reply (GetContentArchive) in the shown player, with the seek bar.
     */
    public void setArchiveLayout(Channel channel, Programme programme, JSONObject response) throws JSONException, ParseException {
        // Spaces are escaped to %20 before parsing, because Uri.parse takes the string as given.
        Uri contentUri = Uri.parse(response.getString("stream").replace(" ", "%20"));
        fromPlayDate = inputFormat.parse(response.getString("from_play"));
        Date toPlayDate = inputFormat.parse(response.getString("to_play"));
        Date fromEpgDate = inputFormat.parse(response.getString("from_epg"));
        fromStart = fromEpgDate.getTime() - fromPlayDate.getTime();
        firstStart = true;
        isArchivePlaying = true;
        isPaused = false;

        channelNameTextView.setText(channel.name);
        actualTextView.setText(programme.title);
        actualTimeTextView.setText(null);
        archiveStartTextView.setText(outputFormat.format(fromPlayDate));
        archiveEndTextView.setText(outputFormat.format(toPlayDate));
        // Progress values are stream positions in milliseconds, the same unit updateProgress
        // writes and seeking reads.
        seekBar.setProgress(0);
        archiveLayout.setVisibility(View.VISIBLE);
        ((View) playPauseButton.getParent()).setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);
        showControls(true);

        // The current page's player is released before it gets the new URI and is prepared. This
        // expects the page to exist.
        TVPlayerFragment current = playerFragments.get(channelPosition);
        current.releasePlayer();
        current.contentUri = contentUri;
        current.preparePlayer();
    }

    private void closeArchive() {
        // The archive ticks stop first, so they no longer write into the hidden layout.
        handler.removeCallbacks(updateProgress);
        isArchivePlaying = false;
        archiveLayout.setVisibility(View.GONE);
        ((View) playPauseButton.getParent()).setVisibility(View.VISIBLE);
        qualityButton.setVisibility(View.VISIBLE);
        setActualInfo();
    }

    /**
     * Switches fullscreen on/off: action bar, system bars, orientation and the epg part.
     */
    public void toggleFullscreen() {
        MainActivity activity = (MainActivity) getActivity();
        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        // The flag is read here before it flips below, so this branch leaves fullscreen.
        if (MainActivity.isTvFullscreen) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Tablets get a free orientation back; phones are held in portrait by the sensor.
            activity.setRequestedOrientation(activity.isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            activity.showActionBar();
            // Restores the 16:9 height measured in onCreateView or by the layout listener.
            lp.height = playerHeight;
            epgLayout.setVisibility(View.VISIBLE);
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_black);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            activity.hideActionBar();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            epgLayout.setVisibility(View.GONE);
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_black);
        }
        MainActivity.isTvFullscreen = !MainActivity.isTvFullscreen;
        playerLayout.setLayoutParams(lp);
        TVPlayerFragment current = playerFragments.get(channelPosition);
        if (current != null) {
            // The aspect margins are applied again for the new player size.
            current.changeAspectRatioMargins(current.aspectRatioChangedMargins);
        }
    }

    // tap on the player shows or hides the controls
    public void clickOnPlayer() {
        if (isControlsShow) {
            // The delayed copy is removed before the hide is posted, so exactly one hide runs.
            handler.removeCallbacks(hideControls);
            handler.post(hideControls);
        } else {
            showControls(true);
        }
    }

    /**
     * @param autoHide true hides the controls again after 4 s, false keeps them (waiting for play)
     */
    public void showControls(boolean autoHide) {
        isControlsShow = true;
        fadeIn(controlsLayout);
        fadeIn(infoLayout);
        handler.removeCallbacks(hideControls);
        if (autoHide) {
            // Each call restarts the 4000 ms countdown, because the earlier one is removed first.
            handler.postDelayed(hideControls, 4000);
        }
    }

    /**
     * Lets other code fade in the audio and quality labels. hideControls fades them out together
     * with the rest.
     */
    public void animateTextView(TextView textView) {
        fadeIn(textView);
    }

    private void fadeIn(final View view) {
        // The view becomes visible when the animation starts, and its alpha then goes from its
        // current value to 1.
        view.animate().alpha(1).setDuration(250).withStartAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    private void fadeOut(final View view) {
        view.animate().alpha(0).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE, unlike GONE, keeps the views' space in the layout.
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    private Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            isControlsShow = false;
            fadeOut(controlsLayout);
            fadeOut(infoLayout);
            fadeOut(audioTrackTextView);
            fadeOut(qualityTextView);
        }
    };

    public Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            TVPlayerFragment current = playerFragments.get(channelPosition);
            // Position is in milliseconds, and the label shows fromPlayDate plus that position.
            // For example, 20:55:00 plus 90000 shows 20:56:30.
            seekBar.setProgress((int) current.player.getCurrentPosition());
            Date actualTime = new Date(fromPlayDate.getTime() + current.player.getCurrentPosition());
            archiveStartTextView.setText(outputFormat.format(actualTime));
            // every READY posts it, only one stays
            handler.removeCallbacks(this);
            // Ticks every 500 ms until it is removed by closeArchive, pausing, a seek drag or
            // onPause.
            handler.postDelayed(this, 500);
        }
    };

    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only drags update the label here; when updateProgress sets the progress, it has
            // already written the label itself.
            if (trackingTouch) {
                Date actualTime = new Date(fromPlayDate.getTime() + seekBar.getProgress());
                archiveStartTextView.setText(outputFormat.format(actualTime));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Ticks and auto hide stop while dragging, so the thumb is not moved back and the
            // controls stay visible.
            handler.removeCallbacks(updateProgress);
            handler.removeCallbacks(hideControls);
            trackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks the player to the chosen millisecond, and showControls restarts the 4 s hide.
            playerFragments.get(channelPosition).player.seekTo(seekBar.getProgress());
            showControls(true);
            trackingTouch = false;
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any button tap keeps the controls up for another 4 s.
            showControls(true);
            TVPlayerFragment current = playerFragments.get(channelPosition);
            switch (view.getId()) {
                case R.id.play_pause_button:
                case R.id.play_pause_archive_button:
                    MainActivity activity = (MainActivity) getActivity();
                    // An adult channel asks for the PIN while the lock is active and adult play
                    // has not yet been allowed.
                    if (current.channel.adult && activity.activeLock && !activity.playAdult) {
                        askPin(current);
                    } else if (current.player == null) {
                        // autoplay vypnute - kanal caka na play
                        current.preparePlayer();
                    } else if (!isPaused) {
                        isPaused = true;
                        // Pausing stops the player rather than pausing it, and resuming calls
                        // prepare again. Both play buttons switch to the play icon.
                        current.player.stop();
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                        playPauseArchiveButton.setImageResource(R.drawable.ic_play_arrow);
                        handler.removeCallbacks(updateProgress);
                    } else {
                        // READY vrati ikonu pause a progress
                        isPaused = false;
                        current.player.prepare();
                    }
                    break;
                case R.id.quality_button:
                    // Quality can only change once the page has a content URI.
                    if (current.contentUri != null) {
                        current.changeStreamQuality();
                    }
                    break;
                case R.id.language_button:
                    if (current.player != null) {
                        current.changeLanguage();
                    }
                    break;
                case R.id.aspect_ratio_button:
                    if (current.isVideoPlaying) {
                        current.changeAspectRatio();
                    }
                    break;
                case R.id.send_button:
                    TvNetworking.getMyDeviceList(TVFragment.this);
                    break;
                case R.id.fullscreen_button:
                    toggleFullscreen();
                    break;
                case R.id.live_button:
                    closeArchive();
                    isPaused = false;
                    // Archive state is cleared before the page restarts the live channel.
                    current.releasePlayer();
                    current.playChannel();
                    break;
                case R.id.archive_button:
                    // Switches between guide days and archive days. setDayPages rebuilds the pages
                    // and selects today.
                    showArchiveDays = !showArchiveDays;
                    closeProgrammeInfo();
                    setDayPages();
                    break;
            }
        }
    };

    /**
     * Adult channel under the lock: the stored PIN lets adult channels play, and this one plays.
     */
    private void askPin(final TVPlayerFragment playerFragment) {
        final MainActivity activity = (MainActivity) getActivity();
        // The stored PIN is read from private preferences, with a default when none is stored. It
        // is compared by exact string equality.
        final String lockPin = activity.getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE)
                .getString("lockPin", "0000");
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_parental_control, null);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_adult)
                .setView(contentView)
                .setPositiveButton(R.string.dialog_button_positive_lock, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String pin = ((EditText) contentView.findViewById(R.id.pin_editText)).getText().toString();
                        if (lockPin.equals(pin)) {
                            // The flag stays set on the activity, so later adult channels skip
                            // this dialog.
                            activity.playAdult = true;
                            playerFragment.playChannel();
                            // play was asked for, so it plays with autoplay off too
                            playerFragment.preparePlayer();
                        } else {
                            // A wrong PIN only shows a toast. The dialog closes and nothing plays.
                            Toast.makeText(activity, R.string.toast_wrong_pin, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_negative_lock, null)
                .show();
    }

    /**
     * One TVPlayerFragment per channel.
     */
    private class ChannelPagerAdapter extends FragmentStatePagerAdapter {

        ChannelPagerAdapter() {
            // Using the child fragment manager makes the pages belong to this fragment.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            TVPlayerFragment playerFragment = new TVPlayerFragment();
            playerFragment.channel = channels.get(position);
            playerFragment.tvFragment = TVFragment.this;
            return playerFragment;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return an existing page. Recording it here keeps playerFragments
            // in step with the pages that are alive.
            TVPlayerFragment playerFragment = (TVPlayerFragment) super.instantiateItem(container, position);
            playerFragments.put(position, playerFragment);
            return playerFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page is removed from the map first, so no lookup returns a page being destroyed.
            playerFragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Day pages of the shown channel (SmallEpgFragment or SmallArchiveFragment).
     */
    private class DayPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> days;

        DayPagerAdapter(ArrayList<Fragment> days) {
            super(getChildFragmentManager());
            this.days = days;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are the prepared fragments from the list, not new instances.
            return days.get(position);
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Fragment day = days.get(position);
            // Guide pages format their own date. Any other page is taken as an archive page and
            // titled with dayFormat: short weekday, day and month in the default locale.
            if (day instanceof SmallEpgFragment) {
                return ((SmallEpgFragment) day).getFormattedDate();
            }
            return dayFormat.format(((SmallArchiveFragment) day).date);
        }
    }
}
