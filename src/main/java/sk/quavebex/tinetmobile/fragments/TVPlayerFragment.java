/*
 * Shows one channel's HLS stream in a SurfaceView, using a CustomPlayer that is built from the
 * channel's stream URL and attached to the view's surface. The owning TVFragment and this
 * fragment's channel must be set before the view is created. onResume starts playback through
 * playChannel, and onStop releases the player. Player state callbacks update the progress bar, the
 * play/pause buttons and the archive seek bar held by TVFragment. Aspect-ratio, audio-track and
 * quality changes are driven from TVFragment and show their result in its text views.
 */
package sk.quavebex.tinetmobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.util.List;
import java.util.Map;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Channel;
import sk.quavebex.tinetmobile.data.Stream;
import sk.quavebex.tinetmobile.player.CustomPlayer;
import sk.quavebex.tinetmobile.player.HlsRendererBuilder;

/**
 * Komponent pre sledovanie TV
 */
public class TVPlayerFragment extends Fragment implements SurfaceHolder.Callback, CustomPlayer.Listener,
        CustomPlayer.CaptionListener, CustomPlayer.Id3MetadataListener,
        AudioCapabilitiesReceiver.Listener, View.OnClickListener {

    /**
     * Created lazily by preparePlayer and set back to null by releasePlayer, so every callback
     * that touches it checks for null first.
     */
    public CustomPlayer player;
    public AudioCapabilities audioCapabilities;
    /**
     * Display mode: 0 original, 1 fullscreen, 2 zoom, 3 16:9, 4 4:3. It is reset from the activity
     * default on each video size change and advanced by changeAspectRatio.
     */
    private int aspectRatio = 0;
    /**
     * Set when a new player is created and after an error, so that the next preparePlayer call
     * runs prepare again on the existing player.
     */
    public boolean playerNeedsPrepare;
    /**
     * The URL actually being played; defaultContentUri only holds the string for the activity's
     * default quality, which playChannel parses into this field.
     */
    public Uri contentUri;
    public String defaultContentUri;
    public AspectRatioFrameLayout videoFrame;
    public SurfaceView surfaceView;
    public RelativeLayout tvLayout;
    /**
     * onStop releases the player only while this is true.
     */
    public boolean shouldReleasePlayer = true;
    public boolean isVideoPlaying;
    /**
     * Width-to-height ratio of the decoded video, corrected by its pixel aspect; used by the
     * original and zoom modes.
     */
    private float originalAspectRatio;
    private ImageView adultImageView;
    public Channel channel;
    /**
     * Records whether negative zoom margins are currently applied, so that they are added or
     * removed only once.
     */
    public boolean aspectRatioChangedMargins = false;
    private int selectedAudioTrack = 0;
    public TVFragment tvFragment;
    private View rootView;
    ProgressBar videoProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's channel and tvFragment fields must already be set here, because the
        // stream URL and the radio background are read from them during view creation.
        rootView = inflater.inflate(R.layout.fragment_tvplayer, container, false);
        videoFrame = (AspectRatioFrameLayout) rootView.findViewById(R.id.surfaceFrame);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        tvLayout = (RelativeLayout) rootView.findViewById(R.id.tv_layout);
        tvLayout.setOnClickListener(this);
        videoProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        adultImageView = (ImageView) rootView.findViewById(R.id.adult_bg_imageView);
        int streamQuality = ((MainActivity) getActivity()).defaultStreamQuality;
        defaultContentUri = channel.streams.getStreamWithMark(streamQuality).getUrl();
        if (defaultContentUri.contains("hls://")) {
            defaultContentUri = defaultContentUri.replace("hls://", "http://");
        }
        setRadioBg(tvFragment.radioBgVisibility);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // po navrate sa spusti kanal, ak je prave vybrany
        if (tvFragment.channels.get(tvFragment.channelPosition).name.equals(channel.name)) {
            playChannel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shouldReleasePlayer) {
            releasePlayer();
        }
    }


    // SurfaceHolder.Callback Metody

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear after the player already exists, so it is handed over here;
        // preparePlayer also sets it for the opposite order.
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
        // Clears the surface synchronously so the player stops drawing to it before the surface
        // goes away.
        if (player != null) {
            player.blockingClearSurface();
        }
    }


    // CustomPlayer listener metody

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {

    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                videoProgressBar.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.bg_imageView).setVisibility(View.GONE);
                break;
            // In the idle state the spinner is hidden and the activity shows its cannot-play
            // message, which the READY branch below hides again.
            case ExoPlayer.STATE_IDLE:
                videoProgressBar.setVisibility(View.GONE);
                ((MainActivity) getActivity()).showMessage(getString(R.string.message_not_play));
                break;
        }
        // READY marks the video as playing. For archive playback, the first READY after start
        // seeks to tvFragment.fromStart exactly once, guarded by firstStart. It then sizes the
        // seek bar to the duration in milliseconds and starts the progress updater.
        if (playbackState == ExoPlayer.STATE_READY ) {
            videoProgressBar.setVisibility(View.GONE);
            tvFragment.playPauseButton.setImageResource(R.drawable.ic_pause);
            isVideoPlaying = true;
            if (tvFragment.isArchivePlaying) {
                if (tvFragment.firstStart) {
                    player.seekTo(tvFragment.fromStart);
                    tvFragment.firstStart = false;
                }
                tvFragment.playPauseArchiveButton.setImageResource(R.drawable.ic_pause);
                tvFragment.seekBar.setMax((int) player.getDuration());
                tvFragment.seekBar.setOnSeekBarChangeListener(tvFragment.seekBarChangeListener);
                // postavi progress bar na novu prehravanu poziciu
                tvFragment.handler.post(tvFragment.updateProgress);
            }
            ((MainActivity) getActivity()).hideMessage();
        }
    }

    @Override
    public void onError(Exception e) {
        // The player is not released on error; only the prepare flag is set, so a later
        // preparePlayer call re-prepares the same instance.
        playerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthAspectRatio) {
        // Example: 1280x720 with pixel ratio 1 gives 1.777. When the height is 0 the float
        // division is not finite, so the original mode uses 1 instead.
        originalAspectRatio = width * pixelWidthAspectRatio / height;
        aspectRatio = ((MainActivity) getActivity()).defaultAspectRatio;
        // zoom margins stay only in zoom
        if (aspectRatio != 2 && aspectRatioChangedMargins) {
            changeAspectRatioMargins(false);
        }
        switch (aspectRatio) {
            // Original
            case 0:
                videoFrame.setAspectRatio(height == 0 ? 1 : originalAspectRatio);
                break;

            // Fullscreen
            case 1:
                videoFrame.setAspectRatio(0);
                break;

            // Zoom
            case 2:
                videoFrame.setAspectRatio(originalAspectRatio);
                if (!aspectRatioChangedMargins) {
                    changeAspectRatioMargins(true);
                }
                break;

            // 16:9
            case 3:
                videoFrame.setAspectRatio(16.0f / 9);
                break;

            // 4:3
            case 4:
                videoFrame.setAspectRatio(4.0f / 3);
                break;
        }
    }


    // AudioCapabilitiesReceiver.Listener metody

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // The field starts out null, so the first notification always counts as a change. That
        // forces a release and a rebuild; otherwise the existing player is only un-backgrounded.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (player == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer();
        } else if (player != null) {
            player.setBackgrounded(false);
        }
    }

    public HlsRendererBuilder createRenderer() {
        String userAgent = Util.getUserAgent(this.getActivity(), "Exo playerTest");
        // The renderer builder takes the current contentUri, so a new player must be created
        // whenever that URI changes.
        return new HlsRendererBuilder(this.getActivity(), userAgent, contentUri.toString());
    }

    /**
     * Does nothing until contentUri is set. Otherwise it creates and wires a player if there is
     * none, prepares it when flagged, attaches the surface and starts playback as soon as the
     * player is ready.
     */
    public void preparePlayer() {
        if (contentUri != null) {
            if (player == null) {
                player = new CustomPlayer(createRenderer());
                player.addListener(this);
                player.setCaptionListener(this);
                player.setMetadataListener(this);
                playerNeedsPrepare = true;
            }
            if (playerNeedsPrepare) {
                player.prepare();
                playerNeedsPrepare = false;
            }
            // releasePlayer paints the surface black, so the background is cleared here to let the
            // video show through.
            surfaceView.setBackground(null);
            player.setSurface(surfaceView.getHolder().getSurface());
            player.setPlayWhenReady(true);
        }
    }

    public void releasePlayer() {
        if (player != null) {
            // The frame and surface are painted black so no stale frame stays visible after the
            // player is gone.
            videoFrame.setBackgroundColor(Color.parseColor("#000000"));
            surfaceView.setBackgroundColor(Color.parseColor("#000000"));
            player.release();
            player = null;
        }
    }


    /**
     * Pouzite pre zmenu objektu videa v neplnoformatovom obrazku tak, aby vyplnal obazovku
     * @param add true roztiahne video zapornymi okrajmi, false okraje zrusi
     */
    public void changeAspectRatioMargins(boolean add) {
        if (videoFrame != null) {
            // The zoom fills the area by pushing the frame out with negative margins taken from
            // the layout size. Example: 1920x1080 gives heightScreen 1440, verticalMargin 180,
            // zoomedWidth 2560, horizontalMargin 320, so the margins become -320, -180, -320,
            // -180.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
            if (add) {
                int width, height;
                int heightScreen, verticalMargin, zoomedWidth, horizontalMargin;
                // In fullscreen the real display size is used, system bars included; otherwise the
                // measured width and the layout-params height of tvLayout are used.
                if (MainActivity.isTvFullscreen) {
                    // ziska sirku a vysku displeja
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    assert wm != null;
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getRealSize(size);
                    width = size.x;
                    height = size.y;
                }
                else {
                    ViewGroup.LayoutParams parentParams = tvLayout.getLayoutParams();
                    width = tvLayout.getWidth();
                    Log.i("Aspect", "width = " + width);
                    height = parentParams.height;
                    Log.i("Aspect", "height = " + height);
                }

                // vysku vypocita ako sirku / 4 * 3
                heightScreen = width / 4 * 3;
                verticalMargin = ( heightScreen - height) / 2;
                zoomedWidth = heightScreen / 9 * 16;
                horizontalMargin = ( zoomedWidth - width) / 2;
                lp.setMargins(-horizontalMargin, -verticalMargin, -horizontalMargin, -verticalMargin);
                aspectRatioChangedMargins = true;
            } else {
                lp.setMargins(0, 0, 0, 0);
                aspectRatioChangedMargins = false;
            }
            videoFrame.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.tv_layout:
                tvFragment.clickOnPlayer();
                break;
        }
    }

    public void playChannel() {
        // An adult channel is blocked, and only the adult picture is shown, when the activity does
        // not allow adult playback and its lock is active.
        if (channel.adult && !((MainActivity) getActivity()).playAdult && ((MainActivity) getActivity()).activeLock) {
            adultImageView.setVisibility(View.VISIBLE);
        }
        else {
            contentUri = Uri.parse(defaultContentUri);
            SharedPreferences prefs = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences",
                    Context.MODE_PRIVATE);
            // Autoplay defaults to true. When it is off, the URI is still set but the player is
            // not prepared, and the controls are shown so playback can be started by hand.
            boolean autoplay = prefs.getBoolean("autoplay", true);
            if (autoplay) preparePlayer();
            else tvFragment.showControls(false);
            if (adultImageView.getVisibility() == View.VISIBLE) {
                adultImageView.setVisibility(View.GONE);
            }
        }
    }

    public void changeLanguage() {
        // Cycles through the audio tracks and wraps to the first. Example: with 3 tracks and track
        // 2 selected, it goes to 0 and shows "1/3". A single track is never reselected and just
        // shows "1/1".
        int audioTracks = player.getTrackCount(CustomPlayer.TYPE_AUDIO);
        String languageText;
        if (audioTracks == 1) {
            languageText = "1/1";
        }
        else {
            if (selectedAudioTrack + 1 < audioTracks) {
                selectedAudioTrack++;
            }
            else {
                selectedAudioTrack = 0;
            }
            player.setSelectedTrack(CustomPlayer.TYPE_AUDIO, selectedAudioTrack);
            languageText = (selectedAudioTrack+1) + "/" + audioTracks;
        }
        tvFragment.audioTrackTextView.setText(languageText);
        tvFragment.animateTextView(tvFragment.audioTrackTextView);
    }

    public void changeStreamQuality() {
        // With one stream only its quality label is shown. Otherwise the stream after the current
        // URL is chosen and the player is fully rebuilt, because the renderer is bound to one URL.
        if (channel.streams.getCount() == 1) {
            tvFragment.qualityTextView.setText(channel.streams.streams.get(0).getQuality());
        }
        else {
            Stream stream = channel.streams.getNextStream(contentUri.toString());
            tvFragment.qualityTextView.setText(stream.getQuality());
            releasePlayer();
            String url = stream.getUrl();
            if (url.contains("hls://")) {
                url = url.replace("hls://", "http://");
            }
            contentUri = Uri.parse(url);
            preparePlayer();
        }
        tvFragment.animateTextView(tvFragment.qualityTextView);
    }

    public void changeAspectRatio() {
        // Steps through the five modes and wraps from 4 back to 0. Unlike onVideoSizeChanged, it
        // removes zoom margins in every non-zoom mode and shows the new mode's name.
        if (aspectRatio < 4) {
            aspectRatio++;
        }
        else {
            aspectRatio = 0;
        }
        String aspectRatioText;
        switch (aspectRatio) {
            // Original
            case 0:
                videoFrame.setAspectRatio(originalAspectRatio);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                aspectRatioText = getString(R.string.original);
                break;

            // Fullscreen
            case 1:
                videoFrame.setAspectRatio(0);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                aspectRatioText = getString(R.string.fullscreen);
                break;

            // Zoom
            case 2:
                videoFrame.setAspectRatio(originalAspectRatio);
                if (!aspectRatioChangedMargins) {
                    changeAspectRatioMargins(true);
                }
                aspectRatioText = getString(R.string.zoom);
                break;

            // 16:9
            case 3:
                videoFrame.setAspectRatio(16.0f / 9);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                aspectRatioText = getString(R.string.ratio_16_9);
                break;

            // 4:3
            case 4:
                videoFrame.setAspectRatio(4.0f / 3);
                if (aspectRatioChangedMargins) {
                    changeAspectRatioMargins(false);
                }
                aspectRatioText = getString(R.string.ratio_4_3);
                break;

            default:
                aspectRatioText = null;
        }
        tvFragment.qualityTextView.setText(aspectRatioText);
        tvFragment.animateTextView(tvFragment.qualityTextView);
    }

    public void setRadioBg(boolean show) {
        // Shows or hides the radio background picture, changing the visibility only when it
        // differs from the requested state.
        ImageView radioImageView = (ImageView) rootView.findViewById(R.id.radio_bg_imageView);
        if (show) {
            if (radioImageView.getVisibility() != View.VISIBLE) {
                radioImageView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (radioImageView.getVisibility() != View.GONE) {
                radioImageView.setVisibility(View.GONE);
            }
        }
    }
}
