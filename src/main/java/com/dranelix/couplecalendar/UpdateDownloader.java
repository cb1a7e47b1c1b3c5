/*
 * Downloads an APK update from a URL and passes it to the system package installer, choosing one
 * of two paths by Android version. On Android 10 and later, a background thread streams the HTTP
 * body into a pending MediaStore Downloads entry while a progress dialog shows the percentage. On
 * older versions the system DownloadManager fetches the file, and a one-shot broadcast receiver
 * reacts when it finishes. Both paths share the static downloading flag so only one download runs
 * at a time, and both end in install or failure on the UI thread. When installs from this app are
 * not yet allowed, the file URI and URL are saved and the settings screen is opened;
 * afterInstallPermission resumes the install once the user returns.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

final class UpdateDownloader {
    /**
     * Request code passed to startActivityForResult when opening the unknown-sources settings
     * screen, so the activity's result handling can recognise that return and call
     * afterInstallPermission.
     */
    static final int INSTALL_PERMISSION_REQUEST = 741;
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Guard shared by both download paths. It is claimed by compareAndSet on start and cleared on
     * every success and failure path, so a second start while one is in flight only shows a toast.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * MediaStore.Downloads, RELATIVE_PATH and IS_PENDING exist only from Q (API 29), so older
     * devices go through DownloadManager instead.
     */
    static void start(final MainActivity activity, final String url, final String version) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startWithManager(activity, url, version);
            return;
        }
        if (!downloading.compareAndSet(false, true)) {
            activity.toast("업데이트를 이미 내려받는 중입니다");
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle("업데이트 " + version);
        dialog.setMessage("서버에서 바로 내려받는 중입니다");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Stays indeterminate until the response headers have been read; the worker switches it to
        // a percentage bar only when a length is known.
        dialog.setIndeterminate(true);
        dialog.setMax(100);
        dialog.setCancelable(true);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Cancelling only sets a flag. The worker checks it after each read and throws, which
        // deletes the partial entry; because the flag is set, no failure dialog is shown.
        dialog.setOnCancelListener(d -> cancelled.set(true));
        dialog.show();

        new Thread(() -> {
            Uri pendingUri = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "KkomiJjuCalendar/" + version);
                connection.connect();
                int code = connection.getResponseCode();
                // Only a 2xx status counts as success; anything else, such as 404 or an unfollowed
                // 3xx, becomes an IOException handled by the catch below.
                if (code < 200 || code >= 300) {
                    throw new IOException("서버 응답 " + code);
                }
                // This is -1 when the server sends no Content-Length, for example with a chunked
                // body; the bar then stays indeterminate.
                long contentLength = connection.getContentLengthLong();

                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, "KkomiJjuCalendar-v" + version + ".apk");
                values.put(MediaStore.Downloads.MIME_TYPE, APK_TYPE);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/KkomiJju");
                // A pending entry is hidden from other apps while it is written. It is cleared
                // only after the size check passes.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                pendingUri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (pendingUri == null) {
                    throw new IOException("다운로드 파일을 만들 수 없습니다");
                }
                // An effectively final copy is needed for the lambdas below, because pendingUri is
                // assigned after its declaration.
                Uri targetUri = pendingUri;

                activity.runOnUiThread(() -> {
                    dialog.setIndeterminate(contentLength <= 0);
                    dialog.setProgress(0);
                });

                long downloaded = 0;
                int percent = -1;
                // Try-with-resources closes both streams before the size check and before
                // IS_PENDING is cleared, so the file is complete when it becomes visible.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = activity.getContentResolver()
                             .openOutputStream(targetUri, "w")) {
                    if (out == null) {
                        throw new IOException("다운로드 파일을 열 수 없습니다");
                    }
                    byte[] buffer = new byte[65536];
                    for (;;) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        if (cancelled.get()) {
                            throw new IOException("다운로드를 취소했습니다");
                        }
                        out.write(buffer, 0, read);
                        downloaded += read;
                        if (contentLength > 0) {
                            // For example, 3,276,800 of 6,553,600 bytes gives 327,680,000 /
                            // 6,553,600 = 50. The math is done in long to avoid overflow, and min
                            // caps the value at 100 if more bytes arrive than were announced.
                            int nextPercent = (int) Math.min(100, downloaded * 100 / contentLength);
                            // Progress is posted only when the whole percent changes, so there are
                            // at most 101 UI updates rather than one per 64 KiB buffer.
                            if (nextPercent != percent) {
                                percent = nextPercent;
                                int shownPercent = percent;
                                activity.runOnUiThread(() -> dialog.setProgress(shownPercent));
                            }
                        }
                    }
                }
                // Bodies under 100,000 bytes are rejected, for example an HTML error page served
                // with status 200.
                if (downloaded < 100000) {
                    throw new IOException("받은 설치 파일이 너무 작습니다");
                }
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.Downloads.IS_PENDING, 0);
                activity.getContentResolver().update(targetUri, ready, null, null);
                // The flag is cleared before install, so a new download can start even if
                // installation waits for the permission screen.
                downloading.set(false);
                activity.runOnUiThread(() -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    install(activity, targetUri, url);
                });
            } catch (Exception e) {
                // pendingUri is still null if the failure came before the insert. Errors while
                // deleting are swallowed so they do not replace the original message.
                if (pendingUri != null) {
                    try {
                        activity.getContentResolver().delete(pendingUri, null, null);
                    } catch (Exception ignored) {
                    }
                }
                downloading.set(false);
                String detail = message(e);
                activity.runOnUiThread(() -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A download the user cancelled closes quietly, without the failure dialog.
                    if (!cancelled.get()) {
                        failure(activity, url, "다운로드를 완료하지 못했습니다: " + detail);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * The file goes to this app's external files directory. The timestamp in its name keeps
     * repeated downloads of the same version from colliding.
     */
    private static void startWithManager(final MainActivity activity, final String url,
            final String version) {
        if (!downloading.compareAndSet(false, true)) {
            activity.toast("업데이트를 이미 내려받는 중입니다");
            return;
        }
        try {
            DownloadManager manager = (DownloadManager) activity.getSystemService(
                    Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("다운로드 서비스를 사용할 수 없습니다");
            }
            String fileName = "KkomiJjuCalendar-v" + version + "-"
                    + System.currentTimeMillis() + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("꼬미 쮸 캘린더 " + version)
                    .setDescription("업데이트를 내려받는 중입니다")
                    .setMimeType(APK_TYPE)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity,
                            Environment.DIRECTORY_DOWNLOADS, fileName);
            request.addRequestHeader("User-Agent", "KkomiJjuCalendar/" + version);
            long id = manager.enqueue(request);
            Context app = activity.getApplicationContext();
            // Ensures complete acts only once, even when both the broadcast and the immediate
            // status check below reach it.
            AtomicBoolean handled = new AtomicBoolean(false);
            // A one-element array lets the anonymous receiver pass itself to complete, which
            // unregisters it.
            BroadcastReceiver[] receivers = new BroadcastReceiver[1];
            receivers[0] = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_DOWNLOAD_COMPLETE is sent for every DownloadManager download, so the
                    // receiver ignores ids other than this one.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                        complete(activity, app, manager, id, url, handled, receivers[0]);
                    }
                }
            };
            try {
                IntentFilter filter = new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // From API 33 the exported flag must be given explicitly. EXPORTED lets the
                // receiver get broadcasts sent from outside this app, as this completion broadcast
                // is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(receivers[0], filter, Context.RECEIVER_EXPORTED);
                } else {
                    app.registerReceiver(receivers[0], filter);
                }
            } catch (Exception e) {
                // If registration fails, the queued download is removed so it does not finish with
                // no listener. The rethrow reaches the outer catch, which clears the flag and
                // shows the failure dialog.
                manager.remove(id);
                throw e;
            }
            // Covers a download that already finished before the receiver was registered, whose
            // broadcast would otherwise be missed.
            if (isFinished(manager, id)) {
                complete(activity, app, manager, id, url, handled, receivers[0]);
            }
            activity.toast("업데이트 다운로드를 시작했습니다");
        } catch (Exception e) {
            downloading.set(false);
            failure(activity, url, "다운로드를 시작하지 못했습니다: " + message(e));
        }
    }

    /**
     * Returns true for either terminal status, and false for pending, running or paused downloads
     * or when no row exists.
     */
    private static boolean isFinished(DownloadManager manager, long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        try (Cursor cursor = manager.query(query.setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return status == DownloadManager.STATUS_FAILED
                    || status == DownloadManager.STATUS_SUCCESSFUL;
        }
    }

    /**
     * Whichever caller gets here first does the work. UI calls are posted with runOnUiThread
     * whatever thread this runs on.
     */
    private static void complete(MainActivity activity, Context app, DownloadManager manager,
            long id, String url, AtomicBoolean handled, BroadcastReceiver receiver) {
        if (!handled.compareAndSet(false, true)) {
            return;
        }
        try {
            app.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        downloading.set(false);
        int status;
        int reason;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            try (Cursor cursor = manager.query(query.setFilterById(id))) {
                // A missing row, for example after the download was removed, is treated as a
                // failure with reason 0.
                if (cursor == null || !cursor.moveToFirst()) {
                    status = DownloadManager.STATUS_FAILED;
                    reason = 0;
                } else {
                    status = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    reason = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                }
            }
        } catch (Exception e) {
            activity.runOnUiThread(() -> failure(activity, url,
                    "다운로드 결과를 확인하지 못했습니다: " + message(e)));
            return;
        }

        // A successful status with a null file URI falls through to the generic failure dialog
        // below, which shows the cursor's reason value.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            try {
                Uri apk = manager.getUriForDownloadedFile(id);
                if (apk != null) {
                    activity.runOnUiThread(() -> install(activity, apk, url));
                    return;
                }
            } catch (Exception e) {
                activity.runOnUiThread(() -> failure(activity, url,
                        "받은 파일을 열지 못했습니다: " + message(e)));
                return;
            }
        }
        activity.runOnUiThread(() -> failure(activity, url,
                "다운로드에 실패했습니다 (오류 " + reason + ")"));
    }

    private static void install(MainActivity activity, Uri apk, String url) {
        // A destroyed activity can neither start intents nor show dialogs, so nothing is done.
        if (activity.isDestroyed()) {
            return;
        }
        // The URI and URL are stored in preferences so the install can resume after the settings
        // screen returns, even if the activity was recreated in the meantime.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.getSharedPreferences("update_install", Context.MODE_PRIVATE)
                    .edit()
                    .putString("apk_uri", apk.toString())
                    .putString("url", url)
                    .apply();
            try {
                activity.startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())),
                        INSTALL_PERMISSION_REQUEST);
                activity.toast("이 앱의 설치 허용을 켜 주세요");
            } catch (Exception e) {
                failure(activity, url, "설치 권한 설정을 열지 못했습니다: " + message(e));
            }
            return;
        }
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(apk, APK_TYPE);
            // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION gives the installer read
            // access to the content URI.
            view.setClipData(ClipData.newRawUri("calendar-update", apk));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(view);
        } catch (Exception e) {
            failure(activity, url, "설치 화면을 열지 못했습니다: " + message(e));
        }
    }

    /**
     * An empty saved URI means nothing is pending. Without permission the saved entry is kept so a
     * later return can retry; otherwise it is cleared before installing so the same file is not
     * reopened.
     */
    static void afterInstallPermission(MainActivity activity) {
        String uriText = activity.getSharedPreferences("update_install", Context.MODE_PRIVATE)
                .getString("apk_uri", "");
        String url = activity.getSharedPreferences("update_install", Context.MODE_PRIVATE)
                .getString("url", "");
        if (uriText.isEmpty()) {
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.toast("설치 권한이 필요합니다. 웹에서도 업데이트를 받을 수 있어요");
            return;
        }
        activity.getSharedPreferences("update_install", Context.MODE_PRIVATE).edit().clear().apply();
        install(activity, Uri.parse(uriText), url);
    }

    static void browser(MainActivity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            activity.toast("브라우저를 열지 못했습니다: " + message(e));
        }
    }

    /**
     * Must run on the UI thread because it builds a dialog. The positive button falls back to
     * opening the URL in a browser.
     */
    private static void failure(MainActivity activity, String url, String detail) {
        if (activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("업데이트 다운로드 실패")
                .setMessage(detail)
                .setNegativeButton("닫기", null)
                .setPositiveButton("웹에서 다운로드", (dialog, which) -> browser(activity, url))
                .show();
    }

    /**
     * When an exception has no message, its simple class name is used instead, for example
     * "SocketTimeoutException".
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
