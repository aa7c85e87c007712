package sk.quavebex.tinetmobile.player;

import android.content.Context;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.io.QuavebexURLStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sk.quavebex.tinetmobile.MainActivity;

/**
 * Zostavi renderer pre HLS stream na url. Kluc sifrovaneho streamu (#EXT-X-KEY) sa otvori cez
 * QuavebexURLStreamHandler, ktory si ho vypyta od API (GetContentKey).
 */
public class HlsRendererBuilder implements TrackRenderer.KeyLoader {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final String apiIp;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        apiIp = ((MainActivity) context).apiIp;
    }

    public TrackRenderer buildRenderer(CustomPlayer player) {
        return new TrackRenderer(url, userAgent, this, player);
    }

    // vola sa na vlakne, ktore nacitava stream; bez kluca sa stream neprehra
    @Override
    public byte[] load(String keyUri) throws IOException {
        URL keyUrl = new URL(new URL(url), keyUri, new QuavebexURLStreamHandler(context, apiIp));
        InputStream stream = keyUrl.openStream();
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        byte[] buffer = new byte[16];
        for (int n; (n = stream.read(buffer)) != -1; ) {
            key.write(buffer, 0, n);
        }
        return key.toByteArray();
    }
}
