/*
 * Loads the bundled Quran, mushaf and adhkar data and checks sizes and a few known positions
 * through the index helpers the pages use. The Quran has 6236 verses on 604 pages in 240 quarters,
 * and every verse in Ayat's catalogue must match MushafData's text and surah field.
 */
package com.branevio.ayahwall;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The data files the pages read, as the code indexes them. */
public class DataTest extends AppTest {

    @Test public void quranAndMushafTablesAreWhole() {
        MushafData.load(app);
        assertEquals(6236, MushafData.all.size());
        assertEquals(604, MushafData.pages());
        assertEquals(240, MushafData.quarterFirst.length);
        assertEquals("البقرة", Ayat.surahNames(app)[1]);
        // Verse 2:255 is on page 42.
        assertEquals(42, MushafData.pageOf(MushafData.indexOf(2, 255)));
        // Juz 30 starts on page 582.
        assertEquals(582, MushafData.pageOf(MushafData.firstOfJuz(30)));
        // Verse 96:19 is marked as a sajda.
        assertTrue(MushafData.isSajda(MushafData.indexOf(96, 19)));
    }

    @Test public void catalogueCoversEveryCategoryWithTheQuranText() {
        MushafData.load(app);
        // A category that gives back the very same list as all, compared by reference, fails.
        for (String c : Ayat.CATS) assertFalse(c, Ayat.byCategory(app, c) == Ayat.all(app));
        for (Ayat.A a : Ayat.all(app)) {
            Ayat.A w = MushafData.all.get(MushafData.indexOf(a.n, a.a));
            // The verse key labels a failing verse.
            assertEquals(a.key(), w.t, a.t);
            assertEquals(w.s, a.s);
        }
    }

    @Test public void adhkarSectionsPointAtEntriesOfTheirKind() {
        assertTrue(Adhkar.all(app).size() >= 83);
        // Every index in every section must fall inside the adhkar list.
        for (int[] sec : AdhkarPage.SECTIONS) for (int i : sec) assertTrue(i < Adhkar.all(app).size());
        assertTrue(Adhkar.all(app).get(24).t.startsWith("باسمك اللهم"));      // sleep
        assertTrue(Adhkar.all(app).get(44).t.contains("الخبث والخبائث"));     // the toilet
        assertTrue(Adhkar.all(app).get(57).t.contains("سفرنا"));              // travel
        assertTrue(Adhkar.shortOne(app).t.length() < 170);
    }
}
