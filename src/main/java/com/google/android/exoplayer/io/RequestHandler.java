/*
 * Sends JSON requests to an API endpoint and returns its JSON replies, encrypting each request
 * with an AES key derived from a password. A constructor builds the endpoint URL from a hash of
 * the login and the key from a hash of the password. handleRequest adds device details when a
 * context was given, writes a random IV followed by the deflated, encrypted request, and reads
 * back a reply in the same framing through getDataInputStream and convertStreamToString. Helpers
 * return the first non-loopback IP address and read a file download to its end.
 */
package com.google.android.exoplayer.io;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {

    private SecretKeySpec key;
    private URL apiUrl;
    private Context context;

    public RequestHandler(String apiUrl, String login, String password, Context context) {
        try {
            if(apiUrl.contains("://")) {
                this.apiUrl = new URL(apiUrl + "/api.php?id=" + SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + login + "HASH_SALT_SUFFIX_PLACEHOLDER"));
            } else {
                this.apiUrl = new URL("http://" + apiUrl + "/api.php?id=" + SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + login + "HASH_SALT_SUFFIX_PLACEHOLDER"));
            }
            // Key derivation matches the one in QuavebexURLConnection: SHA-256 over the bytes of
            // the salted password hash, giving a 32-byte AES key.
            String passwordHash = SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + password + "HASH_SALT_SUFFIX_PLACEHOLDER");
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            assert passwordHash != null;
            byte[] key = digest.digest(passwordHash.getBytes());
            this.key = new SecretKeySpec(key, "AES");
            // Set last, so a malformed URL leaves context null and later requests carry no device
            // info.
            this.context = context;
        } catch (MalformedURLException | NoSuchAlgorithmException e) {
            // Errors are only printed, and the fields they would have set stay null.
            e.printStackTrace();
        }
    }

    /**
     * Appends "?id=" straight to apiUrl, so it must already be the full endpoint; with no context,
     * requests carry no device info.
     */
    public RequestHandler(String apiUrl, String login, String password) {
        try {
            this.apiUrl = new URL(apiUrl + "?id=" + SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + login + "HASH_SALT_SUFFIX_PLACEHOLDER"));
            String passwordHash = SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + password + "HASH_SALT_SUFFIX_PLACEHOLDER");
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] key = digest.digest(passwordHash.getBytes());
            this.key = new SecretKeySpec(key, "AES");
        } catch (MalformedURLException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public SecretKeySpec getKey() {
        return key;
    }

    /**
     * Returns null when JSON or cipher setup fails, and the error is printed. Network errors,
     * including a short IV, reach the caller as IOException.
     */
    public JSONObject handleRequest(JSONObject request) throws IOException {
        JSONObject object = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection)apiUrl.openConnection();
            urlConnection.setDoOutput(true);
            // Limits only the connect step, to 8 seconds.
            urlConnection.setConnectTimeout(8000);

            // a handler made without a context has no device to describe
            if(!request.has("device") && context != null) {
                request.put("device", getDeviceInfo());
            }
            // A new random IV for each request, written unencrypted before the ciphertext.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            BufferedOutputStream bufferedStream = new BufferedOutputStream(urlConnection.getOutputStream());
            bufferedStream.write(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));

            OutputStream outputStream  = new CipherOutputStream(bufferedStream, cipher);
            // Deflate runs before encryption; close completes both streams and the final padded
            // block, then closes the connection's output stream.
            DeflaterOutputStream compressedStream = new DeflaterOutputStream(outputStream);
            compressedStream.write(request.toString().getBytes());
            compressedStream.close();
            // An empty reply string from a failed read makes the JSONObject constructor throw,
            // which ends in a null return.
            object = new JSONObject(convertStreamToString(getDataInputStream(urlConnection.getInputStream()), urlConnection));
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | JSONException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Joins lines without their breaks and disconnects the given connection after reading; any
     * exception yields "" and skips the disconnect.
     */
    public String convertStreamToString(InputStream is, HttpURLConnection urlConnection) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            urlConnection.disconnect();
            result = sb.toString();
        } catch (Exception e) {
        }
        return result;
    }

    // The response starts with a 16-byte IV, followed by the encrypted, deflated body
    private InputStream getDataInputStream(InputStream is) throws IOException {
        byte[] iv = new byte[16];
        InflaterInputStream inflaterInputStream = null;
        try {
            // readFully needs all 16 IV bytes and throws EOFException, an IOException, if the
            // stream ends first.
            new DataInputStream(is).readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));

            CipherInputStream cipherInputStream = new CipherInputStream(is, cipher);
            inflaterInputStream = new InflaterInputStream(cipherInputStream);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return inflaterInputStream;
    }

    /**
     * Needs a non-null context. The package lookup runs first, so if it fails the returned object
     * is empty.
     */
    public JSONObject getDeviceInfo() {
        JSONObject object = new JSONObject();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            object.put("vendor", Build.MANUFACTURER);
            object.put("model", Build.MODEL);
            object.put("os_version", Build.VERSION.RELEASE);
            object.put("app_version", pInfo.versionName);
            object.put("type", "phone");
            object.put("os", "Android");
            object.put("service", "MOBILE");
            object.put("id", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Returns the host address of the first non-loopback address in interface enumeration order,
     * which may be IPv4 or IPv6. Returns null if there is none or listing the interfaces fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch(SocketException ignored) {}
        return null;
    }

    /**
     * Reads the response body in 1024-byte chunks until read returns 0 or -1; the bytes are
     * counted but neither kept nor returned.
     */
    public void downloadFile(String urlAdr) throws IOException {
        URL url = new URL(urlAdr);
        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
        httpConn.setDoInput(true);
        InputStream is = httpConn.getInputStream();

        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        while (true) {
            int bufferLength = is.read(buffer);
            if (bufferLength <= 0) {
                break;
            }
            bytesRead += bufferLength;
        }
        is.close();
        httpConn.disconnect();
    }
}
