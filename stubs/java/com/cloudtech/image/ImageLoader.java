/*
 * Stand-in for the ad SDK's image loader (the loader is not served here): downloads an image over
 * HTTP on a thread of its own, keeps the bitmap in memory and hands it to an ImageView or a
 * Callback on the main thread.
 */
package com.cloudtech.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();
    private final Map<String, Bitmap> cache = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader with(Context context) {
        return instance;
    }

    public Request load(String url) {
        return new Request(url);
    }

    public class Request {
        private final String url;

        private Request(String url) {
            this.url = url;
        }

        public void into(final ImageView imageView) {
            get(new Target() {
                @Override
                public void done(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        public void fetch(final Callback callback) {
            get(new Target() {
                @Override
                public void done(Bitmap bitmap) {
                    if (bitmap != null) {
                        callback.onSuccess();
                    } else {
                        callback.onError();
                    }
                }
            });
        }

        private void get(final Target target) {
            Bitmap cached = url == null ? null : cache.get(url);
            if (cached != null) {
                deliver(target, cached);
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = download(url);
                    if (bitmap != null) {
                        cache.put(url, bitmap);
                    }
                    deliver(target, bitmap);
                }
            });
        }
    }

    private interface Target {
        void done(Bitmap bitmap);
    }

    private void deliver(final Target target, final Bitmap bitmap) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.done(bitmap);
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
