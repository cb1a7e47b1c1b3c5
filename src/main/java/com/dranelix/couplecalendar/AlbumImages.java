/*
 * Loads album photos into ImageViews through three cache levels: an in-memory LruCache, a disk
 * cache of JPEG files under the app cache directory, and an HTTP download from the Api base
 * address. load runs on the caller's thread and hands misses to a three-thread pool; read checks
 * the disk copy, then downloads and decodes, and trim keeps the disk cache within its limit. The
 * pending map and lock are shared, so only one download runs per key while later views wait on it.
 * The view tag is what lets a late result be dropped once the view shows another photo.
 */
package com.dranelix.couplecalendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AlbumImages {
    private static final ExecutorService workers =
            Executors.newFixedThreadPool(3);
    /**
     * Holds at most 64 MiB of decoded bitmaps, or an eighth of the heap if that is less; with a
     * 256 MiB heap the limit is 32 MiB.
     */
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) Math.min(
            64L * 1024 * 1024,
            Runtime.getRuntime().maxMemory() / 8
    )) {
        @Override protected int sizeOf(String key, Bitmap value) {
            // Counting bytes instead of entries makes the limit above a byte budget.
            return value.getAllocationByteCount();
        }
    };
    /**
     * Maps each key being fetched to every view waiting for it; weak references keep a view that
     * has closed from being held until the download ends.
     */
    private static final HashMap<String, ArrayList<WeakReference<ImageView>>> pending =
            new HashMap<>();
    /**
     * Guards pending and also the disk files, so trim cannot delete a file while read is checking
     * or renaming it.
     */
    private static final Object lock = new Object();

    private static final long DISK_LIMIT = 160L * 1024 * 1024;

    static void load(ImageView view, String location, int size) {
        // Only two sizes are ever requested, so views of nearby sizes share one cache entry;
        // "/photos/7" at size 300 becomes "/photos/7?size=512", and at size 600 it becomes
        // "/photos/7?size=2560".
        int bucket = size <= 512 ? 512 : 2560;
        String url = location + (location.contains("?") ? "&" : "?") + "size=" + bucket;
        String key = "album-v1:" + url;
        // Must be set before any return so that a late result for a photo this view showed earlier
        // fails the tag check below.
        view.setTag(key);

        Bitmap cached = memory.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        synchronized (lock) {
            ArrayList<WeakReference<ImageView>> waiting = pending.get(key);
            // A download for this key is already running, so this view joins it and no second
            // request is sent.
            if (waiting != null) {
                waiting.add(new WeakReference<>(view));
                return;
            }
            ArrayList<WeakReference<ImageView>> created =
                    new ArrayList<>();
            created.add(new WeakReference<>(view));
            pending.put(key, created);
        }
        // The application context keeps the worker from holding an Activity alive.
        Context context = view.getContext().getApplicationContext();
        workers.execute(() -> {
            Bitmap image = null;
            try {
                // Checked again because another task may have filled the cache since the check on
                // the calling thread.
                image = memory.get(key);
                // Decoded at the bucket's size, since every view of that bucket shares the entry.
                if (image == null) image = read(context, url, key, bucket);
                if (image != null) memory.put(key, image);
            } catch (Exception ignored) {}
            ArrayList<WeakReference<ImageView>> waiting;
            synchronized (lock) {
                // Removing the entry under the lock means a load call made after this point starts
                // a new fetch and is not added to a list nobody will read.
                waiting = pending.remove(key);
            }
            for (WeakReference<ImageView> reference : waiting) {
                ImageView target = reference.get();
                if (target != null) {
                    Bitmap result = image;
                    // ImageView may only be changed on its UI thread, so the result is posted
                    // there.
                    target.post(() -> {
                        if (!key.equals(target.getTag())) return;
                        if (result != null) target.setImageBitmap(result);
                        else target.setContentDescription(
                                "사진을 불러오지 못했습니다. 새로고침해 주세요."
                        );
                    });
                }
            }
        });
    }

    /**
     * Returns a decoded bitmap from the disk cache or the network, or throws if the download or
     * the decode fails.
     */
    private static Bitmap read(
            Context context, String url, String key, int size
    ) throws Exception {
        File directory = new File(context.getCacheDir(), "album-images-v1");
        directory.mkdirs();
        StringBuilder name = new StringBuilder();
        // The file name is the 64-digit lowercase hex SHA-256 of the key, so every key and size
        // pair gets its own file.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(
                key.getBytes("UTF-8")
        )) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        File destination = new File(directory, name + ".jpg");
        synchronized (lock) {
            if (destination.isFile()) {
                Bitmap local = decode(destination, size);
                if (local != null) {
                    // Touching the file marks it recently used, since trim deletes the oldest
                    // modification times first.
                    destination.setLastModified(System.currentTimeMillis());
                    return local;
                }
                // A file that no longer decodes is removed and then downloaded again.
                destination.delete();
            }
        }
        // Downloading to a temporary file and renaming it afterwards means the destination path
        // only ever holds a complete file.
        File temporary = File.createTempFile("photo-", ".tmp", directory);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Api.BASE + url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("사진 다운로드 실패");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
            Bitmap image = decode(temporary, size);
            if (image == null) throw new IOException("사진을 읽을 수 없습니다");
            synchronized (lock) {
                // If the rename fails the bitmap is still returned, only not cached on disk.
                if (temporary.renameTo(destination)) trim(directory);
            }
            return image;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename nothing is left at the temporary path, so this delete only
            // matters when the download or decode failed.
            temporary.delete();
        }
    }

    /**
     * For a positive size, halves the sample size until one more halving would drop the longer
     * side below size; a 4000x3000 file at size 512 stops at 4 (4000/8 = 500 is below 512) and
     * decodes to about 1000x750.
     */
    private static Bitmap decode(File file, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / (bounds.inSampleSize * 2) >= size) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), bounds);
    }

    /**
     * Deletes the oldest JPEGs first until the total length is at most 160 MiB; temporary files
     * are not counted.
     */
    private static void trim(File directory) {
        File[] files = directory.listFiles((folder, name) ->
                name.endsWith(".jpg")
        );
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= DISK_LIMIT) return;
            long length = file.length();
            // The total only drops when the delete succeeds, so a file that cannot be deleted does
            // not make the loop stop early.
            if (file.delete()) total -= length;
        }
    }
}
