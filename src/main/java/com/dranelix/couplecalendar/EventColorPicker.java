/*
 * A compact color chooser for an event: a row of seven preset swatches with an edit button, plus a
 * label that appears only when the event's color matches none of the presets. Presets are read
 * from the "event_color_presets" SharedPreferences under keys slot_0 to slot_6, and edits made in
 * the preset dialog are written back there. Every selection goes through selectColor, which
 * normalizes the value, finds the matching slot and calls paint to redraw all swatches, so after
 * any change to colors selectColor must run to keep them consistent. The color editor dialog keeps
 * a hex field and three RGB sliders in step and saves through changePreset.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class EventColorPicker extends LinearLayout {
    /**
     * Fallback presets, one per slot; its length fixes how many slots, swatches and preference
     * keys exist.
     */
    static final String[] DEFAULTS = {
        "#FAF1D6", "#FAD4AE", "#FDAFAB", "#FADEE1",
        "#D9F1F1", "#B6E3E9", "#D9D9D9"
    };

    final MainActivity activity;
    final SharedPreferences preferences;
    /**
     * Current preset per slot, always a normalized #RRGGBB string, because stored values that fail
     * normalize fall back to the matching default.
     */
    final String[] colors = new String[DEFAULTS.length];
    final TextView[] swatches = new TextView[DEFAULTS.length];
    /**
     * Shown only when the selected color matches no preset, and painted in that color so the
     * event's existing color is still visible.
     */
    final TextView original;
    final ImageButton edit;
    /**
     * Index of the preset equal to selectedColor, or -1 when none matches; paint uses it for the
     * check mark, the highlighted border and the visibility of original.
     */
    private int selectedSlot = 0;
    /**
     * Normalized color the picker reports; selectColor replaces an invalid value with colors[0],
     * so after construction it is never null.
     */
    private String selectedColor;

    EventColorPicker(MainActivity activity, String initialColor) {
        super(activity);
        this.activity = activity;
        preferences = activity.getSharedPreferences("event_color_presets", Context.MODE_PRIVATE);
        setOrientation(VERTICAL);

        LinearLayout presetRow = new LinearLayout(activity);
        presetRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout groups = new LinearLayout(activity);
        groups.setGravity(Gravity.CENTER_VERTICAL);
        groups.setPadding(activity.dp(2), 0, activity.dp(2), 0);
        groups.setBackground(activity.panel(0xFFFFF5F8, 13, 0xFFEFD9DF));
        for (int i = 0; i < colors.length; i++) {
            final int slot = i;
            // A stored "fad4ae" is read back as "#FAD4AE"; a value that normalizes to null is
            // replaced by the default on the next line.
            colors[i] = normalize(preferences.getString(
                "slot_" + i,
                DEFAULTS[i]
            ));
            if (colors[i] == null) colors[i] = DEFAULTS[i];
            TextView swatch = activity.text("", 14);
            swatch.setPadding(0, 0, 0, 0);
            swatch.setGravity(Gravity.CENTER);
            // Reads colors[slot] at click time, so a preset edited later is selected with its new
            // value.
            swatch.setOnClickListener(v -> selectColor(colors[slot]));
            swatches[i] = swatch;
            LinearLayout.LayoutParams params = new LayoutParams(
                0,
                activity.dp(36),
                1f
            );
            params.setMargins(
                activity.dp(2),
                activity.dp(4),
                activity.dp(2),
                activity.dp(4)
            );
            groups.addView(swatch, params);
        }
        presetRow.addView(groups, new LayoutParams(
            0,
            activity.dp(48),
            1f
        ));
        edit = new ImageButton(activity);
        edit.setImageResource(android.R.drawable.ic_menu_edit);
        edit.setColorFilter(activity.pink);
        edit.setBackground(activity.panel(0xFFFFF8FA, 12, 0xFFEFD9DF));
        edit.setContentDescription("색상 프리셋 수정");
        edit.setOnClickListener(v -> showPresets());
        LinearLayout.LayoutParams editLp = new LayoutParams(
            activity.dp(44),
            activity.dp(44)
        );
        editLp.leftMargin = activity.dp(5);
        presetRow.addView(edit, editLp);
        addView(presetRow, new LayoutParams(MATCH_PARENT, activity.dp(48)));

        original = activity.text("이 일정의 기존 색상", 11);
        original.setGravity(Gravity.CENTER);
        original.setPadding(0, 0, 0, 0);
        LayoutParams originalLp = new LayoutParams(MATCH_PARENT, activity.dp(24));
        addView(original, originalLp);

        // Must come last: paint touches every swatch and original, which only exist from here on.
        // A null initial color selects the first preset.
        selectColor(initialColor == null ? colors[0] : initialColor);
    }

    /**
     * Trims, adds a missing '#', and accepts exactly six hex digits, upper-casing them; anything
     * else, including null and three- or eight-digit forms, gives null. Example: " b6e3e9 "
     * becomes "#B6E3E9", while "#FFF" gives null.
     */
    static String normalize(String value) {
        if (value == null) return null;
        String text = value.trim();
        if (!text.startsWith("#")) text = "#" + text;
        return text.matches("#[0-9a-fA-F]{6}")
            ? text.toUpperCase(Locale.ROOT)
            : null;
    }

    /**
     * Picks the text color for a background by the weighted brightness of its channels. Example:
     * #D9D9D9 gives 217 × (0.299 + 0.587 + 0.114) = 217, not below 150, so the dark ink; #336699
     * gives 15.2 + 59.9 + 17.4 ≈ 92.6, so white. The argument must be parseable by
     * Color.parseColor, which is why callers pass normalized values.
     */
    static int ink(String colorText) {
        int color = Color.parseColor(colorText);
        double luminance = (0.299 * Color.red(color))
            + (0.587 * Color.green(color))
            + (0.114 * Color.blue(color));
        return luminance < 150 ? Color.WHITE : 0xFF39252C;
    }

    String getSelectedColor() { return selectedColor; }

    /**
     * Invalid input selects the first preset. The search stops at the first equal slot, so when
     * two presets share a color the lower index gets the mark; no match leaves selectedSlot at -1
     * and shows original.
     */
    void selectColor(String value) {
        selectedColor = normalize(value);
        if (selectedColor == null) selectedColor = colors[0];
        selectedSlot = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i].equals(selectedColor)) {
                selectedSlot = i;
                break;
            }
        }
        paint();
    }

    void paint() {
        for (int i = 0; i < colors.length; i++) {
            // Only the selected slot gets activity.pink as the third argument; the others get
            // 0x00FFFFFF, whose alpha is zero.
            swatches[i].setBackground(activity.panel(
                Color.parseColor(colors[i]),
                18,
                i == selectedSlot ? activity.pink : 0x00FFFFFF
            ));
            swatches[i].setTextColor(ink(colors[i]));
            swatches[i].setText(i == selectedSlot ? "✓" : "");
            swatches[i].setContentDescription(
                (i + 1) + "번 색상 " + colors[i]
                    + (i == selectedSlot ? " 선택됨" : "")
            );
        }
        // original is hidden whenever a preset matches, but it is still restyled below so it is
        // ready when a later selection matches nothing.
        original.setVisibility(selectedSlot >= 0 ? GONE : VISIBLE);
        original.setBackground(activity.bg(Color.parseColor(selectedColor), 8));
        original.setTextColor(ink(selectedColor));
        original.setContentDescription("이 일정의 기존 색상 " + selectedColor);
    }

    /**
     * Throws IllegalArgumentException for input normalize rejects, before anything is stored.
     * wasSelected is read before colors[slot] changes: if the edited slot was selected, the
     * selection moves to the new color; otherwise the old color is searched again and may now land
     * on the edited slot if it took that same color. apply() writes the preference without waiting
     * for the disk.
     */
    void changePreset(int slot, String value) {
        String color = normalize(value);
        if (color == null) {
            throw new IllegalArgumentException("올바른 색상 코드를 입력해 주세요");
        }
        boolean wasSelected = selectedSlot == slot;
        colors[slot] = color;
        preferences.edit().putString("slot_" + slot, color).apply();
        selectColor(wasSelected ? color : selectedColor);
    }

    /**
     * Builds a new dialog on each call with one row per preset; each row opens the color editor,
     * and its onSaved callback repaints that row from colors[slot], because the row was built with
     * the old value.
     */
    void showPresets() {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(VERTICAL);
        list.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        for (int i = 0; i < colors.length; i++) {
            final int slot = i;
            TextView row = activity.text((i + 1) + "번 프리셋  "
                + colors[i] + "   ✎", 14);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextColor(ink(colors[i]));
            row.setBackground(
                activity.bg(Color.parseColor(colors[i]), 12));
            row.setContentDescription((i + 1) + "번 프리셋 수정");
            LinearLayout.LayoutParams lp = new LayoutParams(
                MATCH_PARENT,
                activity.dp(48)
            );
            lp.bottomMargin = activity.dp(6);
            list.addView(row, lp);
            row.setOnClickListener(v -> showColorEditor(slot, () -> {
                row.setText((slot + 1) + "번 프리셋  "
                    + colors[slot] + "   ✎");
                row.setBackground(
                    activity.bg(Color.parseColor(colors[slot]), 12));
                row.setTextColor(ink(colors[slot]));
            }));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        new AlertDialog.Builder(activity)
            .setTitle("색상 프리셋 수정")
            .setView(scroll)
            .setPositiveButton("닫기", null)
            .show();
    }

    void showColorEditor(int slot, Runnable onSaved) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        body.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
        TextView preview = activity.text("미리보기", 16);
        preview.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams previewLp = new LayoutParams(
            MATCH_PARENT,
            activity.dp(48)
        );
        body.addView(preview, previewLp);
        EditText hex = activity.input("#RRGGBB");
        hex.setContentDescription("프리셋 색상 코드");
        hex.setSelectAllOnFocus(true);
        hex.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Seven characters fit '#' plus six digits; six digits typed without '#' also pass, since
        // normalize adds it.
        hex.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(7)
        });
        hex.setText(colors[slot]);
        body.addView(hex);
        SeekBar[] sliders = new SeekBar[3];
        String[] names = {"빨강", "초록", "파랑"};
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(activity.text(names[i], 12), new LayoutParams(
                activity.dp(52),
                activity.dp(42)
            ));
            sliders[i] = new SeekBar(activity);
            sliders[i].setMax(255);
            sliders[i].setContentDescription(names[i] + " 색상 값");
            row.addView(sliders[i], new LayoutParams(
                0,
                activity.dp(42),
                1f
            ));
            body.addView(row);
        }
        // Guards against slider callbacks while the sliders are synced from the hex field.
        boolean[] updating = {false};
        // Incomplete or invalid text returns early, so the preview and sliders keep the last valid
        // color while the user is still typing.
        Runnable refresh = () -> {
            String color = normalize(hex.getText().toString());
            if (color == null) return;
            int value = Color.parseColor(color);
            preview.setBackground(activity.bg(value, 12));
            preview.setTextColor(ink(color));
            updating[0] = true;
            sliders[0].setProgress(Color.red(value));
            sliders[1].setProgress(Color.green(value));
            sliders[2].setProgress(Color.blue(value));
            updating[0] = false;
        };
        hex.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                CharSequence s,
                int start,
                int count,
                int after
            ) { }
            @Override public void onTextChanged(
                CharSequence s,
                int start,
                int before,
                int count
            ) { refresh.run(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        for (int i = 0; i < 3; i++) {
            sliders[i].setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(
                    SeekBar seek,
                    int value,
                    boolean fromUser
                ) {
                    // A user drag rebuilds the hex text from all three sliders, for example 250,
                    // 212, 174 gives "#FAD4AE"; that setText runs refresh, whose own setProgress
                    // calls return here at once, ending the round trip.
                    if (updating[0] || !fromUser) return;
                    hex.setText(String.format(
                        Locale.ROOT,
                        "#%02X%02X%02X",
                        sliders[0].getProgress(),
                        sliders[1].getProgress(),
                        sliders[2].getProgress()
                    ));
                    // Places the cursor after the new text.
                    hex.setSelection(hex.length());
                }
                @Override public void onStartTrackingTouch(SeekBar seek) { }
                @Override public void onStopTrackingTouch(SeekBar seek) { }
            });
        }
        // Runs once after both listeners are attached, since the setText above fired before the
        // watcher existed, so the preview and sliders start from the preset's current color.
        refresh.run();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        AlertDialog editor = new AlertDialog.Builder(activity)
            .setTitle((slot + 1) + "번 프리셋 색상")
            .setView(scroll)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)
            .create();
        // The positive button only exists once the dialog is shown; replacing its listener after
        // show() keeps the dialog open on invalid input instead of the default dismiss on click.
        editor.show();
        editor.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(v -> {
            String color = normalize(hex.getText().toString());
            if (color == null) {
                hex.setError("#과 6자리 색상 코드를 입력해 주세요");
                return;
            }
            // changePreset stores and reselects first, then onSaved refreshes the caller's row,
            // then the editor closes.
            changePreset(slot, color);
            onSaved.run();
            editor.dismiss();
        });
    }
}
