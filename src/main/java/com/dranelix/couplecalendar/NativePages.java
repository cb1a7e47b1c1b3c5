/*
 * Builds the profile page and the travel page from code. The profile page shows both people's
 * fields in the server's layout order, saves edited values and lets the layout (which fields, in
 * which order) be edited. The travel page lists the saved places under the map picture, filters
 * them by tag, adds a place through the add-place dialog and deletes one. Network calls run on
 * background threads and hand results back through runOnUiThread.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Profile and travel pages. */
final class NativePages {
    /** Fields shown when the server has no layout yet. */
    static final String[] DEFAULT_LAYOUT = {"이름", "생일", "MBTI", "좋아하는 음식", "싫어하는 것"};
    /**
     * Order matters: bindSave stores regions[position] from the spinner built on this array, and
     * searchAddress selects a spinner row by indexOf in it, so both rely on the spinner rows
     * matching these indexes.
     */
    static final String[] REGIONS = {"서울", "부산", "대구", "인천", "광주", "대전", "울산", "세종", "경기", "강원",
            "충북", "충남", "전북", "전남", "경북", "경남", "제주"};
    /**
     * The chosen tag is saved as the spinner's item text, so these strings become the place tags
     * that show later turns into filter chips.
     */
    static final String[] TAGS = {"가고 싶은 곳", "다녀온 곳", "맛집", "숙소"};

