/*
 * Stand-in for the axhive atlas image cache, which can't be had here: it loads the image's bytes
 * from its URL off the main thread, with no cache, and calls back with them (null on failure).
 */
package com.axhive.cache.atlas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

    public interface LoadedCallback {

        void loaded(ImageLoaderResult imageLoaderResult);
    }

    public static class ImageLoaderResult {

        private final byte[] rawImage;

        ImageLoaderResult(byte[] rawImage) {
            this.rawImage = rawImage;
        }

        public byte[] getRawImage() {
            return rawImage;
        }
    }

    public void asyncLoadImage(final String url, String cacheName, String md5, boolean persistent, final LoadedCallback callback, Object tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageLoaderResult result = null;
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, read);
                    }
                    result = new ImageLoaderResult(bytes.toByteArray());
                } catch (IOException e) {
                    // the callback gets null
                }
                callback.loaded(result);
            }
        }, "ImageLoader").start();
    }
}
