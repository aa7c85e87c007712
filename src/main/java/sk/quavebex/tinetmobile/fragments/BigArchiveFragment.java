/*
 * Lets the user browse a video archive through four levels (a genre grid, a main item list, a
 * series list and a season list) and play a chosen item in an embedded player built on ExoPlayer.
 * Click handlers store the selected genre, series and season indices and call ArchiveNetworking
 * with this fragment, whose public fields hold the lists, adapters and presence flags. Scroll
 * listeners ask for the next page when a list nears its end. Playable items go to MainActivity on
 * tablets, while on phones the player panel slides in and ArchiveNetworking.getContentArchive is
 * called for the item. Player callbacks drive the progress and seek bars, the auto-hiding control
 * overlay, audio track cycling, five aspect ratio modes and a landscape fullscreen mode toggled by
 * button or by device rotation. The player is released in onPause and rebuilt in onResume, then
 * resumes at the saved position once it reports ready.
 */
package sk.quavebex.tinetmobile.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Genre;
import sk.quavebex.tinetmobile.data.GenreGridAdapter;
import sk.quavebex.tinetmobile.data.GenreItem;
import sk.quavebex.tinetmobile.data.GenreItemAdapter;
import sk.quavebex.tinetmobile.networking.ArchiveNetworking;
import sk.quavebex.tinetmobile.player.CustomPlayer;
import sk.quavebex.tinetmobile.player.HlsRendererBuilder;

/**
 * Implements the surface, player, caption, metadata and audio capability callbacks itself, so one
 * instance is registered with the SurfaceHolder and the CustomPlayer; most state lives in public
 * fields that ArchiveNetworking can reach through the instance it is given.
 */