    /**
     * Vertical LinearLayout used for pages, cards, list rows and the dialog form.
     */
    static LinearLayout column(MainActivity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Centered pink text on a rounded light panel, used for the action buttons; the row delete
     * link is plain text instead.
     */
    static TextView button(MainActivity a, String s) {
        TextView t = a.text(s, 14);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(a.pink);
        t.setBackground(a.panel(0xfffff5f8, 12, 0xffe8cbd4));
        return t;
    }

    /**
     * Returns the scroll view at once with a loading line, which stays until fillProfile runs on
     * the UI thread after both requests finish and clears the page. A failure in either request
     * only raises a toast and leaves the loading line.
     */
    static View profile(MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        LinearLayout page = column(a);
        scroll.addView(page);
        page.addView(a.text("불러오는 중…", 14));
        new Thread(() -> {
            try {
                JSONArray people = Api.profiles(), layout = Api.profileLayout();
                // A null layout from the server falls back to DEFAULT_LAYOUT wrapped in a
                // JSONArray, so fillProfile is handed an array of field names either way.
                a.runOnUiThread(() -> fillProfile(a, page, people, layout == null ? new JSONArray(Arrays.asList(DEFAULT_LAYOUT)) : layout));
            } catch (Exception e) {
                a.runOnUiThread(() -> a.toast(e.getMessage()));
            }
        }).start();
        return scroll;
    }

    static void fillProfile(MainActivity a, LinearLayout page, JSONArray people, JSONArray layout) {
        // Clears the page first because the save and layout-edit paths call this again on the same
        // page to redraw it.
        page.removeAllViews();
        ArrayList<EditText[]> inputs = new ArrayList<>();
        // Always two cards, one per person; optJSONObject gives null for a missing or non-object
        // entry, which becomes an empty object so that card's fields start blank.
        for (int p = 0; p < 2; p++) {
            JSONObject person = people.optJSONObject(p) == null ? new JSONObject() : people.optJSONObject(p);
            LinearLayout card = column(a);
            card.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(12));
            card.setBackground(a.panel(0xfffffbfc, 16, 0xffefd9df));
            // fields[i] pairs with layout[i]; the save handler relies on that index match to
            // rebuild each person's keys.
            EditText[] fields = new EditText[layout.length()];
            for (int i = 0; i < layout.length(); i++) {
                String key = layout.optString(i);
                card.addView(a.label(key));
                fields[i] = a.input(key);
                // optString gives an empty string for a key this person lacks, such as a field
                // just added to the layout.
                fields[i].setText(person.optString(key));
                card.addView(fields[i]);
            }
            inputs.add(fields);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.setMargins(0, a.dp(6), 0, a.dp(6));
            page.addView(card, lp);
        }
        TextView save = button(a, "저장"), editLayout = button(a, "항목 편집");
        // Builds one object per card, in card order, keyed by the layout names with trimmed text;
        // with a five-field layout this sends 2 objects of 5 keys each. Keys outside the layout
        // are not sent.
        save.setOnClickListener(v -> {
            JSONArray values = new JSONArray();
            try {
                for (EditText[] fields : inputs) {
                    JSONObject person = new JSONObject();
                    for (int i = 0; i < fields.length; i++) person.put(layout.optString(i), fields[i].getText().toString().trim());
                    values.put(person);
                }
            } catch (Exception e) { a.toast(e.getMessage()); return; }
            new Thread(() -> {
                try {
                    JSONArray saved = Api.saveProfiles(values);
                    // Redraws from the array the server returns rather than from the typed values,
                    // keeping the current layout.
                    a.runOnUiThread(() -> { a.toast("저장했어요"); fillProfile(a, page, saved, layout); });
                } catch (Exception e) {
                    a.runOnUiThread(() -> a.toast(e.getMessage()));
                }
            }).start();
        });
        // Edits the layout as plain text, one field name per line, prefilled with the current
        // names joined by newlines.
        editLayout.setOnClickListener(v -> {
            EditText lines = a.input("한 줄에 항목 하나");
            lines.setSingleLine(false);
            lines.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            lines.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(220)));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < layout.length(); i++) b.append(i == 0 ? "" : "\n").append(layout.optString(i));
            lines.setText(b.toString());
            new AlertDialog.Builder(a).setTitle("항목 편집").setView(lines).setNegativeButton("취소", null)
                    .setPositiveButton("저장", (d, w) -> {
                        JSONArray next = new JSONArray();
                        // Lines are trimmed and blank ones dropped, so "이름\n\n MBTI " becomes
                        // ["이름","MBTI"]; duplicate lines are kept.
                        for (String line : lines.getText().toString().split("\n")) if (!line.trim().isEmpty()) next.put(line.trim());
                        // A text with only blank lines is refused with a toast, and nothing is
                        // saved.
                        if (next.length() == 0) { a.toast("항목을 하나 이상 적어 주세요"); return; }
                        new Thread(() -> {
                            try {
                                Api.saveProfileLayout(next);
                                // Redraws with the people captured when this page was last filled
                                // and the new layout; values under names that were dropped are not
                                // shown.
                                a.runOnUiThread(() -> fillProfile(a, page, people, next));
                            } catch (Exception e) {
                                a.runOnUiThread(() -> a.toast(e.getMessage()));
                            }
                        }).start();
                    }).show();
        });
        LinearLayout row = new LinearLayout(a);
        // Width 0 with weight 1 splits the row evenly between the two buttons.
        row.addView(editLayout, new LinearLayout.LayoutParams(0, a.dp(48), 1));
        row.addView(save, new LinearLayout.LayoutParams(0, a.dp(48), 1));
        page.addView(row);
    }

    /** Travel places: the map picture, tag filters and the list; tag "home" is the outer state. */
    static final class TravelPage {
        /**
         * view is the root handed to the caller; tags holds the chip row and list holds the place
         * rows, and show rebuilds both.
         */
        final MainActivity activity;
        final LinearLayout view, tags, list;
        /**
         * Current filter. "home" and "all" are chip names of their own alongside the saved tags,
         * and the value goes to Api.places as it is; handleBack resets it to home.
         */
        String tag = "home";

        TravelPage(MainActivity a) {
            activity = a;
            view = column(a);
            tags = new LinearLayout(a);
            list = column(a);
            TextView add = button(a, "＋ 장소 추가");
            add.setOnClickListener(v -> addPlace());
            ScrollView scroll = new ScrollView(a);
            LinearLayout body = column(a);
            ImageView map = new ImageView(a);
            map.setImageResource(R.drawable.korea_provinces_native);
            map.setAdjustViewBounds(true);
            body.addView(map, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(180)));
            body.addView(list);
            scroll.addView(body);
            HorizontalScrollView tagScroll = new HorizontalScrollView(a);
            tagScroll.addView(tags);
            view.addView(tagScroll, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(44)));
            view.addView(add, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(46)));
            // Height 0 with weight 1 gives the scroll the space left under the chip row and the
            // add button.
            view.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            updateInsets();
            load();
        }

        /**
         * No top padding when the activity reports a top inset, otherwise a small gap; the bottom
         * inset becomes the bottom padding.
         */
        void updateInsets() { view.setPadding(0, activity.topInset > 0 ? 0 : activity.dp(4), 0, activity.bottomInset); }

        /**
         * Returns false on the home filter so the caller handles back itself; otherwise it returns
         * to home, reloads and consumes the event.
         */
        boolean handleBack() {
            if ("home".equals(tag)) return false;
            tag = "home";
            load();
            return true;
        }

        void load() {
            // The filter is captured so a late reply is dropped. If the user taps a tag chip and
            // then the all chip, the first reply arrives with tag already "all",
            // wanted.equals(tag) fails and show is skipped.
            String wanted = tag;
            new Thread(() -> {
                try {
                    // Two requests each time: every place, to build the chip row, and the places
                    // for the wanted filter, for the list.
                    JSONArray all = Api.places(null), shown = Api.places(wanted);
                    activity.runOnUiThread(() -> { if (wanted.equals(tag)) show(all, shown); });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> activity.toast(e.getMessage()));
                }
            }).start();
        }

        void show(JSONArray all, JSONArray shown) {
            // A LinkedHashSet puts home and all first and keeps the other tags in first-seen
            // order, collapsing duplicates; empty tags get no chip.
            LinkedHashSet<String> names = new LinkedHashSet<>();
            names.add("home"); names.add("all");
            for (int i = 0; i < all.length(); i++) { String t = all.optJSONObject(i).optString("tag"); if (!t.isEmpty()) names.add(t); }
            tags.removeAllViews();
            for (String name : names) {
                TextView chip = activity.text("home".equals(name) ? "🗺️ 지도" : "all".equals(name) ? "전체" : name, 13);
                chip.setBackground(activity.panel(name.equals(tag) ? 0xffffe1ea : 0xfffff8fa, 14, 0xffefd9df));
                // Each chip sets the filter and reloads; the reply redraws the chips, so the
                // highlight follows tag.
                chip.setOnClickListener(v -> { tag = name; load(); });
                tags.addView(chip, new LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(38)));
            }
            list.removeAllViews();
            // An empty filter result shows one hint line instead of rows.
            if (shown.length() == 0) list.addView(activity.text("아직 저장한 장소가 없어요", 14));
            for (int i = 0; i < shown.length(); i++) {
                JSONObject place = shown.optJSONObject(i);
                LinearLayout item = column(activity);
                item.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6));
                item.setBackground(activity.panel(0xfffffbfc, 12, 0xffefd9df));
                item.addView(activity.text(place.optString("name") + "  · " + place.optString("region") + " · " + place.optString("tag"), 15));
                if (!place.optString("address").isEmpty()) item.addView(activity.text("📍 " + place.optString("address"), 12));
                if (!place.optString("memo").isEmpty()) item.addView(activity.text(place.optString("memo"), 12));
                TextView delete = activity.text("삭제", 12);
                delete.setTextColor(activity.pink);
                delete.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                // The id is read once per row, so the delete dialog opened later removes this
                // row's place; after a successful delete the list reloads on the UI thread.
                int id = place.optInt("id");
                delete.setOnClickListener(v -> new AlertDialog.Builder(activity).setMessage("이 장소를 삭제할까요?").setNegativeButton("취소", null)
                        .setPositiveButton("삭제", (d, w) -> new Thread(() -> {
                            try { Api.deletePlace(id); activity.runOnUiThread(this::load); }
                            catch (Exception e) { activity.runOnUiThread(() -> activity.toast(e.getMessage())); }
                        }).start()).show());
                item.addView(delete, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(32)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                lp.setMargins(0, activity.dp(4), 0, activity.dp(4));
                list.addView(item, lp);
            }
        }

        /**
         * Builds the add-place form and dialog; the positive button gets a null listener here and
         * is rewired in bindSave once the dialog shows.
         */
        void addPlace() {
            MainActivity a = activity;
            LinearLayout content = column(a);
            content.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(16));
            EditText name = a.input("장소 이름"), address = a.input("주소"), memo = a.input("메모 (선택)");
            Spinner region = a.smallSpinner(REGIONS), tagChoice = a.smallSpinner(TAGS);
            TextView search = button(a, "🔍 주소 검색");
            // The search button fills address, name and region in this same form through
            // searchAddress.
            search.setOnClickListener(new AddressSearchListener(this, address, REGIONS, region, name));
            content.addView(name);
            content.addView(region, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(52)));
            content.addView(tagChoice, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(52)));
            content.addView(address);
            content.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(46)));
            content.addView(memo);
            AlertDialog dialog = new AlertDialog.Builder(a).setTitle("장소 추가").setView(AdaptiveForms.place(a, content))
                    .setNegativeButton("취소", null).setPositiveButton("저장", null).create();
            // Set before show so it fires on this show; the dialog's buttons exist only once it is
            // shown, which is why bindSave runs from there.
            dialog.setOnShowListener(new AddPlaceShowListener(this, dialog, name, region, tagChoice, address, memo, REGIONS));
            dialog.show();
            AdaptiveForms.size(a, dialog);
        }

        /** Address search: looks the address field up and puts the picked result into the form. */
        public void searchAddress(EditText address, String[] regions, Spinner region, EditText name, View clicked) {
            String query = address.getText().toString().trim();
            // Blank or spaces-only text is refused before any request is made.
            if (query.isEmpty()) { activity.toast("검색할 주소를 적어 주세요"); return; }
            new Thread(() -> {
                try {
                    JSONArray rows = Api.addressSearch(query);
                    activity.runOnUiThread(() -> {
                        if (rows.length() == 0) { activity.toast("검색 결과가 없어요"); return; }
                        String[] labels = new String[rows.length()];
                        // Each choice shows the name and the address on two lines; which, in the
                        // click handler, indexes rows in the same order.
                        for (int i = 0; i < labels.length; i++) labels[i] = rows.optJSONObject(i).optString("name") + "\n" + rows.optJSONObject(i).optString("address");
                        new AlertDialog.Builder(activity).setTitle("주소 선택").setItems(labels, (d, which) -> {
                            JSONObject row = rows.optJSONObject(which);
                            address.setText(row.optString("address"));
                            // A name the user already typed is kept; only an empty name takes the
                            // result's name.
                            if (name.getText().toString().trim().isEmpty()) name.setText(row.optString("name"));
                            int index = Arrays.asList(regions).indexOf(row.optString("region"));
                            // A region not in the list gives index -1 and leaves the spinner as it
                            // was.
                            if (index >= 0) region.setSelection(index);
                        }).show();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> activity.toast(e.getMessage()));
                }
            }).start();
        }

        /** Wires the dialog's save button so an empty name keeps the dialog open. */
        public void bindSave(AlertDialog dialog, EditText name, Spinner region, Spinner tagChoice, EditText address, EditText memo, String[] regions, DialogInterface shown) {
            // Replacing the positive button's click listener stops the dialog's automatic dismiss,
            // so it stays open on an empty name or a failed save and closes only through
            // shown.dismiss after success.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                String title = name.getText().toString().trim();
                if (title.isEmpty()) { activity.toast("장소 이름을 적어 주세요"); return; }
                JSONObject place = new JSONObject();
                try {
                    place.put("name", title);
                    // getSelectedItemPosition is -1 when nothing is selected; Math.max maps that
                    // to the first region.
                    place.put("region", regions[Math.max(0, region.getSelectedItemPosition())]);
                    place.put("tag", String.valueOf(tagChoice.getSelectedItem()));
                    place.put("address", address.getText().toString().trim());
                    place.put("memo", memo.getText().toString().trim());
                } catch (Exception e) { activity.toast(e.getMessage()); return; }
                new Thread(() -> {
                    try {
                        Api.savePlace(place);
                        // Dismisses, then reloads the list under the current filter.
                        activity.runOnUiThread(() -> { shown.dismiss(); load(); });
                    } catch (Exception e) {
                        activity.runOnUiThread(() -> activity.toast(e.getMessage()));
                    }
                }).start();
            });
        }
    }

    private NativePages() {}
}
