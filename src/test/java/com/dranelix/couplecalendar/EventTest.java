/*
 * Tests of the event editor through the UI. They check that a title is required, that fields,
 * colour and date flag are saved, and that adding, changing and deleting post notifications. They
 * also cover reordering by drag, a swipe that saves the form and moves it to the next day, a
 * location opening the map app, and editing a colour preset.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import org.junit.Before;
import org.junit.Test;

public class EventTest extends AppTestBase {
    /**
     * Granted before each test so the app's notifications can post and be read back by notices().
     */
    @Before
    public void allowNotices() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

    /**
     * Each posted notification as "title: text", in the order the shadow returns them.
     */
    List<String> notices() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return titles;
    }

    @Test
    public void addedEventIsSavedWithItsFieldsAndNoticed() throws Exception {
        open("2027-02-10");
        tap("＋");
        tap("기타");
        tap("2번 색상");
        tap("데이트로 표시");
        type(2, "");
        tap("저장");
        assertEquals("제목을 입력해 주세요", toast());
        type(2, "영화 보기");
        type(5, "용산역");
        type(6, "팝콘");
        tap("저장");
        Event saved = Api.events("2027-02-10", "2027-02-10").get(0);
        // All fields are joined into one string so a single assert checks them; 2번 색상 is expected
        // to store #FAD4AE.
        assertEquals("영화 보기 용산역 팝콘 #FAD4AE true", saved.title + " " + saved.location + " " + saved.note + " " + saved.color + " " + saved.isDate);
        assertTrue(notices().toString(), notices().get(0).startsWith("일정이 추가됐어요: "));
        assertTrue(screen().contains("영화 보기"));
    }

    @Test
    public void eventIsEditedSwipeSavedReorderedAndDeleted() throws Exception {
        Api.init(app);
        Event first = event("other", "점심", "2027-03-03"), second = event("other", "저녁", "2027-03-03");
        open("2027-03-03");
        tap(activity.list, "점심");
        type(2, "브런치");
        tap("저장");
        assertEquals("브런치", Api.events("2027-03-03", "2027-03-03").get(0).title);
        assertTrue(notices().get(0).startsWith("일정이 변경됐어요"));

        // Dropping 저녁 onto 브런치 moves the second event to the front of the day.
        AppHost.drag(AppHost.dropTarget("저녁"), AppHost.dropTarget("브런치"));
        AppHost.settle();
        assertEquals(second.id, Api.events("2027-03-03", "2027-03-03").get(0).id);

        tap("＋");
        tap("N");
        View hint = AppHost.find("좌우로 밀면");
        // A left swipe on the hint saves the form for 2027-03-03 and moves it to 2027-03-04, where
        // the later 저장 saves it again as night.
        AppHost.swipe(hint, -280, 0);
        AppHost.settle();
        assertEquals("2027-03-03 저장 완료", toast());
        assertTrue(screen().contains("2027-03-04"));
        tap("저장");
        assertEquals("night", Api.events("2027-03-04", "2027-03-04").get(0).type);

        activity.grid.getChildAt(3).performClick();
        tap(activity.list, "브런치");
        tap("삭제");
        tap("삭제");
        // 브런치, 저녁 and the swipe-saved event were on 2027-03-03, and deleting 브런치 leaves 2; the
        // first 삭제 tap opens the confirm and the second confirms it.
        assertEquals(2, Api.events("2027-03-03", "2027-03-03").size());
        assertTrue(notices().toString(), notices().toString().contains("일정이 삭제됐어요: 브런치"));
    }

    @Test
    public void locationOpensTheMapApp() throws Exception {
        Api.init(app);
        Api.save(null, new org.json.JSONObject().put("event_type", "other").put("title", "바다").put("location", "해운대")
                .put("start_date", "2027-04-04").put("end_date", "2027-04-04"));
        open("2027-04-04");
        tap("길찾기");
        Intent map = shadowOf(app).getNextStartedActivity();
        // The location is percent-encoded into the search query of the map app's URL.
        assertEquals("nmap://search?query=%ED%95%B4%EC%9A%B4%EB%8C%80&appname=com.dranelix.couplecalendar", map.getDataString());
    }

    @Test
    public void editedColourPresetIsKeptAndSelected() throws Exception {
        open("2027-04-05");
        tap("＋");
        tap("기타");
        tap("색상 프리셋 수정");
        tap("3번 프리셋");
        // Five digits are rejected, so the preset dialog is expected to stay open.
        type(1, "12345");
        tap("저장");
        assertTrue(screen().contains("3번 프리셋"));
        type(1, "336699");
        tap("저장");
        tap("닫기");
        // Preset 3 is stored under slot_2, one below its shown number.
        assertEquals("#336699", app.getSharedPreferences("event_color_presets", 0).getString("slot_2", null));
        assertTrue(screen().contains("3번 색상 #336699"));
    }
}
