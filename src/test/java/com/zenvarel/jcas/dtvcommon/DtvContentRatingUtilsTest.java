/*
 * Tests the static conversions in DtvContentRatingUtils from DVB data to TV Input Framework
 * values. These cover parental ratings per country, genre pairs, language codes, and the string
 * forms of rating arrays. tif() flattens a rating so expected values can be compared as strings,
 * and gives null when no rating is produced. Several cases depend on the default Locale, so
 * restoreLocale puts back the locale captured when the test object was built.
 */
package com.zenvarel.jcas.dtvcommon;

import static com.zenvarel.jcas.dtvcommon.DtvContentRatingUtils.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.tv.TvContentRating;
import android.media.tv.TvContract.Programs.Genres;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DtvContentRatingUtilsTest {
    /**
     * Captured before any test in this instance changes the default locale.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    private static String tif(String country, int code) {
        TvContentRating rating = convertDvbRatingToTifRating(country, code);
        // A null rating is passed through as null instead of calling flattenToString on it.
        return rating == null ? null : rating.flattenToString();
    }

    @Test
    public void dvbRatingToTifRatingPerCountry() {
        // generic DVB: minimum age is code + 3; no country or an unlisted one uses it
        assertEquals("com.android.tv/DVB/DVB_13", tif(null, 0x0A));
        // "deu" has no table of its own, so it uses the generic rule: code 1 gives age 4. The
        // tests treat codes 0 and 16 as out of range.
        assertEquals("com.android.tv/DVB/DVB_4", tif("deu", 1));
        assertNull(tif("deu", 0));
        assertNull(tif("deu", 16));
        // Australia, country code matched case-insensitively; codes in pairs
        assertEquals("com.android.tv/AU_TV/AU_TV_P", tif("AUS", 3));
        assertEquals("com.android.tv/AU_TV/AU_TV_R", tif("aus", 15));
        assertNull(tif("aus", 1));
        assertNull(tif("aus", 16));
        // Brazil: age in bits 0-3, content descriptors as a bit set in bits 8-11
        assertEquals("com.android.tv/BR_TV/BR_TV_12/BR_TV_V", tif("bra", 0x0203));
        assertEquals("com.android.tv/BR_TV/BR_TV_L/BR_TV_D/BR_TV_S/BR_TV_V", tif("bra", 0x0701));
        // Descriptor bit 0x8 adds nothing to the output. Age nibbles 0 and 7 give no rating at
        // all.
        assertEquals("com.android.tv/BR_TV/BR_TV_18", tif("bra", 0x0806));
        assertNull(tif("bra", 0x0100));
        assertNull(tif("bra", 0x0007));
        // France: 0 is U, otherwise code + 3
        assertEquals("com.android.tv/FR_DVB/FR_DVB_U", tif("fre", 0));
        assertEquals("com.android.tv/FR_DVB/FR_DVB_13", tif("fra", 0x0A));
        assertNull(tif("fra", 16));
        // India: unmapped codes give NA
        assertEquals("com.android.tv/IN_TV/TV_12", tif("ind", 0x09));
        assertEquals("com.android.tv/IN_TV/TV_NA", tif("ind", 0x02));
        // an upper-case code keeps its "i" under a Turkish default locale
        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals("com.android.tv/IN_TV/TV_12", tif("IND", 0x09));
    }

    @Test
    public void canadaFollowsTheLocale() {
        // The same code 5 maps to the English or the French Canadian system, depending on the
        // default locale.
        Locale.setDefault(Locale.CANADA);
        assertEquals("com.android.tv/CA_TV_EN/CA_TV_EN_EXEMPT", tif("can", 5));
        // an English (Canada) default that equals Locale.CANADA but is another object
        Locale.setDefault(new Locale("en", "CA"));
        assertEquals("com.android.tv/CA_TV_EN/CA_TV_EN_EXEMPT", tif("can", 5));
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("com.android.tv/CA_TV_FR/CA_TV_FR_E", tif("CAN", 5));
    }

    @Test
    public void genreAndLanguage() {
        // The first argument selects the main DVB content group, and the second can choose a
        // narrower genre within it. For example, 0x01 with 0x00 gives DRAMA, but 0x01 with 0x04
        // gives MOVIES. Groups 0x00 and 0x0B give null.
        assertEquals(Genres.DRAMA, convertDvbGenreToTifGenre(0x01, 0x00));
        assertEquals(Genres.MOVIES, convertDvbGenreToTifGenre(0x01, 0x04));
        assertEquals(Genres.NEWS, convertDvbGenreToTifGenre(0x08, 0x00));
        assertEquals(Genres.GAMING, convertDvbGenreToTifGenre(0x03, 0x00));
        assertEquals(Genres.ENTERTAINMENT, convertDvbGenreToTifGenre(0x03, 0x02));
        assertEquals(Genres.SPORTS, convertDvbGenreToTifGenre(0x04, 0x03));
        assertEquals(Genres.ANIMAL_WILDLIFE, convertDvbGenreToTifGenre(0x09, 0x01));
        assertEquals(Genres.TECH_SCIENCE, convertDvbGenreToTifGenre(0x09, 0x02));
        assertEquals(Genres.EDUCATION, convertDvbGenreToTifGenre(0x09, 0x05));
        assertEquals(Genres.TRAVEL, convertDvbGenreToTifGenre(0x0A, 0x01));
        assertEquals(Genres.SHOPPING, convertDvbGenreToTifGenre(0x0A, 0x06));
        assertEquals(Genres.LIFE_STYLE, convertDvbGenreToTifGenre(0x0A, 0x03));
        assertNull(convertDvbGenreToTifGenre(0x00, 0x00));
        assertNull(convertDvbGenreToTifGenre(0x0B, 0x00));

        // DVB codes "ger" and "esl" become "deu" and "spa", and codes already in target form pass
        // through. "GER" comes back unchanged, so matching is case-sensitive.
        assertEquals("deu", convertDvbLanguageToTifLanguage("ger"));
        assertEquals("spa", convertDvbLanguageToTifLanguage("esl"));
        assertEquals("deu", convertDvbLanguageToTifLanguage("deu"));
        assertEquals("GER", convertDvbLanguageToTifLanguage("GER"));
        assertNull(convertDvbLanguageToTifLanguage(null));
    }

    @Test
    public void ratingsToStringRoundTrip() {
        TvContentRating[] ratings = {
                convertDvbRatingToTifRating("bra", 0x0203), convertDvbRatingToTifRating("deu", 0x0A)};
        // Flattened ratings are joined with commas and no spaces.
        String flat = contentRatingsToString(ratings);
        assertEquals("com.android.tv/BR_TV/BR_TV_12/BR_TV_V,com.android.tv/DVB/DVB_13", flat);
        assertArrayEquals(ratings, stringToContentRatings(flat));
        // Parsing tolerates spaces around the commas.
        assertArrayEquals(ratings, stringToContentRatings(flat.replace(",", " , ")));
        // An empty array and null both give null rather than an empty string, and parsing an empty
        // string also gives null.
        assertNull(contentRatingsToString(new TvContentRating[0]));
        assertNull(contentRatingsToString(null));
        assertNull(stringToContentRatings(""));

        // The "com.android.tv/" domain is dropped, and every rating is followed by a space,
        // including the last one. Null gives an empty string.
        assertEquals("BR_TV/BR_TV_12 DVB/DVB_13 ", convertTifRatingsToString(ratings));
        assertEquals("", convertTifRatingsToString(null));
        assertEquals("a,b,c", stringArrayToString(new String[] {"a", "b", "c"}, ","));
    }
}
