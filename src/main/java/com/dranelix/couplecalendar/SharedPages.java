/*
 * Builds the shared notes page, the shared album page and the photo actions they share, on top of
 * small factories that style columns, buttons and inputs. Notes shows the server's note list and
 * one editor, and it keeps a single unsaved draft in local preferences. Album groups server photos
 * by date into a grid of day covers and a grid per day, and it opens showPhoto as a full-screen
 * pager over one day's list. Uploads go through the system document picker: pickPhotos stores the
 * chosen date, caption and mode, and photoResult reads them back when the picker returns, then
 * posts each image as multipart form data. Network calls run on background threads and hand
 * results back through runOnUiThread.
 */
package com.dranelix.couplecalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Shared note and album pages. */
final class SharedPages {
    /**
     * Base vertical container for pages, forms, menus and grid cells; many callers replace this
     * padding right after creating it.
     */
    static LinearLayout column(MainActivity activity) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(10));
        return page;
    }

    /**
     * Secondary action style: centered, bold, clickable text with a light rounded panel behind it.
     * Width and height come from the caller's layout params, usually actionParams.
     */
    static TextView button(MainActivity activity, String label) {
        TextView view = activity.text(label, 14);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(activity.flower, Typeface.BOLD);
        view.setTextColor(activity.pink);
        view.setBackground(activity.panel(0xfffff8fa, 14, 0xffefd9df));
        view.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        view.setClickable(true);
        return view;
    }

    /**
     * Reuses button's gravity, typeface, padding and clickability, then swaps only the text colour
     * and the background, so both action styles stay the same size.
     */
    static TextView primary(MainActivity activity, String label) {
        TextView view = button(activity, label);
        view.setTextColor(Color.WHITE);
        view.setBackground(activity.bg(0xffb44f70, 14));
        return view;
    }

    /**
     * Width 0 with a weight makes buttons in one row share its width by weight; two buttons of
     * weight 1 each take half of the row, minus the 4dp margins on every side.
     */
    static LinearLayout.LayoutParams actionParams(MainActivity activity, float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(48), weight);
        params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        return params;
    }

    /**
     * Returns an unsized EditText; callers choose single-line, gravity and layout params
     * themselves.
     */
    static EditText input(MainActivity activity, String hint) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setTypeface(activity.flower);
        edit.setTextSize(16);
        edit.setTextColor(activity.ink);
        return edit;
    }

    /**
     * Safe to call from a background thread because the toast is posted to the UI thread. The
     * toast is skipped if the activity has been destroyed in the meantime, and an exception
     * without a message shows a generic connection hint instead.
     */
    static void error(MainActivity activity, Exception e) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed())
                activity.toast(e.getMessage() == null ? "연결을 확인해 주세요" : e.getMessage());
        });
    }

    /**
     * Each call builds a fresh Notes page, which starts loading in its constructor, and replaces
     * whatever page activity.currentNotesPage held before.
     */
    static View notes(MainActivity activity) {
        activity.currentNotesPage = new Notes(activity);
        return activity.currentNotesPage.root;
    }

    /**
     * Each call builds a new Album, whose constructor starts the photo request; only the root view
     * is handed back.
     */
    static View album(MainActivity activity) {
        return new Album(activity).root;
    }

    /**
     * targetPixels is passed on as the size hint for decoding: the full-screen viewer asks for
     * 2560 and the grid thumbnails for 512.
     */
    static void loadImage(MainActivity activity, ImageView view, String url, int targetPixels) {
        AlbumImages.load(view, url, targetPixels);
    }

    /**
     * Opens a full-screen dialog that pages through photos starting at start, with save and delete
     * actions. The list is shared with the caller: a delete removes the entry from this same list
     * and then runs changed, so the caller can refresh its own view.
     */
    static void showPhoto(MainActivity activity, ArrayList<JSONObject> photos, int start, Runnable changed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff211b1e);
        root.setFitsSystemWindows(true);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xff211b1e);
        // The page fills the root frame; the root itself is padded by the window insets below so
        // header and actions stay clear of the system bars.
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(activity.dp(10), activity.dp(7), activity.dp(10), activity.dp(7));
        header.setBackgroundColor(0xfffff4f7);
        // Header row: a 48dp back target, the photo date taking the remaining width, and a fixed
        // 72dp position counter.
        TextView back = activity.text("‹", 30);
        TextView date = activity.text("", 15);
        TextView counter = activity.text("", 13);
        back.setGravity(Gravity.CENTER);
        date.setTypeface(activity.flower, Typeface.BOLD);
        counter.setGravity(Gravity.CENTER);
        header.addView(back, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        header.addView(date, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        header.addView(counter, new LinearLayout.LayoutParams(activity.dp(72), activity.dp(48)));
        page.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(62)));
        ZoomPhotoView image = new ZoomPhotoView(activity);
        // Height 0 with weight 1 lets the image take all space left between the header and the
        // fixed 120dp detail panel.
        page.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout detail = column(activity);
        detail.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(14));
        detail.setBackground(activity.panel(0xfffff9fb, 22, 0x33efd9df));
        TextView caption = activity.text("", 14);
        caption.setMaxLines(2);
        caption.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout actions = new LinearLayout(activity);
        TextView save = primary(activity, "↓ 사진 저장");
        TextView delete = button(activity, "사진 삭제");
        actions.addView(save, actionParams(activity, 1));
        actions.addView(delete, actionParams(activity, 1));
        detail.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(44)));
        detail.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(58)));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(120));
        detailParams.setMargins(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(8));
        page.addView(detail, detailParams);
        // Pads the root by the status bar height on top and the navigation bar height at the
        // bottom; the listener is triggered again by requestApplyInsets once the window is shown.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Clamps the start position into the list: start 7 with 5 photos becomes 4, and a negative
        // start becomes 0. The list is expected to hold at least one photo.
        final int[] index = {Math.max(0, Math.min(start, photos.size() - 1))};
        // Both index and show live in one-element arrays so the lambdas below can change the
        // position and call show, including show itself being assigned after the lambdas that use
        // it are written.
        final Runnable[] show = {null};
        // Redraws everything for the current index. The old drawable is cleared first so the
        // previous photo does not stay on screen while the new one loads; an empty caption shows a
        // default phrase.
        show[0] = () -> {
            JSONObject photo = photos.get(index[0]);
            image.setImageDrawable(null);
            date.setText(photo.optString("photo_date"));
            // Counter is one-based: index 0 of 12 photos reads "1 / 12".
            counter.setText((index[0] + 1) + " / " + photos.size());
            caption.setText(photo.optString("caption").isEmpty() ? "함께한 순간" : photo.optString("caption"));
            loadImage(activity, image, photo.optString("url"), 2560);
        };
        // First callback is the swipe to the previous photo, second to the next; both do nothing
        // at the ends of the list instead of wrapping.
        image.callbacks(() -> {
            if (index[0] > 0) {
                index[0]--;
                show[0].run();
            }
        }, () -> {
            if (index[0] < photos.size() - 1) {
                index[0]++;
                show[0].run();
            }
        });
        back.setOnClickListener(v -> dialog.dismiss());
        // The photo is read from the list on the UI thread before the download thread starts, so
        // swiping during the download does not change which photo is saved.
        save.setOnClickListener(v -> {
            JSONObject photo = photos.get(index[0]);
            activity.toast("사진을 저장하는 중입니다");
            new Thread(() -> {
                try {
                    downloadPhoto(activity, photo);
                    activity.runOnUiThread(() -> activity.toast("사진 앱의 SweetDays 앨범에 저장했어요"));
                } catch (Exception e) {
                    error(activity, e);
                }
            }).start();
        });
        // The entry is captured when the button is pressed, so the confirmation always applies to
        // the photo that was showing then.
        delete.setOnClickListener(v -> {
            JSONObject photo = photos.get(index[0]);
            new AlertDialog.Builder(activity).setMessage("공유 앨범에서 이 사진을 삭제할까요?")
                    .setNegativeButton("취소", null).setPositiveButton("삭제", (d, w) -> new Thread(() -> {
                        try {
                            // Blocking request on a worker thread; only after the server accepts
                            // the delete is the entry removed locally.
                            Api.request("DELETE", "/api/album/photos/" + photo.optInt("id"), null);
                            activity.runOnUiThread(() -> {
                                // Removes the captured object itself from the shared list, then
                                // runs changed so the caller can reload.
                                photos.remove(photo);
                                changed.run();
                                // Deleting the only remaining photo closes the viewer, because
                                // there is nothing left to show.
                                if (photos.isEmpty()) {
                                    dialog.dismiss();
                                    return;
                                }
                                // Keeps the index in range after removal: deleting the last of
                                // three photos while at index 2 leaves two photos, so the index
                                // moves to 1; deleting from the middle keeps the index, which now
                                // points at the next photo.
                                if (index[0] >= photos.size())
                                    index[0] = photos.size() - 1;
                                show[0].run();
                            });
                        } catch (Exception e) {
                            error(activity, e);
                        }
                    }).start()).show();
        });
        dialog.setContentView(root);
        // Window colours and full-screen size are applied on show, when getWindow is certain to
        // return the dialog's window; the system UI flags are reset to default.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setStatusBarColor(0xff211b1e);
                window.setNavigationBarColor(0xff211b1e);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                window.setLayout(MATCH_PARENT, MATCH_PARENT);
                window.setBackgroundDrawable(activity.bg(0xff211b1e, 0));
            }
            // Forces a fresh inset pass now that the window has its final size, so the root
            // padding reflects the current system bars.
            root.requestApplyInsets();
        });
        dialog.show();
        // The first photo is loaded after the dialog is shown; ZoomPhotoView fits the bitmap on a
        // posted call once the view has been laid out.
        show[0].run();
    }

    /**
     * Blocking download of one album photo into the device gallery, so callers must run it off the
     * UI thread. The photo's url field is a path appended to the fixed server host. Any status
     * outside 200 to 299 throws with that code. On Android 10 and later the image is inserted
     * through MediaStore under Pictures/SweetDays; on older versions it is written as a file into
     * the public Pictures/SweetDays directory.
     */
    static void downloadPhoto(MainActivity activity, JSONObject photo) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Api.BASE + photo.optString("url")).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        // getResponseCode sends the request and waits for the status line, so the connect and read
        // timeouts apply here.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("사진 다운로드 실패 (" + code + ")");
        }
        // File name is the photo's date, or today's date when the key is absent, followed by its
        // id: a photo with id 37 becomes "SweetDays-<date>-37.jpg".
        String fileName = "SweetDays-" + photo.optString("photo_date", LocalDate.now().toString())
                + "-" + photo.optInt("id") + ".jpg";
        try (InputStream source = connection.getInputStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SweetDays");
                // The pending flag keeps the new gallery entry hidden from other apps until all
                // bytes are written; it is cleared further down.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("사진 저장 위치를 만들 수 없습니다");
                // Mode "w" opens the new entry for writing; a null stream from the resolver is
                // turned into an IOException rather than a NullPointerException.
                try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
                    if (output == null)
                        throw new IOException("사진 저장 파일을 열 수 없습니다");
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = source.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                // A fresh ContentValues so the update changes only the pending flag and leaves
                // name, type and path as inserted.
                values = new ContentValues();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                activity.getContentResolver().update(uri, values, null, null);
                // Ends the newer-platform path; the finally block below still disconnects the
                // connection.
                return;
            }
            File directory = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SweetDays");
            // mkdirs failing on a directory that still does not exist is turned into an
            // IOException instead of failing later when the file is opened.
            if (!directory.exists() && !directory.mkdirs())
                throw new IOException("사진 폴더를 만들 수 없습니다");
            File file = new File(directory, fileName);
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = source.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            // Older platforms list a file in the gallery only once the media scanner has read it.
            MediaScannerConnection.scanFile(activity,
                    new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        } finally {
            // Runs after both storage paths and after any failure inside the try, so the
            // connection is always released once the response has been read.
            connection.disconnect();
        }
    }

    /**
     * Asks for an album date and an optional caption before the picker opens. A null defaultDate
     * becomes today's ISO date. The date field cannot take focus, so tapping it opens
     * activity.pickDate instead of the keyboard.
     */
    static void choosePhoto(MainActivity activity, String defaultDate) {
        LinearLayout form = column(activity);
        EditText date = input(activity, "날짜");
        EditText caption = input(activity, "설명 (선택)");
        date.setText(defaultDate == null ? LocalDate.now().toString() : defaultDate);
        date.setFocusable(false);
        date.setOnClickListener(v -> activity.pickDate(date));
        form.addView(date);
        form.addView(caption);
        // The positive button reads both fields at the moment of the press and starts the picker
        // in non-automatic mode, so every chosen photo gets this one date and caption.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("앨범 날짜와 사진 설명")
                .setView(form).setNegativeButton("취소", null)
                .setPositiveButton("사진 선택",
                        (d, w) -> pickPhotos(activity, date.getText().toString(), caption.getText().toString(), false))
                .create();
        dialog.show();
        // On wide screens the dialog is widened to 560dp; this happens after show because the
        // dialog window is only set up at that point.
        if (AdaptiveForms.wide(activity)) dialog.getWindow().setLayout(activity.dp(560), WRAP_CONTENT);
    }

    /**
     * Starts a multi-select image picker. Because the result arrives later through photoResult,
     * the date, caption and automatic flag are stored first in the album_pending preferences; a
     * null date is stored as today. The request code 740 must match the check in photoResult.
     */
    static void pickPhotos(MainActivity activity, String date, String caption, boolean automatic) {
        activity.getSharedPreferences("album_pending", Activity.MODE_PRIVATE).edit()
                .putString("date", date == null ? LocalDate.now().toString() : date)
                .putString("caption", caption).putBoolean("automatic", automatic).apply();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, 740);
    }

    /**
     * Finds the capture date of a picked image as an ISO date string, or null. EXIF tags are tried
     * in order: original, digitized, then the plain date-time tag. Failing those, the MediaStore
     * DATE_TAKEN column is read. Every error is swallowed and simply moves on to the next source.
     */
    static String photoDate(MainActivity activity, Uri photo) {
        try (InputStream input = activity.getContentResolver().openInputStream(photo)) {
            if (input != null) {
                ExifInterface exif = new ExifInterface(input);
                String[] tags = {ExifInterface.TAG_DATETIME_ORIGINAL,
                        ExifInterface.TAG_DATETIME_DIGITIZED,
                        ExifInterface.TAG_DATETIME};
                for (String tag : tags) {
                    String value = exif.getAttribute(tag);
                    // EXIF dates look like "YYYY:MM:DD hh:mm:ss"; the first ten characters with
                    // colons turned into dashes give "YYYY-MM-DD". Values shorter than ten
                    // characters or that fail to parse fall through to the next tag.
                    if (value != null && value.length() >= 10) try {
                        return LocalDate.parse(value.substring(0, 10).replace(':', '-')).toString();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Second source: many document providers have no DATE_TAKEN column, in which case the
        // query fails or returns nothing and the method ends with null.
        try (Cursor cursor = activity.getContentResolver().query(photo,
                new String[]{MediaStore.Images.Media.DATE_TAKEN}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                long taken = cursor.getLong(0);
                // DATE_TAKEN is in epoch milliseconds and is turned into a date in the device's
                // time zone; zero or negative values are treated as missing.
                if (taken > 0) return Instant.ofEpochMilli(taken)
                        .atZone(ZoneId.systemDefault()).toLocalDate().toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Handles the picker result. Anything other than request 740 with RESULT_OK and data is
     * ignored. Uploads then run one after another on a single background thread, and the user gets
     * one summary toast at the end.
     */
    static void photoResult(MainActivity activity, int request, int result, Intent data) {
        if (request != 740 || result != Activity.RESULT_OK || data == null)
            return;
        // Multi-select results arrive in ClipData, single picks in getData, and some pickers fill
        // both; a LinkedHashSet uploads a URI present in both only once and keeps the pick order.
        LinkedHashSet<Uri> photos = new LinkedHashSet<>();
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) {
            Uri photo = data.getClipData().getItemAt(i).getUri();
            if (photo != null) photos.add(photo);
        }
        if (data.getData() != null) photos.add(data.getData());
        if (photos.isEmpty()) return;
        SharedPreferences prefs = activity.getSharedPreferences("album_pending", Activity.MODE_PRIVATE);
        // Reads back what pickPhotos stored; if the preferences are missing, the defaults are
        // today's date, an empty caption and manual dating.
        String defaultDate = prefs.getString("date", LocalDate.now().toString());
        String caption = prefs.getString("caption", "");
        boolean automatic = prefs.getBoolean("automatic", false);
        activity.toast(photos.size() + "장 사진을 올리는 중입니다");
        new Thread(() -> {
            // uploaded counts accepted photos, skipped counts photos the server reported as
            // duplicates, undated counts uploads that had no capture date and were given today;
            // failures are not counted directly.
            int uploaded = 0, skipped = 0, undated = 0;
            String error = null;
            for (Uri photo : photos) {
                try {
                    // Automatic mode dates each photo from its own EXIF or MediaStore data; manual
                    // mode gives every photo the stored date.
                    String date = automatic ? photoDate(activity, photo) : defaultDate;
                    boolean missingDate = date == null;
                    if (missingDate) date = LocalDate.now().toString();
                    if (uploadPhoto(activity, photo, date, caption)) { uploaded++; if (missingDate) undated++; }
                    else skipped++;
                } catch (Exception e) {
                    // Only the first failure's message is kept for the summary; later failures
                    // still count toward the failure total through the arithmetic in the message.
                    if (error == null) error = e.getMessage() == null ? "업로드 실패" : e.getMessage();
                }
            }
            // Effectively final copies so the UI lambda can capture the counts and the error.
            int savedCount = uploaded, duplicateCount = skipped, undatedCount = undated; String uploadError = error;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed()) return;
                // Switches to the album if anything reached the server, duplicates included. In
                // manual mode the album also opens the chosen day and reloads, so the new photos
                // appear in that day's grid.
                if (savedCount > 0 || duplicateCount > 0) { activity.showPage("album");
                    if (!automatic && activity.currentAlbumPage != null) {
                        activity.currentAlbumPage.openDay = defaultDate; activity.currentAlbumPage.load();
                    }
                }
                // Example: five photos with three saved, one duplicate and one failure read "3장 저장
                // · 중복 1장 건너뜀 · 1장 실패 · <first error>", because failures are the total minus saved
                // minus duplicates. The note about undated photos is added only when nothing
                // failed.
                String message = savedCount + "장 저장" + (duplicateCount > 0 ? " · 중복 " + duplicateCount + "장 건너뜀" : "");
                if (uploadError == null) message += undatedCount > 0 ? " · 촬영일 없는 " + undatedCount + "장은 오늘 날짜" : "";
                else message += " · " + (photos.size() - savedCount - duplicateCount) + "장 실패 · " + uploadError;
                activity.toast(message);
            });
        }).start();
    }

    /**
     * Posts one image as multipart form data with the fields photo_date, caption and image,
     * streaming the file from the content resolver. Returns true when the server stored it and
     * false when its JSON reply sets duplicate. A status of 400 or higher throws with the server's
     * error text. It blocks, so callers run it off the UI thread.
     */
    static boolean uploadPhoto(MainActivity activity, Uri photo, String date, String caption) throws Exception {
        // nanoTime makes the boundary differ between requests; it must not appear inside the image
        // bytes, which a time-based suffix makes unlikely.
        String boundary = "SweetDays" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(Api.BASE + "/api/album/photos").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        // Chunked streaming sends the body as it is written, in 64 KB chunks, instead of buffering
        // the whole image to compute a Content-Length.
        connection.setChunkedStreamingMode(65536);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            try (OutputStream body = connection.getOutputStream()) {
                part(body, boundary, "photo_date", date);
                part(body, boundary, "caption", caption);
                // Header of the file part; the file name is always "photo", and the bytes that
                // follow are sent as a generic binary stream.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"photo\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                try (InputStream input = activity.getContentResolver().openInputStream(photo)) {
                    if (input == null)
                        throw new IOException("사진을 열 수 없습니다");
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1)
                        body.write(buffer, 0, read);
                }
                // The CRLF before the closing boundary ends the image bytes, and the trailing "--"
                // marks the end of the multipart body.
                body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            // Reading the response code only after the body stream is closed ensures the whole
            // request has been sent.
            if (connection.getResponseCode() >= 400) {
                InputStream error = connection.getErrorStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (error) {
                    if (error != null) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = error.read(buffer)) != -1)
                            output.write(buffer, 0, read);
                    }
                    // The error body is parsed as JSON and its error field becomes the exception
                    // message, with a generic upload-failure text when the field is absent; the
                    // throw sits inside the try so the error stream is closed on the way out.
                    throw new IOException(new JSONObject(output.toString("UTF-8"))
                            .optString("error", "사진 업로드 실패"));
                }
            }
            try (InputStream responseStream = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = responseStream.read(buffer)) != -1)
                    response.write(buffer, 0, read);
                // A reply such as {"duplicate":true} yields false, which photoResult counts as
                // skipped; a missing flag counts as a new upload.
                return !new JSONObject(response.toString("UTF-8")).optBoolean("duplicate");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes one text field of the multipart body: boundary line, the field's disposition header,
     * a blank line, the value encoded as UTF-8, then CRLF.
     */
    static void part(OutputStream output, String boundary, String name, String value) throws IOException {
        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name +
                "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
    }

    /**
     * Notes page: a pull-to-refresh list of the server's notes and an editor that replaces it
     * while a note is open. The editor state is copied into the shared_note_draft preferences on
     * every user edit, and the presence of the body key there means a draft exists. Only one draft
     * is kept, tagged with the id it belongs to, where -1 means a new note. Saves and deletes send
     * the last known revision and run with the editor locked.
     */
    static class Notes {
        final MainActivity activity;
        final LinearLayout listPage;
        final SharedPreferences drafts;
        final ArrayList<ChecklistRow> checklistRows = new ArrayList<>();
        /**
         * The views of one checklist line: completion box, single-line text and remove control.
         * The order of these rows in checklistRows is the order they are encoded in.
         */
        static class ChecklistRow {
            LinearLayout root;
            CheckBox check;
            EditText text;
            TextView remove;
        }
        /**
         * id -1 means the editor holds a note that is not on the server yet; revision is the
         * server's revision from the last load or save, sent back on save and delete.
         */
        int id = -1, revision = 0;
        /**
         * Last list fetched by load; renderList draws from it and does not fetch anything itself.
         */
        JSONArray notes = new JSONArray();

        final FrameLayout root, listFrame;
        final LinearLayout editor, items, checklistHost;
        final ScrollView list;
        final PullRefreshFrame pull;
        final TextView status, back, addCheck, save, remove, checklistProgress;
        /**
         * While busy, setBusy has disabled the editor controls, and handlers that check busy
         * ignore input.
         */
        boolean busy = false; final EditText title, body; /** True while the editor is filled programmatically, so no draft is written. */ boolean filling = false; /** True while the editor is shown instead of the list. */ boolean editing = false;

        /**
         * Formats an ISO local date-time such as "YYYY-MM-DDThh:mm:ss" as "YYYY.MM.DD hh:mm".
         * Values that do not parse as a local date-time, for example ones carrying a zone offset,
         * are shown with the T replaced by a space.
         */
        String modified(String value) {
            try { return LocalDateTime.parse(value).format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")); }
            catch (Exception e) { return value.replace('T', ' '); }
        }
        /**
         * Snapshots the whole editor into the draft preferences, including the encoded checklist
         * and the time of the edit; apply writes asynchronously, so it is cheap on every
         * keystroke.
         */
        void persist() {
            drafts.edit().putInt("id", id).putInt("revision", revision)
                    .putString("title", title.getText().toString())
                    .putString("body", noteBody()).putLong("edited_at", System.currentTimeMillis()).apply();
        }

        /**
         * Progress is recounted on every change; the draft is written and the status line updated
         * only for user edits, not while fields are being filled by code.
         */
        void changed() {
            updateChecklistProgress();
            if (!filling) { persist(); status.setText("저장 전 초안 · 이 기기에 보관 중"); }
        }

        /**
         * Rebuilds the stored body by combining the free text with every checklist row, text and
         * checked state, through NoteChecklist.encode; setNoteBody is the reverse.
         */
        String noteBody() {
            ArrayList<NoteChecklist.Item> checks = new ArrayList<>();
            for (ChecklistRow row : checklistRows) checks.add(new NoteChecklist.Item(
                    row.text.getText().toString(), row.check.isChecked()));
            return NoteChecklist.encode(body.getText().toString(), checks);
        }

        /**
         * Splits a stored body into free text and checklist items and recreates the rows from
         * scratch, dropping every existing row and its views.
         */
        void setNoteBody(String value) {
            NoteChecklist.Content content = NoteChecklist.parse(value);
            body.setText(content.body);
            checklistRows.clear();
            checklistHost.removeAllViews();
            for (NoteChecklist.Item item : content.items) addChecklistItem(item.text, item.checked);
            updateChecklistProgress();
        }

        /**
         * Two of five rows checked reads "2/5"; the line is hidden when the note has no checklist
         * rows.
         */
        void updateChecklistProgress() {
            int checked = 0;
            for (ChecklistRow row : checklistRows) if (row.check.isChecked()) checked++;
            checklistProgress.setText("체크리스트 · " + checked + "/" + checklistRows.size() + " 완료");
            checklistProgress.setVisibility(checklistRows.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * The strike-through bit is added or removed with a mask so the text's other paint flags
         * stay as they are.
         */
        void styleChecklistRow(ChecklistRow row) {
            boolean checked = row.check.isChecked();
            row.text.setPaintFlags(checked
                    ? row.text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : row.text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            row.text.setTextColor(checked ? 0xff9b8990 : activity.ink);
        }

        /**
         * Appends a row to both checklistRows and checklistHost and returns it so callers can
         * focus it. The checked state and text are set before any listener is attached, so
         * building rows from stored content never triggers changed.
         */
        ChecklistRow addChecklistItem(String value, boolean checked) {
            ChecklistRow row = new ChecklistRow();
            row.root = new LinearLayout(activity);
            row.root.setGravity(Gravity.CENTER_VERTICAL);
            row.check = new CheckBox(activity);
            row.check.setContentDescription("체크항목 완료 여부");
            row.check.setButtonTintList(ColorStateList.valueOf(activity.pink));
            row.check.setChecked(checked);
            row.text = input(activity, "할 일을 입력하세요");
            row.text.setTextSize(15);
            row.text.setSingleLine(true);
            row.text.setText(value);
            row.remove = activity.text("×", 24);
            row.remove.setGravity(Gravity.CENTER);
            row.remove.setTextColor(activity.pink);
            row.remove.setContentDescription("체크항목 삭제");
            row.root.addView(row.check, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
            row.root.addView(row.text, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            row.root.addView(row.remove, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
            checklistRows.add(row);
            checklistHost.addView(row.root, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            styleChecklistRow(row);
            // Ticking a box restyles the row and counts as an edit, so the draft is saved.
            row.check.setOnCheckedChangeListener((buttonView, checkedNow) -> {
                styleChecklistRow(row); changed();
            });
            row.text.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) { if (!filling) changed(); }
                @Override public void afterTextChanged(Editable text) {}
            });
            // Ignored while saving or deleting; otherwise the row leaves both the list and the
            // view tree before the draft is rewritten without it.
            row.remove.setOnClickListener(v -> {
                if (busy) return;
                checklistRows.remove(row);
                checklistHost.removeView(row.root);
                changed();
            });
            return row;
        }

        /**
         * The delete button appears only for notes that exist on the server. Focus is cleared so
         * opening a note does not pop up the keyboard.
         */
        void openEditor() {
            editing = true;
            listPage.setVisibility(View.GONE); editor.setVisibility(View.VISIBLE);
            remove.setVisibility(id >= 0 ? View.VISIBLE : View.GONE);
            body.clearFocus(); title.clearFocus();
        }

        /**
         * Loads the stored draft into the editor. Nothing happens while busy or when no draft
         * exists. The filling flag stops these programmatic changes from rewriting the draft they
         * came from.
         */
        void restoreDraft() {
            if (busy || !drafts.contains("body")) return;
            filling = true; id = drafts.getInt("id", -1); revision = drafts.getInt("revision", 0);
            title.setText(drafts.getString("title", "")); setNoteBody(drafts.getString("body", "")); filling = false;
            status.setText("이 기기에 보관된 초안"); openEditor();
        }

        /**
         * Returns false when the list is already showing, so the caller handles back itself. While
         * busy it consumes back and only shows a toast. Otherwise it hides the keyboard, shows the
         * list, redraws it so a draft row appears right away, and reloads from the server.
         */
        boolean handleBack() {
            if (!editing) return false;
            if (busy) { activity.toast("저장 작업이 끝나면 돌아갈 수 있어요"); return true; }
            InputMethodManager inputs = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputs != null) inputs.hideSoftInputFromWindow(body.getWindowToken(), 0);
            editing = false; editor.setVisibility(View.GONE); listPage.setVisibility(View.VISIBLE);
            renderList(); load(); return true;
        }

        /**
         * Opens a note, or a new empty note when note is null. If the stored draft belongs to the
         * same id, including -1 for a new note, the draft is resumed instead. Opening anything
         * else discards the draft, so the user is asked first.
         */
        void switchTo(JSONObject note) {
            if (busy)
                return;
            int targetId = note == null ? -1 : note.optInt("id");
            if (drafts.contains("body") && drafts.getInt("id", -1) == targetId) {
                restoreDraft(); return;
            }
            Runnable open = () -> {
                filling = true;
                id = note == null ? -1 : note.optInt("id");
                revision = note == null ? 0 : note.optInt("revision");
                title.setText(note == null ? "" : note.optString("title"));
                setNoteBody(note == null ? "" : note.optString("body")); filling = false;
                // The old draft is cleared only after the fields are filled; the filling flag
                // keeps that filling from writing a new draft.
                drafts.edit().clear().apply();
                // A new note shows the default caption; an existing note shows when it was last
                // modified on the server.
                status.setText(note == null ? "두 사람이 함께 보는 메모" : "최근 수정 " + modified(note.optString("updated_at")));
                openEditor();
            };
            if (drafts.contains("body"))
                new AlertDialog.Builder(activity).setMessage("저장 전 초안을 버리고 다른 메모를 열까요?")
                        .setNegativeButton("취소", null).setPositiveButton("열기", (d, w) -> open.run()).show();
            else open.run();
        }

        /**
         * The draft row comes first, if any. The empty-list hint appears only when there are
         * neither notes nor a draft. Each note row is followed by a 1dp divider, and entries that
         * are not JSON objects are skipped.
         */
        void renderList() {
            items.removeAllViews();
            if (drafts.contains("body")) {
                LinearLayout row = column(activity); row.setBackground(activity.panel(0xfffff3f7, 13, 0xffefd9df));
                String draftTitle = drafts.getString("title", ""); TextView draft = activity.text(
                        "저장 전 초안 · " + (draftTitle.isEmpty() ? "제목 없는 메모" : draftTitle), 15);
                draft.setSingleLine(); draft.setEllipsize(TextUtils.TruncateAt.END); row.addView(draft);
                TextView hint = activity.text("이 기기에 보관됨 · 눌러서 계속 편집", 11); hint.setTextColor(0xff96747e); row.addView(hint);
                row.setOnClickListener(v -> restoreDraft()); items.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            if (notes.length() == 0 && !drafts.contains("body"))
                items.addView(activity.text("＋를 눌러 첫 메모를 작성해 보세요", 14));
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.optJSONObject(i);
                if (note == null)
                    continue;
                LinearLayout row = column(activity);
                row.setPadding(activity.dp(10), activity.dp(12), activity.dp(10), activity.dp(12));
                TextView title = activity.text(note.optString("title"), 16);
                title.setSingleLine();
                title.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(title);
                TextView date = activity.text("최근 수정 " + modified(note.optString("updated_at")), 11);
                date.setTextColor(0xff96747e);
                row.addView(date);
                row.setOnClickListener(v -> switchTo(note));
                items.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                View line = new View(activity);
                line.setBackgroundColor(0xffefd9df);
                items.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(1)));
            }
        }

        /**
         * Fetches all notes on a background thread. The pull hint is reset on success and failure
         * alike. Success replaces notes and redraws the list, unless the activity has been
         * destroyed.
         */
        void load() {
            new Thread(() -> {
                try {
                    JSONArray fresh = new JSONArray(Api.request("GET", "/api/notes", null));
                    activity.runOnUiThread(() -> {
                        if (activity.isDestroyed())
                            return;
                        pull.finish();
                        notes = fresh;
                        renderList();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(pull::finish);
                    error(activity, e);
                }
            }).start();
        }

        /**
         * Enables or disables every editor control together, including each existing checklist
         * row. No row can be added while busy because addCheck is disabled and its handler checks
         * busy.
         */
        void setBusy(boolean value) {
            busy = value;
            save.setEnabled(!value);
            remove.setEnabled(!value);
            back.setEnabled(!value);
            title.setEnabled(!value);
            body.setEnabled(!value);
            addCheck.setEnabled(!value);
            for (ChecklistRow row : checklistRows) {
                row.check.setEnabled(!value);
                row.text.setEnabled(!value);
                row.remove.setEnabled(!value);
            }
        }

        /**
         * The payload is built on the UI thread before the thread starts, so edits made later are
         * not sent. A new note is POSTed to /api/notes and an existing one PUT to /api/notes/{id},
         * both carrying the revision. On success the server's id and revision are adopted and the
         * draft is cleared; on failure the draft stays.
         */
        void save() {
            if (busy)
                return;
            JSONObject payload = new JSONObject();
            try {
                payload.put("title", title.getText().toString());
                payload.put("body", noteBody());
                payload.put("revision", revision);
            } catch (Exception ignored) {
            }
            // Captures the target id now, because id is replaced by the response on success.
            int saveId = id;
            setBusy(true);
            new Thread(() -> {
                try {
                    JSONObject response = new JSONObject(Api.request(saveId < 0 ? "POST" : "PUT",
                            saveId < 0 ? "/api/notes" : "/api/notes/" + saveId, payload.toString()));
                    activity.runOnUiThread(() -> {
                        if (activity.isDestroyed())
                            return;
                        id = response.optInt("id");
                        revision = response.optInt("revision");
                        drafts.edit().clear().apply();
                        status.setText("저장 완료 · 최근 수정 " + modified(response.optString("updated_at")));
                        // A note that was new now exists on the server, so deleting becomes
                        // possible.
                        remove.setVisibility(View.VISIBLE);
                        setBusy(false);
                        load();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> setBusy(false));
                    error(activity, e);
                }
            }).start();
        }

        /**
         * Only notes saved on the server can be deleted, and not during another operation. The id
         * and revision are captured when the user confirms and sent as a path and a query
         * parameter.
         */
        void delete() {
            if (id < 0 || busy)
                return;
            new AlertDialog.Builder(activity).setMessage("두 사람의 공유 메모에서 삭제할까요?")
                    .setNegativeButton("취소", null).setPositiveButton("삭제", (d, w) -> {
                        int deleteId = id;
                        int deleteRevision = revision;
                        setBusy(true);
                        new Thread(() -> {
                            try {
                                Api.request("DELETE",
                                        "/api/notes/" + deleteId + "?revision=" + deleteRevision, null);
                                activity.runOnUiThread(() -> {
                                    if (activity.isDestroyed())
                                        return;
                                    // setBusy(false) must come before handleBack, which would
                                    // otherwise only show the busy toast and stay in the editor.
                                    setBusy(false);
                                    drafts.edit().clear().apply();
                                    handleBack();
                                });
                            } catch (Exception e) {
                                activity.runOnUiThread(() -> setBusy(false));
                                error(activity, e);
                            }
                        }).start();
                    }).show();
        }

        /**
         * Builds the list page and the editor as two full-size children of one frame; only one is
         * visible at a time. The list scrolls inside a PullRefreshFrame that calls load, and a
         * floating add button opens a new note. Ends by drawing the list, which shows any stored
         * draft, and starting the first load.
         */
        Notes(MainActivity main) {
            activity = main;
            drafts = activity.getSharedPreferences("shared_note_draft", Activity.MODE_PRIVATE);
            root = new FrameLayout(activity);

            listPage = column(activity);
            listPage.addView(activity.text("📝 메모", 22));
            listFrame = new FrameLayout(activity);
            listPage.addView(listFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            items = column(activity);
            // The 92dp bottom padding lets the last rows scroll clear of the 58dp add button and
            // its 18dp margin.
            items.setPadding(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(92));
            list = new ScrollView(activity);
            list.setFillViewport(true);
            list.addView(items, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The frame's refresh action is load, which ends every attempt by calling pull.finish.
            pull = new PullRefreshFrame(activity, this::load);
            pull.scrollTarget = list;
            pull.setContent(list);
            listFrame.addView(pull, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            TextView fab = activity.text("＋", 29);
            fab.setGravity(Gravity.CENTER); fab.setTextColor(activity.pink);
            fab.setBackground(activity.bg(0xffffe1ea, 50)); fab.setElevation(activity.dp(6));
            fab.setContentDescription("새 메모 작성");
            FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(
                    activity.dp(58), activity.dp(58), Gravity.BOTTOM | Gravity.END);
            fabParams.setMargins(0, 0, activity.dp(18), activity.dp(18)); listFrame.addView(fab, fabParams);
            // The list page is added first, so the editor, added later, is drawn above it.
            root.addView(listPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            editor = column(activity); editor.setVisibility(View.GONE);
            back = activity.text("‹  메모 목록", 16); back.setTextColor(activity.pink); back.setGravity(Gravity.CENTER_VERTICAL);
            back.setContentDescription("메모 목록으로 돌아가기");
            editor.addView(back, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(44)));
            title = input(activity, "제목"); title.setSingleLine(true); body = input(activity, "자유롭게 적어 주세요"); body.setGravity(Gravity.TOP); body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editor.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(52)));
            LinearLayout bodyHost = new LinearLayout(activity); bodyHost.setOrientation(LinearLayout.VERTICAL);
            body.setMinLines(4);
            bodyHost.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            checklistProgress = activity.text("", 12); checklistProgress.setTextColor(activity.pink);
            checklistProgress.setVisibility(View.GONE); bodyHost.addView(checklistProgress);
            checklistHost = new LinearLayout(activity); checklistHost.setOrientation(LinearLayout.VERTICAL);
            bodyHost.addView(checklistHost, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            addCheck = button(activity, "＋ 체크항목 추가");
            addCheck.setContentDescription("메모에 체크리스트 항목 추가");
            bodyHost.addView(addCheck, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(46)));
            // Body, checklist progress, checklist rows and the add-row button scroll together, so
            // a long checklist stays reachable.
            ScrollView bodyScroll = new ScrollView(activity); bodyScroll.setFillViewport(true);
            bodyScroll.addView(bodyHost, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            editor.addView(bodyScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            status = activity.text("두 사람이 함께 보는 메모", 11); editor.addView(status);
            LinearLayout actions = new LinearLayout(activity);
            save = primary(activity, "저장"); remove = button(activity, "삭제");
            actions.addView(save, actionParams(activity, 1)); actions.addView(remove, actionParams(activity, 1));
            editor.addView(actions); root.addView(editor, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            // One watcher serves title and body; programmatic fills are skipped through the
            // filling flag.
            TextWatcher draftWatcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if (!filling) changed(); }
                @Override public void afterTextChanged(Editable s) {}
            };
            title.addTextChangedListener(draftWatcher); body.addTextChangedListener(draftWatcher);
            addCheck.setOnClickListener(v -> {
                if (busy) return;
                // The empty row counts as an edit, so the draft now includes it; it takes focus
                // and the keyboard is requested for it.
                ChecklistRow row = addChecklistItem("", false); changed(); row.text.requestFocus();
                InputMethodManager inputs = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputs != null) inputs.showSoftInput(row.text,
                        InputMethodManager.SHOW_IMPLICIT);
            });
            fab.setOnClickListener(v -> switchTo(null));
            back.setOnClickListener(v -> handleBack());
            save.setOnClickListener(v -> save());
            remove.setOnClickListener(v -> delete());
            renderList();
            load();
        }
    }

    /** Full-screen photo view with pinch and double-tap zoom, panning, and horizontal swipes between photos. */
    static class ZoomPhotoView extends ImageView {
        /**
         * One matrix holds the fit, zoom and pan together; each gesture adds to it, and every
         * change is pushed to the view with setImageMatrix.
         */
        final Matrix transform = new Matrix();
        final ScaleGestureDetector scaleDetector;
        final GestureDetector gestures;
        /**
         * Zoom relative to the fitted size: 1 means fitted, and pinching keeps it between 1 and 5.
         * Swipe and pan checks read it to decide whether the photo is zoomed.
         */
        float userScale = 1;
        /**
         * downX and downY mark where the touch began, for swipe detection; lastX and lastY hold
         * the previous position, for panning.
         */
        float downX, downY, lastX, lastY;
        Runnable previous, next;

        ZoomPhotoView(MainActivity activity) {
            super(activity);
            setScaleType(ScaleType.MATRIX);
            setBackgroundColor(0xff211b1e);
            scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The wanted total zoom is clamped first and only the remaining ratio is
                    // applied: at 4x a pinch factor of 1.5 asks for 6, is clamped to 5, so the
                    // matrix scales by 1.25 around the pinch centre.
                    float scale = Math.max(1f, Math.min(5f, userScale * detector.getScaleFactor()));
                    float factor = scale / userScale;
                    userScale = scale;
                    transform.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(transform);
                    return true;
                }
            });
            gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // Double tap toggles: when zoomed past 1.05 the photo returns to the fitted
                    // view, otherwise it zooms 2.4x around the tapped point.
                    if (userScale > 1.05f) {
                        fit();
                    } else {
                        userScale = 2.4f;
                        transform.postScale(2.4f, 2.4f, event.getX(), event.getY());
                        setImageMatrix(transform);
                    }
                    return true;
                }
            });
        }

        /**
         * Sets the actions run by a swipe toward the previous or the next photo; either may be
         * null.
         */
        void callbacks(Runnable previous, Runnable next) {
            this.previous = previous;
            this.next = next;
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            super.setImageBitmap(bitmap);
            // Fitting is posted so it runs after layout, when the view's width and height are
            // known; fit does nothing while they are zero.
            post(this::fit);
        }

        /** Scales the image to fit the view and centers it. */
        void fit() {
            // Example: a 4000x3000 image in a 1080x1920 view gets scale min(0.27, 0.64) = 0.27,
            // drawn at 1080x810, so dx is 0 and dy is (1920 - 810) / 2 = 555. The reset also
            // discards any zoom and pan.
            Drawable drawable = getDrawable();
            if (drawable == null || getWidth() == 0 || getHeight() == 0)
                return;
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            float dx = (getWidth() - drawable.getIntrinsicWidth() * scale) / 2f;
            float dy = (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f;
            transform.reset();
            transform.postScale(scale, scale);
            transform.postTranslate(dx, dy);
            userScale = 1;
            setImageMatrix(transform);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Both detectors see every event first, so pinch and double tap work next to the
            // panning and swipe handling below.
            scaleDetector.onTouchEvent(event);
            gestures.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    // Stops parent views from stealing the gesture so drags stay with the photo.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Only one-finger drags pan, and only when zoomed; the last position is
                    // updated in every case so a later pan does not jump.
                    if (event.getPointerCount() == 1 && userScale > 1.02f) {
                        transform.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        setImageMatrix(transform);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A clear horizontal swipe at fitted scale moves to the neighbouring photo.
                    if (userScale <= 1.02f) {
                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;
                        if (Math.abs(dx) > getResources().getDisplayMetrics().density * 64f
                                && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                            if (dx < 0 && next != null) next.run();
                            else if (dx > 0 && previous != null) previous.run();
                        }
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Frame that turns a downward drag, started while its scroll view is at the top, into a
     * refresh. It shows a hint while pulling and keeps it, as a refreshing message, until the
     * refresh action calls finish.
     */
    static class PullRefreshFrame extends FrameLayout {
        final MainActivity activity;
        final Runnable refresh;
        /**
         * The scroll view whose top position is checked; when null, the content is treated as
         * always being at the top.
         */
        ScrollView scrollTarget;
        final TextView hint;
        float downX, downY;
        boolean tracking, pulling;

        PullRefreshFrame(MainActivity activity, Runnable refresh) {
            super(activity);
            this.activity = activity;
            this.refresh = refresh;
            hint = activity.text("↓ 놓으면 새로고침", 13);
            hint.setGravity(Gravity.CENTER);
            hint.setBackground(activity.panel(0xfffff8fa, 14, 0xffefd9df));
            hint.setVisibility(View.GONE);
        }

        void setContent(View view) {
            addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    activity.dp(170), activity.dp(42), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = activity.dp(8);
            addView(hint, params);
        }

        /**
         * Restores the idle hint text, hides it and clears both gesture flags; the refresh action
         * must call this when it ends, or the hint stays visible.
         */
        void finish() {
            hint.setText("↓ 놓으면 새로고침");
            hint.setVisibility(View.GONE);
            pulling = false;
            tracking = false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // Decided once per touch: a gesture that starts while the list can still scroll up
                // never turns into a pull.
                tracking = scrollTarget == null || !scrollTarget.canScrollVertically(-1);
                pulling = false;
            }
            // The drag must reach 70dp downward and be more than 1.3 times longer vertically than
            // sideways; at density 3 that means over 210px down. Returning true takes the rest of
            // the gesture from the scroll view.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && tracking
                    && (scrollTarget == null || !scrollTarget.canScrollVertically(-1))
                    && event.getY() - downY > activity.dp(70)
                    && event.getY() - downY > Math.abs(event.getX() - downX) * 1.3f) {
                pulling = true;
                hint.setVisibility(View.VISIBLE);
                return true;
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // After the intercept, every event of the gesture comes here: lifting starts the
            // refresh and leaves the hint up; a cancel resets without refreshing.
            if (pulling) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    hint.setText("새로고침 중…");
                    tracking = false;
                    pulling = false;
                    refresh.run();
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) finish();
                return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Album page. It fetches all photos, groups them by photo_date, and shows either a grid of day
     * covers or the photos of openDay. Within a day a long press starts multi-selection for
     * download, and a tap opens the full-screen viewer. The number of columns is stored in the
     * album_layout preferences.
     */
    static class Album {
        final MainActivity activity;
        final SharedPreferences layoutPrefs;
        final LinearLayout root; final TextView columnButton; final LinearLayout content;
        final TextView refreshHint;
        /**
         * Date to photos, in the order each date first appears in the server's list; covers are
         * drawn in this order.
         */
        final LinkedHashMap<String, ArrayList<JSONObject>> days = new LinkedHashMap<>();
        /**
         * Photo ids chosen for download; while it is non-empty, taps toggle selection instead of
         * opening the viewer. render clears it whenever no day is open.
         */
        final LinkedHashSet<Integer> selectedIds = new LinkedHashSet<>();
        /**
         * Date of the day being shown, or null for the cover grid; render resets it to null when
         * that date no longer has photos.
         */
        String openDay;

        /**
         * Builds a title bar with the column chooser, a pull-to-refresh scroll area with a hint
         * overlay, and a floating add button, then starts loading photos.
         */
        Album(MainActivity main) {
            activity = main;
            layoutPrefs = activity.getSharedPreferences("album_layout", Activity.MODE_PRIVATE);
            root = column(activity);
            LinearLayout bar = new LinearLayout(activity);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = activity.text("📷 우리의 앨범", 22);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            bar.addView(title, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            columnButton = button(activity, "");
            columnButton.setTextSize(12);
            columnButton.setContentDescription("앨범 한 줄 썸네일 개수 변경");
            bar.addView(columnButton, new LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(40)));
            columnButton.setOnClickListener(v -> chooseColumns());
            root.addView(bar);
            updateColumnButton();

            FrameLayout photoArea = new FrameLayout(activity);
            root.addView(photoArea, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            content = column(activity);
            PullScroll pull = new PullScroll(activity, this::load);
            pull.addView(content);
            photoArea.addView(pull, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            refreshHint = activity.text("↓ 놓으면 새로고침", 13);
            refreshHint.setGravity(Gravity.CENTER);
            refreshHint.setBackground(activity.panel(0xfffff8fa, 14, 0xffefd9df));
            refreshHint.setVisibility(View.GONE);
            FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                    activity.dp(170), activity.dp(42), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            hintParams.topMargin = activity.dp(8);
            photoArea.addView(refreshHint, hintParams);
            // The hint sits in the frame above the scroll view rather than inside its content, so
            // it stays visible while dragging; PullScroll only toggles it.
            pull.hint = refreshHint;
            TextView fab = activity.text("＋", 29);
            fab.setGravity(Gravity.CENTER); fab.setTextColor(activity.pink);
            fab.setBackground(activity.bg(0xffffe1ea, 50)); fab.setElevation(activity.dp(6));
            fab.setContentDescription("앨범에 사진 추가");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    activity.dp(58), activity.dp(58), Gravity.BOTTOM | Gravity.END);
            params.setMargins(0, 0, activity.dp(18), activity.dp(18)); photoArea.addView(fab, params);
            // The button itself is passed as the anchor so the add menu can be placed above it.
            fab.setOnClickListener(v -> onAdd(fab));
            load();
        }

        /** Square image view: its height always equals its measured width. */
        static class Thumbnail extends ImageView {
            Thumbnail(Context context) { super(context); }

            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Height is forced to the given width, so every cell in a row of equal-weight
                // cells is square.
                int width = MeasureSpec.getSize(widthSpec);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
            }
        }

        /**
         * Grid cells ask for 512-pixel images, far smaller than the viewer's 2560.
         */
        void loadThumbnail(ImageView view, String url) { SharedPages.loadImage(activity, view, url, 512); }

        /**
         * A stored choice of 1 to 6 wins. With no choice, the stored 0 falls through to the
         * defaults: 4 on wide screens, otherwise 2 for the cover grid and 3 inside a day.
         */
        int columns() { int stored = layoutPrefs.getInt("columns", 0); return stored >= 1 && stored <= 6 ? stored
                : AdaptiveForms.wide(activity) ? 4 : openDay == null ? 2 : 3; }

        void updateColumnButton() { columnButton.setText("한 줄 " + columns() + "개 ▾"); }

        /**
         * The checked item is columns() - 1 and the chosen position is stored as position + 1, so
         * the "3개씩" label saves 3; the grid is redrawn at once.
         */
        void chooseColumns() {
            String[] labels = {"1개씩", "2개씩", "3개씩", "4개씩", "5개씩", "6개씩"};
            new AlertDialog.Builder(activity).setTitle("한 줄에 표시할 썸네일 수")
                    .setSingleChoiceItems(labels, columns() - 1, (d, which) -> {
                        layoutPrefs.edit().putInt("columns", which + 1).apply(); render(); d.dismiss(); })
                    .setNegativeButton("취소", null).show();
        }

        /**
         * Inside a day, the picker opens directly with that day's date and no caption. On the
         * cover grid a small menu offers either choosing a date first or automatic dating from
         * each photo's capture date.
         */
        void onAdd(View anchor) {
            if (openDay != null) {
                SharedPages.pickPhotos(activity, openDay, "", false);
                return;
            }
            LinearLayout menu = column(activity);
            menu.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
            menu.setBackground(activity.panel(0xfffffbfc, 18, 0xffefd9df));
            TextView choose = button(activity, "날짜를 선택해서 추가");
            TextView automatic = button(activity, "촬영 날짜로 자동 정리");
            menu.addView(choose, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(50)));
            LinearLayout.LayoutParams automaticParams = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(50));
            automaticParams.topMargin = activity.dp(6);
            menu.addView(automatic, automaticParams);
            int width = activity.dp(238);
            int height = activity.dp(122);
            PopupWindow menuWindow = new PopupWindow(menu, width, height, true);
            menuWindow.setBackgroundDrawable(activity.bg(0xffffff, 18));
            menuWindow.setElevation(activity.dp(10));
            menuWindow.setOutsideTouchable(true);
            choose.setOnClickListener(v -> {
                menuWindow.dismiss();
                SharedPages.choosePhoto(activity, null);
            });
            automatic.setOnClickListener(v -> {
                menuWindow.dismiss();
                SharedPages.pickPhotos(activity, null, "", true);
            });
            // The x offset lines up the menu's right edge with the button's right edge; the y
            // offset moves it from below the button to above it, with a 10dp gap.
            menuWindow.showAsDropDown(anchor, anchor.getWidth() - width,
                    -anchor.getHeight() - height - activity.dp(10));
        }

        /** Clears the selection first, then leaves the open day; returns false when nothing was handled. */
        boolean handleBack() {
            // Each back press undoes one level, and render runs in both handled cases.
            if (!selectedIds.isEmpty()) selectedIds.clear();
            else if (openDay != null) openDay = null;
            else return false;
            render(); return true;
        }

        /**
         * Fetches the full photo list on a background thread and regroups it by date on the UI
         * thread. Results are dropped if the activity is gone or this page's root is no longer in
         * a window. Photos without a date are grouped under an empty key.
         */
        void load() {
            new Thread(() -> {
                try {
                    JSONArray photos = new JSONArray(Api.request("GET", "/api/album/photos", null));
                    activity.runOnUiThread(() -> {
                        if (activity.isDestroyed() || !root.isAttachedToWindow())
                            return;
                        // Regrouping starts from an empty map so photos deleted on the server
                        // disappear from the page.
                        days.clear();
                        for (int i = 0; i < photos.length(); i++) {
                            JSONObject photo = photos.optJSONObject(i);
                            if (photo == null)
                                continue;
                            String day = photo.optString("photo_date");
                            ArrayList<JSONObject> group = days.get(day);
                            if (group == null) {
                                group = new ArrayList<>();
                                days.put(day, group);
                            }
                            group.add(photo);
                        }
                        // Hides the pull hint and restores its idle text, since a load may have
                        // been started by a pull.
                        refreshHint.setVisibility(View.GONE);
                        refreshHint.setText("↓ 놓으면 새로고침");
                        render();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> refreshHint.setVisibility(View.GONE));
                    error(activity, e);
                }
            }).start();
        }

        /** Scroll view that starts a refresh when pulled down far enough from the top. */
        static class PullScroll extends ScrollView {
            /**
             * Drag-to-refresh inside the album's scroll view; hint may be null, and every use
             * checks for that.
             */
            final MainActivity activity; final Runnable refresh; TextView hint;
            float startY; boolean armed, pulling;

            PullScroll(MainActivity activity, Runnable refresh) {
                super(activity); this.activity = activity; this.refresh = refresh; setFillViewport(false);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Armed only when the touch starts with the view scrolled to the very top.
                    startY = event.getY(); armed = getScrollY() == 0; pulling = false;
                }
                // A drag of more than 70dp downward, still at the top, starts the pull; unlike
                // PullRefreshFrame there is no check on sideways movement.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && armed && getScrollY() == 0
                        && event.getY() - startY > activity.dp(70)) {
                    pulling = true; if (hint != null) hint.setVisibility(View.VISIBLE); return true;
                }
                return super.onInterceptTouchEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Once the scroll view has taken the drag past the touch slop, later moves come
                // here without onInterceptTouchEvent, so the pull is checked here as well and the
                // scroll view's own drag is cancelled.
                if (!pulling && event.getActionMasked() == MotionEvent.ACTION_MOVE && armed && getScrollY() == 0
                        && event.getY() - startY > activity.dp(70)) {
                    pulling = true; if (hint != null) hint.setVisibility(View.VISIBLE);
                    MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel); cancel.recycle();
                }
                if (pulling) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // The hint keeps its refreshing text until load hides it and resets the
                        // text.
                        pulling = false; armed = false; if (hint != null) hint.setText("새로고침 중…"); refresh.run();
                        return true;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled pull hides the hint without refreshing.
                        pulling = false; armed = false; if (hint != null) hint.setVisibility(View.GONE);
                    }
                    return true;
                }
                return super.onTouchEvent(event);
            }
        }

        /**
         * Every redraw rebuilds the content from days. A day that vanished after a reload sends
         * the page back to the covers, and selection only lasts inside a day. The column label is
         * refreshed because the default count depends on whether a day is open.
         */
        void render() {
            content.removeAllViews();
            if (openDay != null && !days.containsKey(openDay)) openDay = null;
            if (openDay == null) selectedIds.clear();
            updateColumnButton();
            if (openDay == null) renderCovers(); else renderDay(openDay);
        }

        void renderCovers() {
            // With no photos at all, a single hint line replaces the grid.
            if (days.isEmpty()) { content.addView(activity.text("함께한 사진을 추가해 보세요", 16)); return; }
            int columns = columns();
            LinearLayout row = null; int index = 0;
            for (Map.Entry<String, ArrayList<JSONObject>> entry : days.entrySet()) {
                // A new row starts every columns entries: with three columns, entries 0, 3 and 6
                // each open a row.
                if (index % columns == 0) { row = new LinearLayout(activity); row.setBaselineAligned(false); content.addView(row); }
                String day = entry.getKey(); ArrayList<JSONObject> photos = entry.getValue();
                LinearLayout cell = column(activity); cell.setBackground(activity.panel(0xfffffbfc, 17, 0xffefd9df));
                ImageView cover = new Thumbnail(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.setBackgroundColor(0xfff5e5ec);
                cover.setContentDescription(day + " 사진 " + photos.size() + "장");
                cover.setBackground(activity.bg(0xfff5e5ec, 15)); cover.setClipToOutline(true);
                // Grids of four or more columns use 3dp side padding instead of 6dp to leave more
                // room for the thumbnails.
                cell.setPadding(activity.dp(columns >= 4 ? 3 : 6), activity.dp(6), activity.dp(columns >= 4 ? 3 : 6), activity.dp(6));
                cell.addView(cover, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                // A day's cover is the first photo of its group, in server order.
                loadThumbnail(cover, photos.get(0).optString("url"));
                String dateText = day;
                // With three or more columns the date is shortened to month/day without zero
                // padding; a date that does not parse is shown as stored.
                if (columns >= 3) try { dateText = LocalDate.parse(day).format(
                        DateTimeFormatter.ofPattern("M/d")); } catch (Exception ignored) {
                }
                // Wide grids stack the short date over the count on two lines; one or two columns
                // use one line with the full date. Font sizes shrink from 16 to 12 to 10 as
                // columns grow.
                TextView label = activity.text(columns >= 3 ? dateText + "\n" + photos.size() + "장"
                        : day + "  ·  " + photos.size() + "장", columns >= 4 ? 10 : columns == 3 ? 12 : 16);
                label.setTypeface(activity.flower, Typeface.BOLD);
                label.setPadding(0, 0, 0, 0);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setContentDescription(day + " 사진 " + photos.size() + "장");
                cell.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(columns >= 4 ? 32 : 44)));
                cell.setOnClickListener(v -> { openDay = day; render(); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                row.addView(cell, params); index++;
            }
            // Fills the last row with invisible weighted cells so partial rows keep full-size
            // cells: seven days in three columns leave 7 % 3 = 1 cell in the last row, so (3 - 1)
            // % 3 = 2 spacers are added; six days need none.
            int empty = (columns - index % columns) % columns;
            for (int i = 0; i < empty; i++) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }

        /**
         * Shows one day: a back link to the covers, a header with the count, a selection bar when
         * anything is selected, then the photo grid. The day must exist in days, which render
         * ensures before calling here.
         */
        void renderDay(String day) {
            TextView back = activity.text("‹  날짜별 앨범", 14); back.setTextColor(activity.pink);
            back.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
            content.addView(back); back.setOnClickListener(v -> { selectedIds.clear(); openDay = null; render(); });
            ArrayList<JSONObject> photos = days.get(day);
            content.addView(activity.text(day + " · " + photos.size() + "장", 19));
            if (!selectedIds.isEmpty()) {
                LinearLayout action = new LinearLayout(activity); action.setGravity(Gravity.CENTER_VERTICAL);
                action.setPadding(activity.dp(6), activity.dp(5), activity.dp(6), activity.dp(5));
                action.setBackground(activity.panel(0xfffff3f7, 15, 0xffe8cbd4));
                TextView info = activity.text(selectedIds.size() + "장 선택", 14); info.setTypeface(activity.flower, Typeface.BOLD);
                TextView download = primary(activity, "다운로드"), cancel = button(activity, "취소");
                action.addView(info, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
                action.addView(download, new LinearLayout.LayoutParams(activity.dp(105), activity.dp(44)));
                LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(activity.dp(72), activity.dp(44));
                cancelParams.leftMargin = activity.dp(6);
                action.addView(cancel, cancelParams);
                content.addView(action, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(56)));
                // Download acts on the selected photos of this day; cancel only clears the
                // selection and redraws.
                download.setOnClickListener(v -> downloadSelected(photos)); cancel.setOnClickListener(v -> { selectedIds.clear(); render(); });
            }
            int columns = columns();
            LinearLayout row = null; int index = 0;
            for (int photoIndex = 0; photoIndex < photos.size(); photoIndex++) {
                JSONObject photo = photos.get(photoIndex); if (index % columns == 0) { row = new LinearLayout(activity); row.setBaselineAligned(false); content.addView(row); }
                LinearLayout cell = column(activity); cell.setBackground(activity.panel(0xfffffbfc, 14, 0xffefd9df));
                ImageView image = new Thumbnail(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(0xfff5e5ec);
                image.setContentDescription(photo.optString("caption", "앨범 사진"));
                image.setBackground(activity.bg(0xfff5e5ec, 13)); image.setClipToOutline(true);
                cell.setPadding(activity.dp(columns >= 4 ? 3 : 6), activity.dp(6), activity.dp(columns >= 4 ? 3 : 6), activity.dp(6));
                cell.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); loadThumbnail(image, photo.optString("url"));
                int id = photo.optInt("id");
                // Selected cells get a stronger border and a check line; grids of four or more
                // columns show just the mark to save space.
                if (selectedIds.contains(id)) {
                    cell.setBackground(activity.panel(0xffffe8ef, 14, 0xffef5d8a));
                    TextView check = activity.text(columns >= 4 ? "✓" : "✓ 선택됨", 11);
                    check.setContentDescription("선택됨");
                    check.setTextColor(activity.pink); check.setGravity(Gravity.CENTER);
                    cell.addView(check, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(25)));
                }
                // A long press always adds the photo to the selection and redraws; it never
                // removes one.
                cell.setOnLongClickListener(v -> { selectedIds.add(id); render(); return true; });
                // The photo's position is captured so the viewer starts on it. Load is passed as
                // the viewer's change callback, so deleting a photo there reloads the whole album.
                int visibleIndex = photoIndex; cell.setOnClickListener(v -> {
                    if (!selectedIds.isEmpty()) { if (selectedIds.contains(id)) selectedIds.remove(id); else selectedIds.add(id); render(); }
                    else SharedPages.showPhoto(activity, photos, visibleIndex, this::load);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                row.addView(cell, params); index++;
            }
            int empty = (columns - index % columns) % columns;
            for (int i = 0; i < empty; i++) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }

        /**
         * Saves the selected photos of this day, in grid order, one after another on a background
         * thread. Failed downloads are skipped silently and only successes are counted; afterwards
         * the selection is cleared and the grid redrawn.
         */
        void downloadSelected(ArrayList<JSONObject> photos) {
            ArrayList<JSONObject> selectedPhotos = new ArrayList<>();
            for (JSONObject photo : photos) if (selectedIds.contains(photo.optInt("id"))) selectedPhotos.add(photo);
            // Nothing happens if the selected ids match no photo of this day.
            if (selectedPhotos.isEmpty()) return;
            activity.toast(selectedPhotos.size() + "장 다운로드를 시작합니다"); new Thread(() -> {
                int saved = 0;
                for (JSONObject photo : selectedPhotos) try { SharedPages.downloadPhoto(activity, photo); saved++; }
                catch (Exception ignored) {
                }
                // The selection is cleared only after all downloads end, so the selection bar
                // stays visible during the work.
                int successCount = saved; activity.runOnUiThread(() -> { selectedIds.clear(); render();
                    activity.toast(successCount + "장을 사진 앱의 SweetDays 앨범에 저장했어요"); });
            }).start();
        }
    }
}
