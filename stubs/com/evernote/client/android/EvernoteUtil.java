/*
 * Stand-in for the Evernote Android SDK's EvernoteUtil (com.evernote.client.android): the MD5 hash
 * of a resource body and the ENML tag that refers to a resource.
 */
package com.evernote.client.android;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EvernoteUtil {
    /** Reads the stream to its end. */
    public static byte[] hash(InputStream in) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            md5.update(buffer, 0, n);
        return md5.digest();
    }

    public static String createEnMediaTag(Resource resource) {
        StringBuilder hex = new StringBuilder();
        for (byte b : resource.getData().getBodyHash())
            hex.append(String.format("%02x", b));
        return "<en-media type=\"" + resource.getMime() + "\" hash=\"" + hex + "\"/>";
    }
}
