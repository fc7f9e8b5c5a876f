/*
 * Two static helpers that fetch content from a URL. loadHTML reads the whole response on the
 * calling thread and returns its lines joined together, while loadImage decodes a bitmap on a
 * background thread and hands it to a callback. Only the latest image thread is kept in
 * loaderThread, and starting a new load interrupts one that is still running. Failures give an
 * empty string or no callback.
 */
package com.ralsania.glimmer.framework.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralsania.glimmer.framework.core.LogManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetworkLoader {

    private static String logTag = "htmlTools";
    private static Thread loaderThread;

    public static String loadHTML(String url) {
        // URLs shorter than two characters return an empty string without any network access.
        if (url.length() < 2) {
            LogManager.getInstance()
                    .logEntry(logTag, "loadHTMLFromNetwork   return because url is empty");
            return "";
        }
        String html = "";
        URLConnection urlc;
        DataInputStream dis;
        String s = null;
        try {
            urlc = new URL(url).openConnection();
            urlc.setDoInput(true);
            urlc.setUseCaches(false);
            // Only connecting is limited to five seconds; reading has no timeout set.
            urlc.setConnectTimeout(5000);

            dis = new DataInputStream(urlc.getInputStream());

            // readLine strips line endings, so the returned text has no line breaks between lines.
            while ((s = dis.readLine()) != null) {
                html += s;
            }
            dis.close();
        } catch (Error err) {
        } catch (Exception ee) {
        }
        LogManager.getInstance()
                .logEntry(logTag, "loadHTMLFromNetwork   finished");
        return html;
    }

    public interface ImageCallback {
        void onImageLoaded(Bitmap imageBitmap);
    }

    public static void loadImage(final String url, final ImageCallback callback) {
        if (url == null) {
            return;
        }
        if (callback == null) {
            return;
        }
        if (loaderThread != null) {
            if (loaderThread.isAlive())
                loaderThread.interrupt();
        }
        // The new thread replaces the stored reference, so a later call can only interrupt this
        // latest one.
        loaderThread = new Thread("htmlThread") {
            public void run() {
                Bitmap bmImg;
                try {
                    URLConnection conn = new URL(url).openConnection();
                    try (InputStream in = conn.getInputStream()) {
                        bmImg = BitmapFactory.decodeStream(in);
                    }
                    // Runs on the loader thread, not the caller's; the bitmap is null when
                    // decodeStream cannot decode the data.
                    callback.onImageLoaded(bmImg);
                } catch (IOException e) {
                }
            }
        };
        loaderThread.start();
    }

}
