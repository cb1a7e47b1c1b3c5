/*
 * Splits note text into free body text and a Markdown-style checklist, and writes them back. parse
 * pulls every line of the form "- [ ] text" or "* [x] text" out of the body wherever it sits, and
 * encode writes the body first, then a blank line, then one item per line, so a parsed note
 * re-encodes and parses back to the same parts.
 */
package com.dranelix.couplecalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NoteChecklist {
    /**
     * Allows leading spaces or tabs, '-' or '*', at least one space or tab, a mark of space, x or
     * X, one optional space or tab, then the text; a trailing carriage return is left out of the
     * text.
     */
    private static final Pattern LINE =
        Pattern.compile("^[ \\t]*[-*][ \\t]+\\[([ xX])\\][ \\t]?(.*?)[\\r]?$");

    static final class Item {
        final String text;
        final boolean checked;

        Item(String text, boolean checked) {
            this.text = text;
            this.checked = checked;
        }
    }

    static final class Content {
        final String body;
        final ArrayList<Item> items;

        Content(String body, ArrayList<Item> items) {
            this.body = body;
            this.items = items;
        }
    }

    static Content parse(String markdown) {
        ArrayList<String> body = new ArrayList<>();
        ArrayList<Item> items = new ArrayList<>();
        for (String line : markdown.split("\n", -1)) {
            Matcher match = LINE.matcher(line);
            if (match.matches()) {
                items.add(new Item(
                    match.group(2),
                    !" ".equals(match.group(1))
                ));
            } else {
                body.add(line);
            }
        }

        // With no items the input comes back untouched, trailing blank lines included.
        if (items.isEmpty()) {
            return new Content(markdown, items);
        }
        while (!body.isEmpty() && body.get(body.size() - 1).trim().isEmpty()) {
            body.remove(body.size() - 1);
        }
        return new Content(String.join("\n", body), items);
    }

    static String encode(String body, List<Item> items) {
        if (items.isEmpty()) return body;
        StringBuilder builder = new StringBuilder(body);
        if (builder.length() > 0) {
            if (!body.endsWith("\n")) builder.append('\n');
            builder.append('\n');
        }
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) builder.append('\n');
            Item item = items.get(i);
            builder.append(item.checked ? "- [x] " : "- [ ] ")
                .append(item.text
                    .replace('\r', ' ')
                    .replace('\n', ' '));
        }
        return builder.toString();
    }
}
