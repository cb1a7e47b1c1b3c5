/*
 * Drives the notes screen against the stub server from a draft to its deletion. A draft with one
 * checked checklist item is left unsaved by finishing the activity, then picked up again from the
 * notes page after reopening, and saved. The test then renames the note on the server so the
 * screen's copy is stale, expects the next save to be refused, reloads the list by a pull-down
 * swipe, and deletes the renamed note. The helper `note` reads the server's list directly, so the
 * checks don't depend on what the screen shows.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import host.AppHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NotesTest extends AppTestBase {
    /**
     * Fetches every note and returns the first whose title matches exactly, or null when none
     * does; with duplicate titles the earliest in the server's order wins.
     */
    static JSONObject note(String title) throws Exception {
        JSONArray all = new JSONArray(Api.request("GET", "/api/notes", null));
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("title").equals(title)) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void noteDraftIsRestoredSavedRefusedWhenStaleAndDeleted() throws Exception {
        open(null);
        tap("☰");
        tap("메모");
        tap("＋");
        type(1, "장보기");
        type(2, "주말에");
        tap("체크항목 추가");
        // The first checkbox in the top window, counted 1-based in view order, belongs to the item
        // just added; ticking it is what the restored draft must report as 1/1.
        type(3, "우유");
        ((CheckBox) AppHost.nth(CheckBox.class, "1")).setChecked(true);
        activity.finish();
        open(null);
        activity.showPage("notes");
        AppHost.settle();
        tap("저장 전 초안 · 장보기");
        assertEquals("체크리스트 · 1/1 완료", activity.currentNotesPage.checklistProgress.getText().toString());
        tap("저장");
        JSONObject saved = note("장보기");
        // The stored body must equal the free text followed by the checklist lines in exactly the
        // form encode writes them.
        assertEquals(NoteChecklist.encode("주말에", java.util.Arrays.asList(new NoteChecklist.Item("우유", true))), saved.getString("body"));

        // Renaming through the API changes the note after the screen loaded it, so the screen's
        // following save is expected to be refused.
        Api.request("PUT", "/api/notes/" + saved.getInt("id"), saved.put("title", "장보기 목록").toString());
        type(1, "장보기 (수정)");
        tap("저장");
        assertTrue(toast(), toast().startsWith("다른 기기에서 먼저 수정된 메모입니다"));
        tap("메모 목록");
        SharedPages.PullRefreshFrame pull = activity.currentNotesPage.pull;
        // A 390-pixel downward flick from the middle of the pull frame must reload the list, which
        // brings in the renamed title.
        AppHost.swipe(pull, 0, 390);
        AppHost.settle();
        tap("＋");
        tap("열기");
        tap("메모 목록");
        tap("장보기 목록");
        tap("삭제");
        tap("삭제");
        // After the two taps the server must no longer hold the note and the empty-list prompt
        // must show.
        assertEquals(null, note("장보기 목록"));
        assertTrue(screen().contains("첫 메모를 작성해 보세요"));
    }
}
