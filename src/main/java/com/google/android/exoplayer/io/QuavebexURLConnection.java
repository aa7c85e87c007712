/*
 * Fetches a content key over HTTP for the URL it is opened with, and hands the key bytes back as
 * the connection's input stream. Reading that stream runs getKey, which derives a login and an AES
 * key from the device's ANDROID_ID, posts an encrypted, deflated JSON request to the API host and
 * decodes the reply. getDataInputStream strips the reply's IV, then decrypts and inflates the
 * rest, and parseKey reads the "key" field. getKey must run before getDataInputStream, because it
 * sets the key field that decryption uses; convertStreamToString disconnects the shared
 * urlConnection once the reply is read.
 */
package com.google.android.exoplayer.io;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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

public class QuavebexURLConnection extends HttpURLConnection {

    /**
     * The full URL string this connection was opened for, sent to the API as the request's "id".
     */
    private String keyName;
    /**
     * Set by getKey on each call and read by getDataInputStream to decrypt the reply.
     */
    private SecretKeySpec key;
    private Context context;
    private HttpURLConnection urlConnection;
    private String apiIp;

    public QuavebexURLConnection(URL u, Context c, String apiIp) {
        super(u);
        keyName = u.toString();
        context = c;
        this.apiIp = apiIp;
    }


    /**
     * No-op: the request's own connection is closed in convertStreamToString after the reply is
     * read.
     */
    @Override
    public void disconnect() {

    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    /**
     * No-op: no network traffic happens until getInputStream is called.
     */
    @Override
    public void connect() throws IOException {

    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call sends a new key request rather than reusing an earlier result.
        return getKey();
    }

    // Requests the content key from the API and returns its raw bytes; a failure is an IOException
    public ByteArrayInputStream getKey() throws IOException {
        ByteArrayInputStream stream = null;
        try {
            // The device's ANDROID_ID serves as the login, and both the URL id and the AES key
            // derive from it.
            String login = Settings.Secure.getString(context.getContentResolver(),
                         Settings.Secure.ANDROID_ID);

            String password = MD5.getHashString("LOGIN_SALT_PLACEHOLDER" + login);
            String passwordHash = SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + password + "HASH_SALT_SUFFIX_PLACEHOLDER");
            String loginHash = SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + login + "HASH_SALT_SUFFIX_PLACEHOLDER");

            URL url = new URL("http://" + apiIp + "/api.php?id=" + loginHash);

            // The AES key is the SHA-256 digest of passwordHash's bytes: 32 bytes, so AES-256.
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] key = digest.digest(passwordHash.getBytes());

            this.key = new SecretKeySpec(key, "AES");

            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoOutput(true);
            // Bounds only the connect step, at 10 seconds; no read timeout is set here.
            urlConnection.setConnectTimeout(10000);

            JSONObject request = new JSONObject();
            request.put("function", "GetContentKey");
            request.put("id", keyName);
            request.put("device", getDeviceInfo());

            // A fresh random 16-byte IV for each request, sent in the clear ahead of the
            // ciphertext so the receiver can decrypt.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);

            BufferedOutputStream bufferedStream = new BufferedOutputStream(
                                                               urlConnection.getOutputStream());
            bufferedStream.write(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));

            OutputStream outputStream  = new CipherOutputStream(bufferedStream, cipher);
            // Data is deflated, then encrypted; closing the outermost stream finishes compression,
            // writes the final padded cipher block and closes the connection's output stream.
            DeflaterOutputStream compressedStream = new DeflaterOutputStream(outputStream);
            compressedStream.write(request.toString().getBytes());
            compressedStream.close();

            // If the first read of the reply yields fewer than 16 bytes, getDataInputStream
            // returns null and convertStreamToString returns "". The JSONException from parsing ""
            // then surfaces as an IOException.
            stream = new ByteArrayInputStream(parseKey(getDataInputStream(
                                                               urlConnection.getInputStream())));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | JSONException
                | InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw new IOException(e);
        }
        return stream;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and returns the HexHelper form in lower case, or null if
     * hashing fails.
     */
    public String getHashString(String curPass) {
        String hashPass = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] data = digest.digest(curPass.getBytes("UTF-8"));
            hashPass = HexHelper.toString(data).toLowerCase();
        } catch (
                NoSuchAlgorithmException|UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hashPass;
    }

    // The response starts with a 16-byte IV, followed by the encrypted, deflated body
    private InputStream getDataInputStream(InputStream is) throws IOException {
        byte[] iv = new byte[16];
        InflaterInputStream inflaterInputStream = null;
        try {
            // A single read must return all 16 IV bytes; otherwise the method returns null.
            int ivCount = is.read(iv, 0, 16);
            if(ivCount == 16) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

                CipherInputStream cipherInputStream = new CipherInputStream(is, cipher);
                inflaterInputStream = new InflaterInputStream(cipherInputStream);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return inflaterInputStream;
    }

    public JSONObject getDeviceInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put("vendor", Build.MANUFACTURER);
            object.put("model", Build.MODEL);
            object.put("version_os", Build.VERSION.RELEASE);
            object.put("version_app", "0.1");
            object.put("type", "phone");
            object.put("os", "Android");
            object.put("lang", "en");
            object.put("id", Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Expects a JSON object whose "key" string HexHelper turns into bytes; a missing key throws
     * JSONException.
     */
    public byte[] parseKey(InputStream inputStream) throws JSONException {
        String respJson = convertStreamToString(inputStream);

        JSONObject object = new JSONObject(respJson);

        String key = object.getString("key");

        return HexHelper.toByteArray(key);
    }

    /**
     * Lines are joined without their breaks. Any failure, including reading a null stream, yields
     * "" and leaves the connection open.
     */
    public String convertStreamToString(InputStream is) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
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
}
