/*
 * Adds two places on the travel map page and filters the list by a tag. It then backs out of the
 * filter, deletes one place and checks the server's count, and backs out to the calendar. The
 * first place needs an address search and a tag; the second keeps the defaults seen in its list
 * line.
 */
package com.dranelix.couplecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import host.AppHost;
import org.junit.Test;

public class TravelTest extends AppTestBase {
    @Test
    public void placesAreAddedFilteredByTagAndDeleted() throws Exception {
        open(null);
        tap("☰");
        tap("여행지도");
        tap("장소 추가");
        // Saving with no name must be refused with a toast before anything is filled in.
        tap("저장");
        assertEquals("장소 이름을 적어 주세요", toast());
        type(2, "해운대");
        // Picking a search result fills the address; position 2 of the second spinner then chooses
        // the tag shown later as 맛집.
        tap("주소 검색");
        tap("해운대해수욕장");
        ((Spinner) AppHost.nth(Spinner.class, "2")).setSelection(2);
        type(3, "일출");
        tap("저장");
        tap("장소 추가");
        type(1, "경복궁");
        tap("저장");
        String list = screen();
        assertTrue(list, list.contains("해운대해수욕장  · 부산 · 맛집") && list.contains("부산광역시 해운대구 우동") && list.contains("경복궁  · 서울 · 가고 싶은 곳"));
        tap("맛집");
        assertFalse(screen().contains("경복궁"));
        // The first back leaves the tag filter but stays on the travel page; only a later back
        // returns to the calendar.
        activity.onBackPressed();
        AppHost.settle();
        assertEquals("travel", activity.currentPage);
        assertTrue(screen().contains("경복궁"));
        // The search is limited to the list so the first delete label there is used; after
        // confirming, one place must remain on the server.
        tap(activity.currentTravelPage.list, "삭제");
        tap("삭제");
        assertFalse(screen().contains("해운대해수욕장"));
        assertEquals(1, Api.places("all").length());
        activity.onBackPressed();
        assertEquals("calendar", activity.currentPage);
    }
}
