/*
 * Saves two profile values, rewrites the field layout, leaves for the calendar and comes back. It
 * then checks that both the layout and the values return.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import host.AppHost;
import org.junit.Test;

public class ProfileTest extends AppTestBase {
    @Test
    public void profileAndItsLayoutComeBackAfterReopening() throws Exception {
        open(null);
        tap("☰");
        tap("우리 정보");
        type(1, "토리");
        type(6, "콩이");
        tap("저장");
        assertEquals("저장했어요", toast());
        tap("항목 편집");
        // One field name per line; after the change the default MBTI field must be gone.
        type(1, "이름\n\n혈액형");
        tap("저장");
        tap("☰");
        tap("캘린더");
        tap("☰");
        tap("우리 정보");
        String page = screen();
        assertTrue(page, page.contains("혈액형") && !page.contains("MBTI"));
        assertEquals("토리", ((EditText) AppHost.nth(EditText.class, "1")).getText().toString());
        // The second value was typed into field 6 under the old layout, but it must now sit in
        // field 3 under the shorter one.
        assertEquals("콩이", ((EditText) AppHost.nth(EditText.class, "3")).getText().toString());
    }
}
