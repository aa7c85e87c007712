/*
 * Shows a plugin's details in a dialog and registers or unregisters it through Networking, with a
 * live preview of its sources. Given a Plugin, it builds a public layout with name, description,
 * per-type source counts and a source list; tapping a source points contentUri at its url and
 * rebuilds a CustomPlayer with an HLS renderer drawing into a SurfaceView. Given null, it shows a
 * private layout where the user types an id to register. The dialog itself receives surface,
 * player-state, video-size and audio-capability callbacks, which all act on the shared player and
 * view fields, and it releases the player on stop.
 */
package sk.quavebex.tinetmobile.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.util.List;
import java.util.Map;

import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.Plugin;
import sk.quavebex.tinetmobile.data.PluginChannelAdapter;
import sk.quavebex.tinetmobile.data.PluginSource;
import sk.quavebex.tinetmobile.fragments.PluginFragment;
import sk.quavebex.tinetmobile.networking.Networking;
import sk.quavebex.tinetmobile.player.CustomPlayer;
import sk.quavebex.tinetmobile.player.HlsRendererBuilder;

public class PluginDialog extends Dialog implements SurfaceHolder.Callback, CustomPlayer.Listener, CustomPlayer.CaptionListener,
        CustomPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {


    /**
     * Kept to read string resources for the button label and the channel counts, and to build the
     * renderer's user agent.
     */
    private Context context;
    /**
     * Shared by the cancel and add buttons of both layouts. In the public layout the add button
     * registers the plugin by its id or, when add is false, unregisters it from pluginCategory; in
     * the private layout it registers whatever id was typed. Every path through either button
     * closes the dialog.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_plugin_button:
                    if (plugin != null) {
                        if (add)
                            Networking.registerPlugins(pluginFragment, plugin.id, null);
                        else
                            Networking.unregisterPlugins(pluginFragment, pluginCategory, plugin.id);
                    } else {
                        EditText idEditText = (EditText) findViewById(R.id.id_editText);
                        String id = idEditText.getText().toString();
                        Networking.registerPlugins(pluginFragment, null, id);
                    }
                    dismiss();
                    break;
                case R.id.cancel_button:
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Null selects the private, type-an-id layout; otherwise the public layout and the preview are
     * built from this plugin.
     */
    private Plugin plugin;
    private PluginFragment pluginFragment;
    /**
     * Passed only to the unregister call.
     */
    private int pluginCategory;
    /**
     * True for install, false for uninstall; it also chooses the button label.
     */
    private boolean add;
    /**
     * Switching source makes the chosen source's url the new contentUri, then releases the old
     * player before preparing a new one, because createRenderer reads the URI only when a player
     * is built. Sources with typeId 2 also show the radio background image; all others hide it.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            contentUri = Uri.parse(plugin.sources.get(position).url);
            if (plugin.sources.get(position).typeId == 2) {
                surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
                findViewById(R.id.radio_bg_imageView).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.radio_bg_imageView).setVisibility(View.GONE);
            }
            releasePlayer();
            preparePlayer();
        }
    };
    private ProgressBar videoProgressBar;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private CustomPlayer player;
    private AudioCapabilities audioCapabilities;
    /**
     * Set when a new player is built or after an error, so the next preparePlayer call runs
     * prepare again; cleared once prepare has run.
     */
    private boolean playerNeedsPrepare;
    private Uri contentUri;


    public PluginDialog(@NonNull Context context, Plugin plugin, PluginFragment fragment, boolean add, int pluginCategory) {
        super(context);
        this.context = context;
        this.plugin = plugin;
        this.pluginFragment = fragment;
        this.add = add;

        this.pluginCategory = pluginCategory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (plugin != null) {
            setContentView(R.layout.dialog_plugin_public_add);

            TextView titleTextView = (TextView) findViewById(R.id.title_textView);
            titleTextView.setText(plugin.name);

            TextView descriptionTextView = (TextView) findViewById(R.id.description_textView);

            // The literal string "null" is treated like a missing description, and the view is
            // hidden.
            if (plugin.description != null && !"null".equals(plugin.description)) {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(plugin.description);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }

            setChannelsInfo();

            ListView listView = (ListView) findViewById(R.id.listView);
            PluginChannelAdapter adapter = new PluginChannelAdapter(getContext(), plugin.sources);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemClickListener);

            videoProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            videoFrame = (AspectRatioFrameLayout) findViewById(R.id.surfaceFrame);
            surfaceView = (SurfaceView) findViewById(R.id.surface_view);
            surfaceView.getHolder().addCallback(this);
            // Places the video surface above the dialog's window so the preview is not drawn
            // behind it.
            surfaceView.setZOrderOnTop(true);

        } else {
            setContentView(R.layout.dialog_plugin_private_add);
        }

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(onClickListener);
        Button addPluginButton = (Button) findViewById(R.id.add_plugin_button);
        addPluginButton.setOnClickListener(onClickListener);
        // The same button serves both actions; only its label and the click branch depend on add.
        if (add)
            addPluginButton.setText(context.getString(R.string.button_plugin_dialog_private_install));
        else
            addPluginButton.setText(context.getString(R.string.button_plugin_dialog_private_uninstall));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here drops the player when the dialog stops, so no preview keeps playing after
        // it is gone.
        releasePlayer();
    }

    /**
     * Counts the sources by type string ("tv", "radio", "cam"; any other type is ignored) and
     * fills in each type's count and label. The label follows the count: 1 uses the _1 string, 2
     * to 4 the _2_4 string, and 5 or more the _5 string, so 3 radio sources show "3" with the 2_4
     * label.
     */
    private void setChannelsInfo() {
        int tvCount = 0;
        int radioCount = 0;
        int camCount = 0;

        for (int i = 0; i < plugin.sources.size(); i++) {
            PluginSource source = plugin.sources.get(i);
            switch (source.type) {
                case "tv":
                    tvCount++;
                    break;
                case "radio":
                    radioCount++;
                    break;
                case "cam":
                    camCount++;
                    break;
                default:
                    break;
            }
        }

        if (tvCount > 0) {
            findViewById(R.id.tv_layout).setVisibility(View.VISIBLE);
            TextView tvCountTextView = (TextView) findViewById(R.id.tv_count_textView);
            TextView tvTextTextView = (TextView) findViewById(R.id.tv_text_textView);
            tvCountTextView.setText(String.valueOf(tvCount));
            if (tvCount == 1) {
                tvTextTextView.setText(context.getString(R.string.text_plugin_channel_1));
            } else if (tvCount >= 2 && tvCount <= 4) {
                tvTextTextView.setText(context.getString(R.string.text_plugin_channel_2_4));
            } else {
                tvTextTextView.setText(context.getString(R.string.text_plugin_channel_5));
            }
        } else {
            findViewById(R.id.tv_layout).setVisibility(View.GONE);
        }
        if (radioCount > 0) {
            findViewById(R.id.radio_layout).setVisibility(View.VISIBLE);
            TextView radioCountTextView = (TextView) findViewById(R.id.radio_count_textView);
            TextView radioTextTextView = (TextView) findViewById(R.id.radio_text_textView);
            radioCountTextView.setText(String.valueOf(radioCount));
            if (radioCount == 1) {
                radioTextTextView.setText(context.getString(R.string.text_plugin_channel_1));
            } else if (radioCount >= 2 && radioCount <= 4) {
                radioTextTextView.setText(context.getString(R.string.text_plugin_channel_2_4));
            } else {
                radioTextTextView.setText(context.getString(R.string.text_plugin_channel_5));
            }
        } else {
            findViewById(R.id.radio_layout).setVisibility(View.GONE);
        }

        if (camCount > 0) {
            findViewById(R.id.cam_layout).setVisibility(View.VISIBLE);
            TextView camCountTextView = (TextView) findViewById(R.id.cam_count_textView);
            TextView camTextTextView = (TextView) findViewById(R.id.cam_text_textView);
            camCountTextView.setText(String.valueOf(camCount));
            if (camCount == 1) {
                camTextTextView.setText(context.getString(R.string.text_plugin_channel_1));
            } else if (camCount >= 2 && camCount <= 4) {
                camTextTextView.setText(context.getString(R.string.text_plugin_channel_2_4));
            } else {
                camTextTextView.setText(context.getString(R.string.text_plugin_channel_5));
            }
        } else {
            findViewById(R.id.cam_layout).setVisibility(View.GONE);
        }

        findViewById(R.id.tv_layout).setVisibility(View.GONE);
        findViewById(R.id.radio_layout).setVisibility(View.GONE);
        findViewById(R.id.cam_layout).setVisibility(View.GONE);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear before or after a player exists; if none exists yet,
        // preparePlayer attaches the surface itself later.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks until the player stops using the surface, since the surface must not be used
        // after this callback returns.
        if (player != null) {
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
        // The progress bar shows while preparing or buffering and hides when idle or ready; the
        // ended state and any others leave it unchanged.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                videoProgressBar.setVisibility(View.GONE);
                break;
            case ExoPlayer.STATE_PREPARING:
                videoProgressBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_BUFFERING:
                videoProgressBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_READY:
                videoProgressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // Only marks the player for re-preparing; playback is not retried until preparePlayer is
        // called again.
        playerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
        // The ratio is display width over height: 1280x720 with a pixel ratio of 1.0 gives about
        // 1.78. A zero height falls back to 1 so there is no division by zero.
        videoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // The player is rebuilt when none exists or when the capabilities differ from the stored
        // ones; otherwise the existing player is only taken out of background mode.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (player == null || audioCapabilitiesChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer();
        } else if (player != null) {
            player.setBackgrounded(false);
        }
    }

    /**
     * Reads contentUri, so that field must be set before a player is built.
     */
    private HlsRendererBuilder createRenderer() {
        String userAgent = Util.getUserAgent(context, "Exo playerTest");
        return new HlsRendererBuilder(context, userAgent, contentUri.toString());
    }

    /**
     * Builds the player only if none exists, registering this dialog for state, caption and
     * metadata callbacks, then runs prepare if needed. Clearing the surfaceView background undoes
     * the black set by releasePlayer so video frames are visible, and playback starts as soon as
     * the player is ready.
     */
    private void preparePlayer() {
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
        surfaceView.setBackground(null);
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player != null) {
            // Paints both views black so the area stays dark between releasing one player and the
            // next frame arriving.
            videoFrame.setBackgroundColor(Color.parseColor("#000000"));

            surfaceView.setBackgroundColor(Color.parseColor("#000000"));

            player.release();
            // Nulling the field lets preparePlayer and the surface callbacks tell that no player
            // exists.
            player = null;
        }
    }


}
