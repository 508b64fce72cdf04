/*
 * Builds the scrolling Home screen from view helpers and colour fields supplied by MainActivity.
 * build assembles, in order: a heading, a search card, an optional verse-of-the-day card, an
 * optional continue-reading card, a two-column grid of section tiles, and a closing hint. Each tap
 * does one of two things: it starts MushafActivity through openReader or openSearch, passing a
 * page number or a search flag as an Intent extra, or it switches the activity's tab through
 * showTab. The object holds no state besides the activity, so build can be called repeatedly for
 * new views.
 */
package com.branevio.ayahwall;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Each call returns a fresh Home view. */
public class HomePage {
    /**
     * Owning activity; it is the Context for every view and the source of the text, card, section,
     * round, dp and scroll helpers and the TXT, SUB and ACC colours.
     */
    final MainActivity activity;

    HomePage(MainActivity activity) { this.activity = activity; }

    /**
     * Zero-argument callback so tile can take a lambda that either launches the reader or switches
     * a tab.
     */
    interface Act { void run(); }

    /**
     * Returns the ScrollView, not box, so the caller receives the scrolling container; box is
     * handed to activity.scroll before any children are added to it.
     */
    View build() {
        LinearLayout box = new LinearLayout(activity); ScrollView sv = activity.scroll(box);
        TextView heading = activity.text("\u0633\u0644\u0645\u0649 \u0627\u0644\u0631\u0627\u0634\u062f\u064a", 26, activity.TXT, true); box.addView(heading);
        TextView subtitle = activity.text("\u0627\u0644\u0642\u0631\u0622\u0646 \u0648\u0627\u0644\u0623\u0630\u0643\u0627\u0631 \u0648\u0627\u0644\u0635\u0644\u0627\u0629\u060c \u0641\u064a \u0645\u0643\u0627\u0646 \u0648\u0627\u062d\u062f", 13, activity.SUB, false);
        subtitle.setPadding(0, activity.dp(4), 0, activity.dp(16)); box.addView(subtitle);

        // search box \u2192 opens the reader in search mode
        LinearLayout searchBox = activity.card();
        searchBox.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
        LinearLayout searchRow = new LinearLayout(activity); searchRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView searchText = activity.text("\u062f\u0648\u0651\u0631 \u0639\u0644\u0649 \u0622\u064a\u0629 \u0623\u0648 \u0643\u0644\u0645\u0629", 14, activity.SUB, false);
        // Width 0 with weight 1 lets the hint text take all the row's space left after the button.
        searchRow.addView(searchText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView searchBtn = activity.text("\u0628\u062d\u062b", 13, 0xFFFFFFFF, true); searchBtn.setGravity(Gravity.CENTER);
        searchBtn.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        searchBtn.setBackground(activity.round(activity.ACC, 18, 0, 0));
        searchRow.addView(searchBtn); searchBox.addView(searchRow);
        // The card and the button both lead to the same search launch.
        searchBox.setOnClickListener(click -> openSearch());
        searchBtn.setOnClickListener(click -> openSearch());
        box.addView(searchBox);

        // verse of the day
        Ayat.A todayVerse = Ayat.ofDay(activity);
        if (todayVerse != null) {
            box.addView(activity.section("\u0622\u064a\u0629 \u0627\u0644\u064a\u0648\u0645"));
            LinearLayout verseCard = activity.card();
            TextView verseText = activity.text(todayVerse.t, 18, activity.TXT, false); verseText.setLineSpacing(0, 1.45f);
            // Verses longer than 200 characters are capped at six lines with a trailing ellipsis,
            // e.g. a 250-character verse; the null check comes before length() is called.
            if (todayVerse.t != null && todayVerse.t.length() > 200) { verseText.setMaxLines(6); verseText.setEllipsize(TextUtils.TruncateAt.END); }
            verseCard.addView(verseText);
            TextView verseRef = activity.text(todayVerse.ref(), 12, activity.ACC, true); verseRef.setPadding(0, activity.dp(10), 0, 0); verseCard.addView(verseRef);
            // The verse's n and a fields go through MushafData.indexOf and then pageOf to get the
            // page number handed to the reader.
            verseCard.setOnClickListener(click -> openReader(MushafData.pageOf(MushafData.indexOf(todayVerse.n, todayVerse.a))));
            box.addView(verseCard);
        }

        // continue reading (last position)
        int lastPage = MushafData.lastPage(activity);
        // Only a positive saved page shows the continue card.
        if (lastPage > 0) {
            LinearLayout continueCard = activity.card(); continueCard.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
            LinearLayout continueRow = new LinearLayout(activity); continueRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout continueText = new LinearLayout(activity); continueText.setOrientation(LinearLayout.VERTICAL);
            continueText.addView(activity.text("\u0643\u0645\u0651\u0644 \u0645\u0646 \u062d\u064a\u062b \u0648\u0642\u0641\u062a", 14, activity.TXT, true));
            // The page number is formatted by MushafData.ar before being shown.
            continueText.addView(activity.text("\u0635\u0641\u062d\u0629 " + MushafData.ar(lastPage), 12, activity.SUB, false));
            continueRow.addView(continueText, new LinearLayout.LayoutParams(0, -2, 1));
            TextView continueBtn = activity.text("\u0627\u0641\u062a\u062d", 13, 0xFFFFFFFF, true); continueBtn.setGravity(Gravity.CENTER);
            continueBtn.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
            continueBtn.setBackground(activity.round(activity.ACC, 18, 0, 0));
            continueRow.addView(continueBtn); continueCard.addView(continueRow);
            // The card and its button both reopen the reader at lastPage.
            continueCard.setOnClickListener(click -> openReader(lastPage)); continueBtn.setOnClickListener(click -> openReader(lastPage));
            // -1 is MATCH_PARENT; the 12 dp top margin separates this card from the one above it.
            LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(-1, -2); continueParams.topMargin = activity.dp(12); box.addView(continueCard, continueParams);
        }

        // sections grid
        box.addView(activity.section("\u0627\u0644\u0623\u0642\u0633\u0627\u0645"));
        LinearLayout grid = new LinearLayout(activity); grid.setOrientation(LinearLayout.VERTICAL);
        // The first tile opens the reader at the saved page, or at page 1 when lastPage is not
        // positive; the other tiles switch the activity to a tab by index.
        addRow(grid,
                tile("\u0627\u0644\u0645\u0635\u062d\u0641", "\u0666\u0660\u0664 \u0635\u0641\u062d\u0627\u062a \u0648\u062a\u0641\u0633\u064a\u0631", () -> openReader(lastPage > 0 ? lastPage : 1)),
                tile("\u0627\u0644\u0623\u0630\u0643\u0627\u0631", "\u0635\u0628\u0627\u062d \u0648\u0645\u0633\u0627\u0621 \u0628\u0639\u062f\u0651\u0627\u062f", () -> activity.showTab(2)));
        addRow(grid,
                tile("\u0627\u0644\u0633\u0628\u062d\u0629", "\u0639\u062f\u0651\u0627\u062f \u0627\u0644\u062a\u0633\u0628\u064a\u062d", () -> activity.showTab(6)),
                tile("\u0627\u0644\u0635\u0644\u0627\u0629 \u0648\u0627\u0644\u0642\u0628\u0644\u0629", "\u0627\u0644\u0645\u0648\u0627\u0642\u064a\u062a \u0648\u0627\u0644\u0623\u0630\u0627\u0646", () -> activity.showTab(3)));
        addRow(grid,
                tile("\u0627\u0644\u0635\u0644\u0627\u0629 \u0639\u0644\u0649 \u0627\u0644\u0646\u0628\u064a", "\u0635\u064a\u063a \u0648\u0639\u062f\u0651\u0627\u062f \u0644\u0643\u0644 \u0635\u064a\u063a\u0629", () -> activity.showTab(9)),
                tile("\u0628\u0639\u062f \u0627\u0644\u0635\u0644\u0627\u0629", "\u0623\u0630\u0643\u0627\u0631 \u0628\u0639\u062f \u0643\u0644 \u0635\u0644\u0627\u0629", () -> activity.showTab(3)));
        addRow(grid,
                tile("\u0627\u0644\u062e\u062a\u0645\u0629", "\u0648\u0631\u062f\u0643 \u0627\u0644\u064a\u0648\u0645\u064a", () -> activity.showTab(5)),
                tile("\u0627\u0644\u062e\u0644\u0641\u064a\u0627\u062a", "\u0622\u064a\u0629 \u0639\u0644\u0649 \u0634\u0627\u0634\u062a\u0643", () -> activity.showTab(0)));
        // The grid holds four rows of two tiles, each row built by addRow.
        box.addView(grid);

        TextView widgetHint = activity.text("\u0639\u0627\u064a\u0632 \u0622\u064a\u0629 \u0639\u0644\u0649 \u0634\u0627\u0634\u062a\u0643\u061f \u0636\u064a\u0641 \u0648\u064a\u062f\u062c\u062a \u00ab\u0633\u0644\u0645\u0649\u00bb \u0645\u0646 \u0634\u0627\u0634\u0629 \u0627\u0644\u0648\u064a\u062f\u062c\u062a\u0633 \u0641\u064a \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644.", 12, activity.SUB, false);
        widgetHint.setLineSpacing(0, 1.3f); widgetHint.setPadding(activity.dp(4), activity.dp(18), 0, 0); box.addView(widgetHint);
        return sv;
    }

    /**
     * Makes one grid tile: a card with a bold title over a smaller subtitle, and a tap anywhere on
     * the card runs onTap.
     */
    View tile(String title, String subtitle, Act onTap) {
        LinearLayout card = activity.card(); card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        card.addView(activity.text(title, 17, activity.TXT, true));
        TextView subLabel = activity.text(subtitle, 11, activity.SUB, false); subLabel.setPadding(0, activity.dp(6), 0, 0); card.addView(subLabel);
        card.setOnClickListener(click -> onTap.run());
        return card;
    }

    /**
     * Places two tiles side by side with equal weight, so each takes half the row. There are 10 dp
     * below the row and 5 dp on the outer left and outer right edges only.
     */
    void addRow(LinearLayout grid, View left, View right) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams leftParams  = new LinearLayout.LayoutParams(0, -2, 1); leftParams.bottomMargin  = activity.dp(10); leftParams.leftMargin  = activity.dp(5);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, 1); rightParams.bottomMargin = activity.dp(10); rightParams.rightMargin = activity.dp(5);
        row.addView(left, leftParams); row.addView(right, rightParams); grid.addView(row);
    }

    /**
     * Starts MushafActivity with the page number as the int extra "page".
     */
    void openReader(int page) { Intent readerIntent = new Intent(activity, MushafActivity.class); readerIntent.putExtra("page", page); activity.startActivity(readerIntent); }
    /**
     * Starts MushafActivity with the boolean extra "search" set, and no page.
     */
    void openSearch() { Intent readerIntent = new Intent(activity, MushafActivity.class); readerIntent.putExtra("search", true); activity.startActivity(readerIntent); }
}