public class BigArchiveFragment extends Fragment implements
        SurfaceHolder.Callback,
        CustomPlayer.Listener,
        CustomPlayer.CaptionListener, CustomPlayer.Id3MetadataListener,
        AudioCapabilitiesReceiver.Listener {
    // tv and player
    public CustomPlayer player;
    /**
     * True from the first STATE_READY until releasePlayer. It gates the play/pause, language and
     * aspect ratio buttons, and onPause copies it into wasVideoPlay.
     */
    public boolean isVideoPlaying;
    public SurfaceView surfaceView;
    public AspectRatioFrameLayout videoFrame;
    public RelativeLayout playerLayout, controlsLayout;
    public LinearLayout infoLayout;
    /**
     * playerNeedsPrepare is set when a player is created or after onError and cleared once
     * preparePlayer calls prepare(); isControlsShow records whether the overlay is up, set by
     * showControls and cleared by hideControls.
     */
    public boolean playerNeedsPrepare, isControlsShow;
    /**
     * Stream address read by createRenderer; it must be non-null before preparePlayer has to build
     * a new player.
     */
    public Uri contentUri;
    public AudioCapabilities audioCapabilities;
    /**
     * Playback position in milliseconds, saved in onPause and sought to on the next STATE_READY
     * when firstStart or wasVideoPlay is set.
     */
    public long fromStart;
    /**
     * Wall-clock time that matches position 0; the progress and seek labels add the position in
     * milliseconds to it.
     */
    public Date fromPlayDate;
    // tv controls
    private ProgressBar videoProgressBar;
    private ImageButton fullScreenButton;
    public ImageButton playPauseButton;
    private SeekBar seekBar;
    private TextView audioTrackTextView, qualityTextView;
    public TextView channelNameTextView, actualProgrammeTextView, actualStartTextView, actualEndTextView;
    // flags
    public boolean genresPresent, mainListPresent, seriesListPresent, seasonListPresent, playerPresent, downloadingItems, wasVideoPlay, isPaused, firstStart, trackingTouch, isTvFullscreen;
    // variables
    public int selectedGenrePosition;
    /**
     * Index into the selected genre's genreItems, set when a non-playable main list row is
     * clicked.
     */
    public int selectedSeriesPosition;
    /**
     * Index into the selected series' seasons, set on every series list click.
     */
    public int selectedSeasonPosition;
    /**
     * Null means no search text. The search button sets it and resetSelectedGenre clears it; the
     * popular button leaves it as it is.
     */
    public String searchString = null;
    /**
     * Index within player track group 1, cycled by changeLanguage and shown to the user counting
     * from 1.
     */
    private int selectedAudioTrack = 0;
    private final int threshold = 20;
    /**
     * Stays null until the genres are loaded. The fragment keeps it when its view is rebuilt, so
     * onCreateView can reuse genreGridAdapter instead of fetching again.
     */
    public ArrayList<Genre> genres = null;
    /**
     * Parses timestamps with a numeric zone offset such as +0100; outputFormat below renders only
     * the time of day.
     */
    public SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    public SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Aspect mode 0 to 4: original, fullscreen, zoom, 16:9, 4:3. onVideoSizeChanged seeds it from
     * MainActivity.defaultAspectRatio and changeAspectRatio cycles it.
     */
    private int aspectRatio = 0;
    /**
     * Width-to-height ratio of the video in display pixels, computed in onVideoSizeChanged.
     */
    private float originalAspectRatio;
    /**
     * True while the negative zoom margins are applied to videoFrame; callers check it so the
     * margins are only set or cleared on a real change.
     */
    public boolean aspectRatioChangedMargins;
    // layout items
    public ListView listBrowserMain;
    public ListView listBrowserSeries;
    public ListView listBrowserSeasons;
    public GenreItemAdapter genreItemAdapterMain;
    public GenreItemAdapter genreItemAdapterSeries;
    public GenreItemAdapter genreItemAdapterSeason;
    public RelativeLayout genreLayout;
    public RelativeLayout popularLayout;
    public EditText searchEditText;
    public ImageButton searchButton;
    public GridView genreGridView;
    public GenreGridAdapter genreGridAdapter = null;
    // runnables, handlers
    private Handler handler = new Handler();
    // orientation event listener
    private OrientationEventListener orientationEventListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment contribute items to the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_big_archive, container, false);

        // The fragment instance can outlive its view, so the presence flags are reset here and set
        // again only as content is shown.
        genresPresent = false;
        mainListPresent = false;
        seriesListPresent = false;
        seasonListPresent = false;
        playerPresent = false;

        // tv and player
        videoFrame = (AspectRatioFrameLayout) rootView.findViewById(R.id.surfaceFrame);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
        // Registers this fragment so surfaceCreated and surfaceDestroyed can attach the player to
        // the surface and detach it.
        surfaceView.getHolder().addCallback(this);
        controlsLayout = (RelativeLayout) rootView.findViewById(R.id.controls_layout);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
        playerLayout = (RelativeLayout) rootView.findViewById(R.id.tv_layout);

        // genres
        genreLayout = (RelativeLayout) rootView.findViewById(R.id.archive_genre_relativeLayout);
        popularLayout = (RelativeLayout) rootView.findViewById(R.id.archive_genre_popular_relativeLayout);
        // Popular content uses the last genre slot and requests the page at offset 0.
        // downloadingItems is set at once so the scroll listener cannot request again before the
        // first page arrives, and the presence flags move from the grid to the main list.
        popularLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)  {
                // nothing to show before the genres have loaded
                if (genres == null) return;
                selectedGenrePosition = genres.size() - 1;
                ArchiveNetworking.getContentByGenre(0, BigArchiveFragment.this);
                downloadingItems = true;
                genresPresent = false;
                mainListPresent = true;
            }
        });
        searchButton = (ImageButton) rootView.findViewById(R.id.find_imageButton);
        searchEditText = (EditText) rootView.findViewById(R.id.find_editText);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search shares the popular slot; the text is stored before the request so the
                // request can use it.
                if (genres == null) return;
                selectedGenrePosition = genres.size() - 1;
                searchString = searchEditText.getText().toString();
                ArchiveNetworking.getContentByGenre(0, BigArchiveFragment.this);
                downloadingItems = true;
                genresPresent = false;
                mainListPresent = true;

                // hide keyboard
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                }
            }
        });
        genreGridView = (GridView) rootView.findViewById(R.id.archive_genre_gridView);
        genreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A grid position maps straight to an index in genres.
                selectedGenrePosition = position;
                ArchiveNetworking.getContentByGenre(0, BigArchiveFragment.this);
                downloadingItems = true;
                genresPresent = false;
                mainListPresent = true;
            }
        });

        // lists browsers
        listBrowserMain = (ListView) rootView.findViewById(R.id.big_archive_fragment_main_listView);
        listBrowserMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 2 marks an item that can be played directly; any other type opens its
                // series list.
                if (genres.get(selectedGenrePosition).genreItems.get(position).type == 2) {
                    // Tablets pass the item to MainActivity.playArchive. Phones slide the embedded
                    // player in over 250 ms and request the archive for the item.
                    if (((MainActivity)getActivity()).isTablet) {
                        ((MainActivity)getActivity()).playArchive(genres.get(selectedGenrePosition).genreItems.get(position));
                    } else {
                        animatePlayer(true, 250);
                        ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(position), BigArchiveFragment.this);
                    }
                } else {
                    // Stores the series index before the request, because getContentForSeries and
                    // seriesScrollListener read it.
                    selectedSeriesPosition = position;
                    ArchiveNetworking.getContentForSeries(0, BigArchiveFragment.this);
                    downloadingItems = true;
                    mainListPresent = false;
                    seriesListPresent = true;
                }
            }
        });
        listBrowserSeries = (ListView) rootView.findViewById(R.id.big_archive_fragment_series_listView);
        listBrowserSeries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows in this list are seasons of the selected series. The same type 2 rule
                // decides between playing and opening the season's programmes.
                selectedSeasonPosition = position;
                if (genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).type == 2) {
                    if (((MainActivity)getActivity()).isTablet) {
                        ((MainActivity)getActivity()).playArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition));
                    } else {
                        animatePlayer(true, 250);
                        ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition), BigArchiveFragment.this);
                    }
                } else {
                    // Requests the first page of programmes for the selected season and swaps the
                    // presence flags from the series list to the season list.
                    ArchiveNetworking.getContentForSeason(0, BigArchiveFragment.this);
                    downloadingItems = true;
                    seriesListPresent = false;
                    seasonListPresent = true;
                }
            }
        });
        listBrowserSeasons = (ListView) rootView.findViewById(R.id.big_archive_fragment_season_listView);
        listBrowserSeasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows in the season list are programmes and are always played, never opened
                // further.
                if (((MainActivity)getActivity()).isTablet) {
                    ((MainActivity)getActivity()).playArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.get(position));
                } else {
                    ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.get(position), BigArchiveFragment.this);
                    animatePlayer(true, 250);
                }
            }
        });

        // Starts with all three lists parked off the right edge and the player hidden; the 1 ms
        // duration makes this almost instant.
        animateListRight(listBrowserMain, true, 1);
        animateListRight(listBrowserSeries, true, 1);
        animateListRight(listBrowserSeasons, true, 1);
        animatePlayer(false, 1);

        // Genres are fetched only once. A rebuilt view reuses the cached adapter and shows the
        // grid at once.
        if (genres == null) {
            ArchiveNetworking.getGenres(this);
        } else {
            genreGridView.setAdapter(genreGridAdapter);
            genresPresent = true;
            // the grid shows again, so what the lists of the old view loaded is dropped
            resetSelectedGenre();
        }

        // tv controls
        videoProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        seekBar = (SeekBar) rootView.findViewById(R.id.live_tv_progressBar);
        channelNameTextView = (TextView) rootView.findViewById(R.id.channel_name_textView);
        actualProgrammeTextView = (TextView) rootView.findViewById(R.id.actual_textView);
        actualStartTextView = (TextView) rootView.findViewById(R.id.program_start_textView);
        actualEndTextView = (TextView) rootView.findViewById(R.id.program_end_textView);
        qualityTextView = (TextView) rootView.findViewById(R.id.quality_textView);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);
        fullScreenButton = (ImageButton) rootView.findViewById(R.id.fullscreen_button);
        ImageButton languageButton = (ImageButton) rootView.findViewById(R.id.language_button);
        ImageButton aspectRatioButton = (ImageButton) rootView.findViewById(R.id.aspect_ratio_button);
        playPauseButton.setOnClickListener(onClickListener);
        fullScreenButton.setOnClickListener(onClickListener);
        languageButton.setOnClickListener(onClickListener);
        aspectRatioButton.setOnClickListener(onClickListener);
        audioTrackTextView = (TextView) rootView.findViewById(R.id.audio_track_textView);
        // resize player layout
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        lp.height = (width / 16) * 9;
        lp.width = width;
        playerLayout.setLayoutParams(lp);
        // Tapping the video area toggles the control overlay through onClickListener.
        playerLayout.setOnClickListener(onClickListener);
        // orientation
        orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (isLandscape(orientation) && !isTvFullscreen){
                    setLandscapeWatch();
                    changeAspectRatioMargins(aspectRatioChangedMargins);
                }
                if (isPortrait(orientation) && isTvFullscreen){
                    setPortraitWatch();
                    changeAspectRatioMargins(aspectRatioChangedMargins);
                }
            }
        };

        return rootView;
    }

    // start
    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden when the screen comes back, even though a search field is
        // on it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // wasVideoPlay was saved in onPause. The player is rebuilt here, and the seek back to
        // fromStart happens later in onStateChanged.
        if (wasVideoPlay) {
            preparePlayer();
        }
    }

    // stop
    @Override
    public void onPause() {
        super.onPause();

        // Both values are read before releasePlayer, which clears isVideoPlaying and sets player
        // to null.
        wasVideoPlay = isVideoPlaying;
        if (player != null) {
            fromStart = player.getCurrentPosition();
        }
        releasePlayer();
    }

    // animations
    public void animateListLeft(final View v, boolean animate, int duration) {
        // Moves the view left by one display width from wherever it is now; both branches run the
        // same relative animation.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (!animate) {
            v.animate().xBy(-width).setDuration(duration).start();
        } else {
            v.animate().xBy(-width).setDuration(duration).start();
        }
    }

    // animations
    public void animateListRight(final View v, boolean animate, int duration) {
        // With animate true the view's left edge is placed at x = display width, an absolute
        // target that does not add up over repeated calls; with false the view shifts right by one
        // width from its current x.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (animate) {
            v.animate().x(width).setDuration(duration).start();
        } else {
            v.animate().xBy(width).setDuration(duration).start();
        }
    }

    public void animatePlayer(boolean animate, int duration) {
        // Shows the player by animating y to 0, or hides it by moving it up by the display height
        // minus genreLayout's measured height.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        // show animation
        if (animate) {
            playerLayout.animate().y(0).setDuration(duration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start of the slide so the motion is seen; the hide
                    // branch sets GONE only at the end.
                    playerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // playerPresent flips only when the slide finishes, so it stays false while
                    // the panel is still moving in.
                    playerPresent = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        // hide animation
        } else {
            // With a display height of 1920 and genreLayout measured at 1200, the player moves up
            // by 720. In onCreateView the layout has not been measured yet, so the height is 0 and
            // the shift is the full 1920.
            playerLayout.animate().yBy((height - genreLayout.getMeasuredHeight()) * -1).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE takes the panel out of layout once it has slid away.
                    playerLayout.setVisibility(View.GONE);
                    playerPresent = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).setDuration(duration).start();
        }
    }

    // =============================================================================================
    // Exo player listeners
    // =============================================================================================
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear after the player exists, so it is attached here. With no player,
        // preparePlayer attaches the surface later.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Blocks until the player has let go of the surface, so it does not render into a
            // surface that is being destroyed.
            player.blockingClearSurface();
        }
    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {

    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // READY can arrive many times, for example after each buffering pause, so the one-time
        // work below is guarded by flags.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                // Shows the spinner while data loads; READY and IDLE hide it.
                videoProgressBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_READY:
                ((MainActivity)getActivity()).hideMessage();

                videoProgressBar.setVisibility(View.GONE);

                playPauseButton.setImageResource(R.drawable.ic_pause);

                isVideoPlaying = true;

                // firstStart and wasVideoPlay each cause a single seek to fromStart and are then
                // cleared, so later READY events do not jump back.
                if (firstStart) {
                    player.seekTo(fromStart);
                    firstStart = false;
                }

                if (wasVideoPlay) {
                    player.seekTo(fromStart);
                    wasVideoPlay = false;
                }

                // The seek bar works in milliseconds, so its maximum is the stream duration cast
                // to int.
                seekBar.setMax((int) player.getDuration());
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                handler.post(updateProgress);

                // =============================================================================================
                // Orientation event listener
                // =============================================================================================
                orientationEventListener.enable();

                // keep screen on
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case ExoPlayer.STATE_IDLE:
                // IDLE means the player is not playing, so the spinner goes away and MainActivity
                // shows a message.
                videoProgressBar.setVisibility(View.GONE);
                ((MainActivity)getActivity()).showMessage(getString(R.string.message_not_play));
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // Marks the player for a fresh prepare() the next time preparePlayer runs.
        playerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
        // Display ratio = width × pixel aspect / height; 1280x720 with square pixels gives
        // 1280/720 ≈ 1.78.
        originalAspectRatio = (width * pixelWidthAspectRatio) / height;
        // The user's default mode from MainActivity overrides any mode picked earlier, each time
        // the size is reported.
        aspectRatio = ((MainActivity)getActivity()).defaultAspectRatio;
        // zoom margins stay only in zoom
        if (aspectRatio != 2 && aspectRatioChangedMargins) {
            changeAspectRatioMargins(false);
        }

        switch (aspectRatio) {
            case 0:
                // Only this branch guards height 0, falling back to a square ratio.
                videoFrame.setAspectRatio(height == 0 ? 1 : originalAspectRatio);
                break;
            case 1:
                // Ratio 0 is the mode changeAspectRatio labels fullscreen.
                videoFrame.setAspectRatio(0);
                break;
            case 2:
                videoFrame.setAspectRatio(originalAspectRatio);
                // Zoom keeps the original ratio and adds negative margins only when they are not
                // already applied.
                if (!aspectRatioChangedMargins) {
                    changeAspectRatioMargins(true);
                }
                break;
            case 3:
                videoFrame.setAspectRatio(16f / 9);
                break;
            case 4:
                videoFrame.setAspectRatio(4f / 3);
                break;
        }
    }

    // =================================================================================================
    // Audio capabilities listener
    // =================================================================================================
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // A stored value of null counts as changed, since equals on a non-null object returns
        // false for null.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        // With no player, or with new capabilities, the player is rebuilt so the renderers are
        // created again.
        if (player == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer();
        } else if (player != null) {
            // Otherwise the existing player is told it is in the foreground again.
            player.setBackgrounded(false);
        }
    }

    // =============================================================================================
    // Player methods
    // =============================================================================================
    public HlsRendererBuilder createRenderer() {
        // Builds the HTTP user agent with ExoPlayer's Util helper; contentUri must already be set,
        // or toString() fails.
        String userAgent = Util.getUserAgent(getActivity(), "Exo playerTest");
        return new HlsRendererBuilder(getActivity(), userAgent, contentUri.toString());
    }

    public void preparePlayer() {
        // Creates the player only once and registers this fragment for state, caption and metadata
        // callbacks; a new player always needs prepare().
        if (player == null) {
            player = new CustomPlayer(createRenderer());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            playerNeedsPrepare = true;
        }
        // prepare() runs only for a new player or after onError, not on every call.
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // Removes the SurfaceView's background drawable so it does not sit over the video.
        surfaceView.setBackground(null);
        player.setSurface(surfaceView.getHolder().getSurface());
        // Playback starts on its own as soon as the player is ready.
        player.setPlayWhenReady(true);
    }

    //release
    public void releasePlayer() {
        // Does nothing when there is no player, so it can be called more than once, as
        // onAudioCapabilitiesChanged and onPause do.
        if (player != null) {
            // updateProgress reads player every 500 ms and would fail once player is null, so it
            // is cancelled first.
            handler.removeCallbacks(updateProgress);

            isVideoPlaying = false;

            // Leaves a black frame where the video was.
            videoFrame.setBackgroundColor(Color.parseColor("#000000"));
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);

            // Releases and drops the player; the next preparePlayer builds a new one from
            // contentUri.
            player.release();
            player = null;

            ((MainActivity)getActivity()).orientationEventListener.disable();
            // Both the activity's and this fragment's orientation listeners stop, so rotation no
            // longer switches modes.
            orientationEventListener.disable();

            // allow screen to turn off
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void resetSelectedGenre () {
        // Drops the loaded items for the selected genre. The scroll listener is detached because
        // mainScrollListener calls genreItems.size(), which would fail on null. hasAllItems is
        // cleared so paging starts again, and any search filter is dropped.
        genres.get(selectedGenrePosition).genreItems = null;
        listBrowserMain.setOnScrollListener(null);
        genres.get(selectedGenrePosition).hasAllItems = false;
        searchString = null;
    }

    public void resetSelectedSeries () {
        // Same reset one level down: drops the selected series' seasons and detaches
        // seriesScrollListener, which reads seasons.size().
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons = null;
        listBrowserSeries.setOnScrollListener(null);
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).hasAllSeasons = false;
    }

    public void resetSelectedProgrammes () {
        // Same reset for the selected season's programmes and seasonScrollListener.
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes = null;
        listBrowserSeasons.setOnScrollListener(null);
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).hasAllProgrammes = false;
    }

    // =============================================================================================
    // Scroll listeners
    // =============================================================================================
    public AbsListView.OnScrollListener mainScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Asks for the next page when the first visible row is within 8 rows of the end. With
            // 30 items loaded, row 23 triggers a request at offset 30. It does nothing while a
            // request is pending or once the genre has all its items.
            if (firstVisibleItem > totalItemCount - 8 && !downloadingItems && !genres.get(selectedGenrePosition).hasAllItems) {
                ArchiveNetworking.getContentByGenre(genres.get(selectedGenrePosition).genreItems.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    public AbsListView.OnScrollListener seriesScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > totalItemCount - 8 && !downloadingItems && !genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).hasAllSeasons) {
                // Paging for seasons, offset by the number of seasons already loaded.
                ArchiveNetworking.getContentForSeries(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    public AbsListView.OnScrollListener seasonScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > totalItemCount - 8 && !downloadingItems && !genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).hasAllProgrammes) {
                // Paging for programmes, offset by the number of programmes already loaded.
                ArchiveNetworking.getContentForSeason(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    // =================================================================================================
    // OnClick listener
    // =================================================================================================
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves the video area and all control buttons and picks the action by
            // view id. Every button press also restarts the hide timer through showControls.
            switch (view.getId()){
                case R.id.tv_layout:
                    // To hide at once, the pending delayed hide is cancelled and the same runnable
                    // is posted to run now.
                    if (isControlsShow) {
                        handler.removeCallbacks(hideControls);
                        handler.post(hideControls);
                    } else {
                        showControls();
                    }
                    break;
                case R.id.play_pause_button:
                    showControls();
                    // Pause calls stop() and resume calls prepare(), and progress polling stops
                    // while paused. The button does nothing until the first READY.
                    if (isVideoPlaying) {
                        if (!isPaused) {
                            isPaused = true;
                            player.stop();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                            handler.removeCallbacks(updateProgress);
                        } else {
                            isPaused = false;
                            player.prepare();
                            playPauseButton.setImageResource(R.drawable.ic_pause);
                            handler.post(updateProgress);
                        }
                    }
                    break;
                case R.id.fullscreen_button:
                    showControls();
                    // The fullscreen button switches to the opposite watch mode.
                    if (isTvFullscreen) {
                        setPortraitWatch();
                    } else {
                        setLandscapeWatch();
                    }
                    break;
                case R.id.language_button:
                    showControls();
                    // Changing the language needs the player's tracks, so it only runs while
                    // playing.
                    if (isVideoPlaying) {
                        changeLanguage();
                    }
                    break;
                case R.id.aspect_ratio_button:
                    showControls();
                    // The aspect modes use originalAspectRatio from onVideoSizeChanged, so they
                    // also wait for playback.
                    if (isVideoPlaying) {
                        changeAspectRatio();
                    }
                    break;
            }
        }
    };

    // =================================================================================================
    // Hide controls layout runnable
    // =================================================================================================
    private Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            // Fades the overlay, info and the two label views to transparent over 250 ms.
            isControlsShow = false;
            controlsLayout.animate().alpha(0).setDuration(250);
            audioTrackTextView.animate().alpha(0).setDuration(250);
            qualityTextView.animate().alpha(0).setDuration(250);
            // The listener is set only on infoLayout's fade. At its end the views become
            // INVISIBLE, so they stop taking touches.
            infoLayout.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    controlsLayout.setVisibility(View.INVISIBLE);
                    infoLayout.setVisibility(View.INVISIBLE);
                    audioTrackTextView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    };

    // =================================================================================================
    // Update progress runnable
    // =================================================================================================
    private  Runnable updateProgress = new Runnable() {
        public void run() {
            // The seek bar follows the position in milliseconds. The label shows the wall-clock
            // time: a fromPlayDate of 20:00:00 plus 90000 ms reads 20:01:30.
            seekBar.setProgress((int) player.getCurrentPosition());
            Date actualTime = new Date(fromPlayDate.getTime() + player.getCurrentPosition());
            actualStartTextView.setText(outputFormat.format(actualTime));

            // Posts itself again every 500 ms until removeCallbacks cancels it.
            handler.postDelayed(this, 500);
        }
    };

    // =================================================================================================
    // SeekBar listener
    // =================================================================================================
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only while dragging does the label preview the time at the thumb; programmatic
            // progress updates are ignored here.
            if (trackingTouch) {
                Date actualTime = new Date(fromPlayDate.getTime() + seekBar.getProgress());
                actualStartTextView.setText(outputFormat.format(actualTime));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops polling and the hide timer so neither overwrites the thumb or hides the bar
            // mid-drag.
            handler.removeCallbacks(updateProgress);
            handler.removeCallbacks(hideControls);
            trackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the chosen millisecond and restarts the 4 s hide timer through
            // showControls.
            player.seekTo(seekBar.getProgress());
            showControls();
            trackingTouch = false;
        }
    };

    // =================================================================================================
    // Show controls layout
    // =================================================================================================
    public void showControls () {
        // show controls
        isControlsShow = true;
        // alphaBy(1) adds 1 to the current alpha, so from the 0 left by hideControls the views end
        // fully opaque.
        controlsLayout.animate().alphaBy(1).setDuration(250);
        infoLayout.animate().alphaBy(1).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The views are made visible at the start because hideControls left them
                // INVISIBLE.
                controlsLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // hide controls
        handler.removeCallbacks(hideControls);
        // Restarts the timer, so the overlay hides 4000 ms after the latest interaction.
        handler.postDelayed(hideControls, 4000);
    }

    // =============================================================================================
    // Check orientation
    // =============================================================================================
    private boolean isLandscape(int orientation) {
        // Within 20 degrees of 90 or 270, turned either way; upside down (180) is not landscape.
        // OrientationEventListener's unknown value of -1 matches neither test.
        return orientation >= 70 && orientation < 110 || orientation >= 250 && orientation < 290;
    }

    private boolean isPortrait(int orientation) {
        // Portrait means within 20 degrees of 0/360. Angles from 20 to 69 and from 290 to 339
        // match neither test, so the mode does not flip back and forth near the boundary.
        return orientation >= (360 - threshold) && orientation <= 360 || orientation >= 0 && orientation < threshold;
    }

    // =================================================================================================
    // Set landscape watching
    // =================================================================================================
    public void setLandscapeWatch () {
        // From API 19 the sticky immersive flag keeps the bars hidden again after the user swipes
        // them into view; older versions only hide the status and navigation bars.
        if (Build.VERSION.SDK_INT >= 19){
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN// 4 hide status bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 2 hide navigation bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 4096
            );
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN // 4
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // 2
        }

        // Sensor landscape allows both landscape directions.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // landscape
        ((MainActivity)getActivity()).hideActionBar();

        // Read by the orientation listener and by changeAspectRatioMargins to pick the size
        // source.
        isTvFullscreen = true;

        // resize surfaceView
        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        // Fills the screen; because these are MATCH_PARENT rather than pixels,
        // changeAspectRatioMargins reads the real display size in this mode.
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        playerLayout.setLayoutParams(lp);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // force to change

        fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_black); // set proper icon
    }

    // =================================================================================================
    // Set portrait watching
    // =================================================================================================
    public void setPortraitWatch () {
        // Undoes the fullscreen: shows the system bars, asks for sensor portrait, clears
        // FLAG_FULLSCREEN and shows the action bar again.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // force to change
        ((MainActivity)getActivity()).showActionBar();

        // resize surfaceView
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Same 16:9 formula as onCreateView, here written into the layout params of playerLayout.
        // The screen may still be landscape while it turns, so the portrait width is the shorter side.
        int width = Math.min(size.x, size.y);
        isTvFullscreen = false;
        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        lp.height = (width / 16) * 9;
        lp.width = width;

        fullScreenButton.setImageResource(R.drawable.ic_fullscreen_black); // set proper icon
    }

    // =============================================================================================
    // Change audio track
    // =============================================================================================
    public void changeLanguage() {
        // Cycles through the tracks of group 1. With 3 tracks, selections go 0, 1, 2, 0 and the
        // label shows 1/3, 2/3, 3/3. A single track only shows 1/1 without switching.
        int numberOfTracks = player.getTrackCount(CustomPlayer.TYPE_AUDIO);
        // only one audio track available
        if (numberOfTracks == 1) {
            audioTrackTextView.setText("1/1");
        // else switch to the next audio track
        } else {
            if (selectedAudioTrack + 1 < numberOfTracks) {
                selectedAudioTrack++;
            } else {
                selectedAudioTrack = 0;
            }

            player.setSelectedTrack(CustomPlayer.TYPE_AUDIO, selectedAudioTrack);

            audioTrackTextView.setText((selectedAudioTrack + 1) + "/" + numberOfTracks);
        }
        // Fades the track label in, making it visible at the start; hideControls fades it out
        // again later.
        audioTrackTextView.animate().alphaBy(1).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                audioTrackTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    // =============================================================================================
    // Change aspect ratio
    // =============================================================================================
    public void changeAspectRatio() {
        String text = null;

        // Steps through the five modes and wraps from 4 back to 0.
        if (aspectRatio < 4) {
            aspectRatio++;
        } else {
            aspectRatio = 0;
        }

        // Only zoom (2) applies the enlarged margins; every other mode removes them if they are
        // set.
        switch (aspectRatio) {
            case 0:
                videoFrame.setAspectRatio(originalAspectRatio);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                text = getString(R.string.original);
                break;
            case 1:
                videoFrame.setAspectRatio(0);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                text = getString(R.string.fullscreen);
                break;
            case 2:
                videoFrame.setAspectRatio(originalAspectRatio);
                if (!aspectRatioChangedMargins) {
                    changeAspectRatioMargins(true);
                }
                text = getString(R.string.zoom);
                break;
            case 3:
                videoFrame.setAspectRatio(16f / 9);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                text = getString(R.string.ratio_16_9);
                break;
            case 4:
                videoFrame.setAspectRatio(4f / 3);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                text = getString(R.string.ratio_4_3);
                break;
        }
        // Shows the new mode's name in qualityTextView, which hideControls fades out with the rest
        // of the overlay.
        qualityTextView.setText(text);
        qualityTextView.animate().alphaBy(1).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                qualityTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    // =============================================================================================
    // Change video frame margins so the zoomed video overflows the player area
    // =============================================================================================
    public void changeAspectRatioMargins(boolean change) {
        // Zoom enlarges videoFrame past its parent with negative margins. The frame's height is
        // set to the 4:3 height for the width, and its width grows to 16:9 of that height.
        int horizontalMargin = 0;
        int verticalMargin = 0;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)videoFrame.getLayoutParams();

        if (change) {
            int width = 0;
            int height = 0;

            // In fullscreen the player's params are MATCH_PARENT, so the real display size
            // including system bars is used; windowed mode uses the pixel sizes in playerLayout's
            // params.
            if (isTvFullscreen) {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                assert wm != null;
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                width = size.x;
                height = size.y;
            } else {
                ViewGroup.LayoutParams playerLp = playerLayout.getLayoutParams();
                width = playerLp.width;
                height = playerLp.height;
            }

            // Windowed 1080x603: fittedHeight = 270*3 = 810, so verticalMargin = (810-603)/2 =
            // 103; fittedWidth = 90*16 = 1440, so horizontalMargin = (1440-1080)/2 = 180.
            int fittedHeight = (width / 4) * 3;
            verticalMargin = (fittedHeight - height) / 2;

            int fittedWidth = (fittedHeight / 9) * 16;
            horizontalMargin = (fittedWidth - width) / 2;
            // Negative margins let the frame extend past the player area on all four sides, so the
            // edges of the picture are cropped.
            lp.setMargins(-horizontalMargin, -verticalMargin, -horizontalMargin, -verticalMargin);
            aspectRatioChangedMargins = true;
        } else {
            // Restores the frame to the bounds of the player area.
            lp.setMargins(0, 0, 0, 0);
            aspectRatioChangedMargins = false;
        }
        videoFrame.setLayoutParams(lp);
    }
}
