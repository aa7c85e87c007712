/*
 * Lets URL objects open QuavebexURLConnection instances, passing each one the Android context and
 * API host it needs to request a content key for that URL.
 */
package com.google.android.exoplayer.io;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class QuavebexURLStreamHandler extends URLStreamHandler {

	Context context;
	String apiIp;

	public QuavebexURLStreamHandler(Context c, String apiIp) {
		context = c;
		this.apiIp = apiIp;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new QuavebexURLConnection(u, context, apiIp);
	}
}
