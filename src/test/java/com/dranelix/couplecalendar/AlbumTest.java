/*
 * Robolectric tests of the album page, driven through the visible UI. The first test adds photos
 * under a chosen date, where identical images count as duplicates, then switches the grid,
 * downloads, pages and zooms in the viewer, saves on an older SDK and deletes. The second dates
 * photos from their EXIF capture date, and the third reloads a day by pulling it down. photo
 * writes the test images, pick answers the document picker with them and swipe drags the open
 * viewer.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import host.AppHost;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

public class AlbumTest extends AppTestBase {
    /**
     * Writes a 40×30 bitmap of a single colour to the cache dir and returns its file Uri; two
     * calls with the same colour and format give the same image, which the first test relies on
     * for its duplicate.
     */
    Uri photo(String name, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(format, 90, out); }
        return Uri.fromFile(file);
    }

    void pick(Uri... photos) throws Exception {
        // Skips other started activities until it reaches the document picker's intent, then
        // answers it with every photo in one ClipData; photos must hold at least one entry because
        // the clip is built from photos[0].
        Intent picker = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_OPEN_DOCUMENT.equals(picker.getAction())) picker = shadowOf(app).getNextStartedActivity();
        ClipData clip = ClipData.newRawUri("photos", photos[0]);
        for (int i = 1; i < photos.length; i++) clip.addItem(new ClipData.Item(photos[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        AppHost.settle();
    }

    void swipe(float dx) throws Exception {
        AppHost.swipe(AppHost.nth(SharedPages.ZoomPhotoView.class, "1"), dx, 0);
        AppHost.settle();
    }

    @Test
    public void photosAreUploadedByDateWithDuplicatesFlaggedViewedSavedAndDeleted() throws Exception {
        open(null);
        tap("☰");
        tap("우리의 앨범");
        tap("＋");
        tap("날짜를 선택해서 추가");
        type(1, "2027-05-05");
        type(2, "어린이날");
        tap("사진 선택");
        // a.png and b.png are the same red image, so the expected toast counts two saved and one
        // skipped.
        pick(photo("a.png", 0xffff0000, Bitmap.CompressFormat.PNG), photo("b.png", 0xffff0000, Bitmap.CompressFormat.PNG),
                photo("c.png", 0xff0000ff, Bitmap.CompressFormat.PNG));
        assertEquals("2장 저장 · 중복 1장 건너뜀", toast());
        assertTrue(screen().contains("2027-05-05 · 2장"));
        ImageView thumbnail = (ImageView) AppHost.nth(SharedPages.Album.Thumbnail.class, "1");
        assertNotNull(thumbnail.getDrawable());

        tap("한 줄 3개");
        tap("1개씩");
        assertTrue(screen().contains("한 줄 1개 ▾"));
        AppHost.click(thumbnail, true);
        AppHost.settle();
        tap("다운로드");
        assertEquals("1장을 사진 앱의 SweetDays 앨범에 저장했어요", toast());

        AppHost.click(AppHost.nth(SharedPages.Album.Thumbnail.class, "1"), false);
        AppHost.settle();
        assertTrue(screen().contains("1 / 2") && screen().contains("어린이날"));
        // Paging left from photo 1 reaches photo 2; after the double tap zooms to 2.4, the swipe
        // back is expected to stay on 2 / 2.
        swipe(-300);
        assertTrue(screen().contains("2 / 2"));
        SharedPages.ZoomPhotoView image = (SharedPages.ZoomPhotoView) AppHost.nth(SharedPages.ZoomPhotoView.class, "1");
        AppHost.doubleTap(image);
        assertEquals(2.4f, image.userScale, 0.01f);
        swipe(300);
        assertTrue(screen().contains("2 / 2"));
        // Before Android 10 the file is written to the Pictures folder, which the gallery lists
        // once the media scanner has read it.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 only around this tap and restored in finally, so later tests see
        // the real value even if the tap throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try { tap("사진 저장"); } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
        assertEquals("사진 앱의 SweetDays 앨범에 저장했어요", toast());
        // The media scanner must have been given a path named after the photo's date.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().toString().contains("SweetDays-2027-05-05-"));
        tap("사진 삭제");
        tap("삭제");
        assertTrue(screen().contains("1 / 1"));
        tap("‹");
        assertTrue(screen().contains("2027-05-05 · 1장"));
    }

    @Test
    public void automaticDatingReadsTheCaptureDate() throws Exception {
        open(null);
        activity.showPage("album");
        AppHost.settle();
        Uri taken = photo("exif.jpg", 0xff00ff00, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(taken.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2027:06:01 10:20:30");
        exif.saveAttributes();
        tap("＋");
        tap("촬영 날짜로 자동 정리");
        pick(taken, photo("plain.png", 0xff00ffff, Bitmap.CompressFormat.PNG));
        // The PNG carries no capture date, so it is the one that takes today's date.
        assertEquals("2장 저장 · 촬영일 없는 1장은 오늘 날짜", toast());
        String covers = screen();
        assertTrue(covers, covers.contains("2027-06-01  ·  1장"));
    }

    @Test
    public void pullingDownAScrollingDayReloadsIt() throws Exception {
        open(null);
        activity.showPage("album");
        AppHost.settle();
        tap("＋");
        tap("날짜를 선택해서 추가");
        type(1, "2027-07-07");
        tap("사진 선택");
        pick(photo("d.png", 0xff101010, Bitmap.CompressFormat.PNG), photo("e.png", 0xff202020, Bitmap.CompressFormat.PNG),
                photo("f.png", 0xff303030, Bitmap.CompressFormat.PNG));
        tap("한 줄 3개");
        tap("1개씩");
        tap("2027-07-07");
        JSONArray photos = new JSONArray(Api.request("GET", "/api/album/photos", null));
        // Finds the first server photo with that date; the loop relies on one existing, since it
        // has no end check.
        int i = 0;
        while (!photos.getJSONObject(i).getString("photo_date").equals("2027-07-07")) i++;
        // The other phone deletes one of the day's photos.
        Api.request("DELETE", "/api/album/photos/" + photos.getJSONObject(i).getInt("id"), null);
        SharedPages.Album.PullScroll scroll = (SharedPages.Album.PullScroll) AppHost.nth(SharedPages.Album.PullScroll.class, "1");
        // The one-per-row day view can still scroll down here, so the pull must reload even when
        // the content is scrollable.
        assertTrue(scroll.canScrollVertically(1));
        AppHost.swipe(scroll, 0, 300);
        AppHost.settle();
        // Three were uploaded and one deleted through the API, so the reloaded day shows 2.
        assertTrue(screen().contains("2027-07-07 · 2장"));
    }
}
