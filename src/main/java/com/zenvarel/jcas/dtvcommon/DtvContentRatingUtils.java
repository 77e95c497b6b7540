/*
 * Maps broadcast parental-rating codes, DVB content-genre nibbles and DVB language codes to the
 * values the Android TV Input Framework uses, and converts arrays of TvContentRating to and from
 * strings. convertDvbRatingToTifRating is the entry point for ratings. It lowercases a
 * three-letter country code and sends the code to one per-country helper. Each helper builds a
 * TvContentRating in the ANDROID_TV_RATING domain from the constant names declared at the top, and
 * some return null when the code carries no usable rating. The other methods are separate static
 * conversions and keep no state between calls.
 */
package com.zenvarel.jcas.dtvcommon;

import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class DtvContentRatingUtils {

    private static final String TAG = "DtvContentRatingUtils";
    /**
     * Private so the class, which holds only static members, cannot be instantiated.
     */
    private DtvContentRatingUtils() {
    }


    /**
     * Each group starts with a rating-system name, passed as the second argument of createRating,
     * followed by the rating names for that system, passed as the third and later arguments.
     */
    public static final String AR_TV = "AR_TV";
    public static final String AR_TV_ATP = "AR_TV_ATP";
    public static final String AR_TV_SAM_13 = "AR_TV_SAM_13";
    public static final String AR_TV_SAM_16 = "AR_TV_SAM_16";
    public static final String AR_TV_SAM_18 = "AR_TV_SAM_18";

    public static final String AU_TV = "AU_TV";
    public static final String AU_TV_P = "AU_TV_P";
    public static final String AU_TV_C = "AU_TV_C";
    public static final String AU_TV_G = "AU_TV_G";
    public static final String AU_TV_PG = "AU_TV_PG";
    public static final String AU_TV_M = "AU_TV_M";
    public static final String AU_TV_MA = "AU_TV_MA";
    public static final String AU_TV_AV = "AU_TV_AV";
    public static final String AU_TV_R = "AU_TV_R";

    public static final String BR_TV = "BR_TV";
    public static final String BR_TV_L = "BR_TV_L";
    public static final String BR_TV_10 = "BR_TV_10";
    public static final String BR_TV_12 = "BR_TV_12";
    public static final String BR_TV_14 = "BR_TV_14";
    public static final String BR_TV_16 = "BR_TV_16";
    public static final String BR_TV_18 = "BR_TV_18";
    public static final String BR_TV_D = "BR_TV_D";
    public static final String BR_TV_S = "BR_TV_S";
    public static final String BR_TV_V = "BR_TV_V";

    public static final String CA_TV_EN = "CA_TV_EN";
    public static final String CA_TV_EN_EXEMPT = "CA_TV_EN_EXEMPT";
    public static final String CA_TV_EN_C = "CA_TV_EN_C";
    public static final String CA_TV_EN_C8 = "CA_TV_EN_C8";
    public static final String CA_TV_EN_G = "CA_TV_EN_G";
    public static final String CA_TV_EN_PG = "CA_TV_EN_PG";
    public static final String CA_TV_EN_14 = "CA_TV_EN_14";
    public static final String CA_TV_EN_18 = "CA_TV_EN_18";

    public static final String CA_TV_FR = "CA_TV_FR";
    public static final String CA_TV_FR_E = "CA_TV_FR_E";
    public static final String CA_TV_FR_G = "CA_TV_FR_G";
    public static final String CA_TV_FR_8 = "CA_TV_FR_8";
    public static final String CA_TV_FR_13 = "CA_TV_FR_13";
    public static final String CA_TV_FR_16 = "CA_TV_FR_16";
    public static final String CA_TV_FR_18 = "CA_TV_FR_18";

    /**
     * The numbered names are built by concatenation so that the strings dvbRating computes at run
     * time, "DVB_" plus a number, equal these constants.
     */
    public static final String DVB = "DVB";
    public static final String DVB_4 = DVB + "_4";
    public static final String DVB_5 = DVB + "_5";
    public static final String DVB_6 = DVB + "_6";
    public static final String DVB_7 = DVB + "_7";
    public static final String DVB_8 = DVB + "_8";
    public static final String DVB_9 = DVB + "_9";
    public static final String DVB_10 = DVB + "_10";
    public static final String DVB_11 = DVB + "_11";
    public static final String DVB_12 = DVB + "_12";
    public static final String DVB_13 = DVB + "_13";
    public static final String DVB_14 = DVB + "_14";
    public static final String DVB_15 = DVB + "_15";
    public static final String DVB_16 = DVB + "_16";
    public static final String DVB_17 = DVB + "_17";
    public static final String DVB_18 = DVB + "_18";

    public static final String ES_DVB = "ES_DVB";
    public static final String ES_DVB_ALL = ES_DVB + "_ALL";
    public static final String ES_DVB_C = ES_DVB + "_C";
    public static final String ES_DVB_X = ES_DVB + "_X";
    public static final String ES_DVB_4 = ES_DVB + "_4";
    public static final String ES_DVB_5 = ES_DVB + "_5";
    public static final String ES_DVB_6 = ES_DVB + "_6";
    public static final String ES_DVB_7 = ES_DVB + "_7";
    public static final String ES_DVB_8 = ES_DVB + "_8";
    public static final String ES_DVB_9 = ES_DVB + "_9";
    public static final String ES_DVB_10 = ES_DVB + "_10";
    public static final String ES_DVB_11 = ES_DVB + "_11";
    public static final String ES_DVB_12 = ES_DVB + "_12";
    public static final String ES_DVB_13 = ES_DVB + "_13";
    public static final String ES_DVB_14 = ES_DVB + "_14";
    public static final String ES_DVB_15 = ES_DVB + "_15";
    public static final String ES_DVB_16 = ES_DVB + "_16";
    public static final String ES_DVB_17 = ES_DVB + "_17";
    public static final String ES_DVB_18 = ES_DVB + "_18";

    public static final String FR_DVB = "FR_DVB";
    public static final String FR_DVB_U = FR_DVB + "_U";
    public static final String FR_DVB_4 = FR_DVB + "_4";
    public static final String FR_DVB_5 = FR_DVB + "_5";
    public static final String FR_DVB_6 = FR_DVB + "_6";
    public static final String FR_DVB_7 = FR_DVB + "_7";
    public static final String FR_DVB_8 = FR_DVB + "_8";
    public static final String FR_DVB_9 = FR_DVB + "_9";
    public static final String FR_DVB_10 = FR_DVB + "_10";
    public static final String FR_DVB_11 = FR_DVB + "_11";
    public static final String FR_DVB_12 = FR_DVB + "_12";
    public static final String FR_DVB_13 = FR_DVB + "_13";
    public static final String FR_DVB_14 = FR_DVB + "_14";
    public static final String FR_DVB_15 = FR_DVB + "_15";
    public static final String FR_DVB_16 = FR_DVB + "_16";
    public static final String FR_DVB_17 = FR_DVB + "_17";
    public static final String FR_DVB_18 = FR_DVB + "_18";

    public static final String ISDB = "ISDB";
    public static final String ISDB_4 = ISDB + "_4";
    public static final String ISDB_5 = ISDB + "_5";
    public static final String ISDB_6 = ISDB + "_6";
    public static final String ISDB_7 = ISDB + "_7";
    public static final String ISDB_8 = ISDB + "_8";
    public static final String ISDB_9 = ISDB + "_9";
    public static final String ISDB_10 = ISDB + "_10";
    public static final String ISDB_11 = ISDB + "_11";
    public static final String ISDB_12 = ISDB + "_12";
    public static final String ISDB_13 = ISDB + "_13";
    public static final String ISDB_14 = ISDB + "_14";
    public static final String ISDB_15 = ISDB + "_15";
    public static final String ISDB_16 = ISDB + "_16";
    public static final String ISDB_17 = ISDB + "_17";
    public static final String ISDB_18 = ISDB + "_18";
    public static final String ISDB_19 = ISDB + "_19";
    public static final String ISDB_20 = ISDB + "_20";

    public static final String KR_TV = "KR_TV";
    public static final String KR_TV_ALL = KR_TV + "_ALL";
    public static final String KR_TV_7 = KR_TV + "_7";
    public static final String KR_TV_12 = KR_TV + "_12";
    public static final String KR_TV_15 = KR_TV + "_15";
    public static final String KR_TV_19 = KR_TV + "_19";

    public static final String SG_TV = "SG_TV";
    public static final String SG_TV_G = "SG_TV_G";
    public static final String SG_TV_PG = "SG_TV_PG";
    public static final String SG_TV_PG13 = "SG_TV_PG13";
    public static final String SG_TV_NC16 = "SG_TV_NC16";
    public static final String SG_TV_M18 = "SG_TV_M18";
    public static final String SG_TV_R21 = "SG_TV_R21";

    public static final String US_MV = "US_MV";
    public static final String US_MV_G = "US_MV_G";
    public static final String US_MV_PG = "US_MV_PG";
    public static final String US_MV_PG13 = "US_MV_PG13";
    public static final String US_MV_R = "US_MV_R";
    public static final String US_MV_NC17 = "US_MV_NC17";

    public static final String US_TV = "US_TV";
    public static final String US_TV_Y = "US_TV_Y";
    public static final String US_TV_Y7 = "US_TV_Y7";
    public static final String US_TV_G = "US_TV_G";
    public static final String US_TV_PG = "US_TV_PG";
    public static final String US_TV_14 = "US_TV_14";
    public static final String US_TV_MA = "US_TV_MA";

    public static final String IN_TV = "IN_TV";
    public static final String IN_TV_NA = "TV_NA";
    public static final String IN_TV_U = "TV_U";
    public static final String IN_TV_UA = "TV_UA";
    public static final String IN_TV_12 = "TV_12";
    public static final String IN_TV_15 = "TV_15";
    public static final String IN_TV_A = "TV_A";
    public static final String IN_TV_PIN = "TV_PIN";

    /**
     * Rating domain passed as the first argument to every createRating call in this class.
     */
    static final String ANDROID_TV_RATING = "com.android.tv";

    /**
     * Uses the input only to log it in hex, and always returns the AR_TV system with the AR_TV_ATP
     * rating.
     */
    static TvContentRating argRating(int pcCodeOrDtvRating) {
        Log.w(TAG, String.format("DtvContractUtils.argRating: not yet implemented " + "(rating:%x)", pcCodeOrDtvRating));
        return TvContentRating.createRating(ANDROID_TV_RATING, AR_TV, AR_TV_ATP);
    }

    /**
     * Codes come in adjacent pairs per rating: 0-1 give null, 2-3 P, 4-5 C, 6-7 G, 8-9 PG, 10-11 M
     * and 12-13 MA, then 14 alone gives AV and 15 alone gives R. For example, 9 gives AU_TV_PG.
     * Any other value, including anything above 15, is logged and also yields null, so callers
     * must handle null.
     */
    static TvContentRating ausRating(int pcCodeOrDtvRating) {
        switch (pcCodeOrDtvRating) {
            case 0:
            case 1:
                /* return NULL: no rating returned */
                return null;
            case 2:
            case 3:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_P);
            case 4:
            case 5:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_C);
            case 6:
            case 7:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_G);
            case 8:
            case 9:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_PG);
            case 10:
            case 11:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_M);
            case 12:
            case 13:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_MA);
            case 14:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_AV);
            case 15:
                return TvContentRating.createRating(ANDROID_TV_RATING, AU_TV, AU_TV_R);
            default:
                Log.w(TAG, String.format("DtvContractUtils.ausRating: unknown rating %#x",
                        pcCodeOrDtvRating));
                break;
        }
        return null;
    }

    /**
     * Builds one Brazilian rating from two nibbles. The low nibble picks the age rating, and the
     * nibble at bits 8-11 is a 3-bit set of sub-ratings: 1 = D, 2 = V, 4 = S. For example, 0x0305
     * has age nibble 5, giving BR_TV_16, and descriptor nibble 3, giving sub-ratings D and V.
     */
    static TvContentRating braRating(int pcCodeOrDtvRating) {
        // bits 0-3: age rating, bits 8-11: content descriptors (drugs, violence, sex)
        String rating = BR_TV_L;
        // Bits 4-7 and everything above bit 11 are masked off and never examined.
        int class1 = pcCodeOrDtvRating & 0x000f;
        int class2 = (pcCodeOrDtvRating >> 8) & 0x000f;
        // Age nibble 0 returns null without logging, and values 7 to 15 are logged and also return
        // null. The BR_TV_L set above is therefore only a starting value that every path reaching
        // the second switch overwrites.
        switch (class1) {
            case 0:
                return null;
            case 1:
                rating = BR_TV_L;
                break;
            case 2:
                rating = BR_TV_10;
                break;
            case 3:
                rating = BR_TV_12;
                break;
            case 4:
                rating = BR_TV_14;
                break;
            case 5:
                rating = BR_TV_16;
                break;
            case 6:
                rating = BR_TV_18;
                break;
            default:
                Log.i(TAG, String.format("DtvContractUtils.braRating: unexpected rating:%x", class1));
                return null;
        }
        // Descriptor nibble 0 and values 8 to 15 fall to the default and give the age rating
        // alone, with no sub-ratings.
        switch (class2) {
            case 1:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating, BR_TV_D);
            case 2:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating, BR_TV_V);
            case 3:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating, BR_TV_D, BR_TV_V);
            case 4:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating, BR_TV_S);
            case 5:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating, BR_TV_S, BR_TV_D);
            case 6:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating, BR_TV_S, BR_TV_V);
            case 7:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating, BR_TV_S, BR_TV_V, BR_TV_D);
            default:
                return TvContentRating.createRating(ANDROID_TV_RATING, BR_TV, rating);
        }
    }

    /**
     * Logs the code in hex and returns the fixed CA_TV_EN_EXEMPT rating whatever the code.
     */
    static TvContentRating canEnRating(int pcCodeOrDtvRating) {
        Log.w(TAG, String.format("DtvContractUtils.canEnRating: not yet implemented " +
                "(rating:%x)", pcCodeOrDtvRating));
        return TvContentRating.createRating(ANDROID_TV_RATING, CA_TV_EN, CA_TV_EN_EXEMPT);
    }

    /**
     * Logs the code in hex and returns the fixed CA_TV_FR_E rating whatever the code.
     */
    static TvContentRating canFrRating(int pcCodeOrDtvRating) {
        Log.w(TAG, String.format("DtvContractUtils.canFrRating: not yet implemented " +
                "(rating:%x)", pcCodeOrDtvRating));
        return TvContentRating.createRating(ANDROID_TV_RATING, CA_TV_FR, CA_TV_FR_E);
    }

    /**
     * Maps codes 1 to 15 onto DVB_4 to DVB_18 by adding 3, so 5 gives "DVB_8" and 15 gives
     * "DVB_18"; 0 and values above 15 give null. This is also the fallback for a null or unlisted
     * country.
     */
    static TvContentRating dvbRating(int pcCodeOrDtvRating) {
        if ((pcCodeOrDtvRating <= 15) && (pcCodeOrDtvRating != 0))
            return TvContentRating.createRating(ANDROID_TV_RATING, DVB,
                    DVB + "_" + (pcCodeOrDtvRating + 3));

        return null;
    }


    /**
     * Logs the code in hex and returns the fixed ES_DVB_ALL rating whatever the code.
     */
    static TvContentRating esDvbRating(int pcCodeOrDtvRating) {
        Log.w(TAG, String.format("DtvContractUtils.esDvbRating: not yet implemented " +
                "(rating:%x)", pcCodeOrDtvRating));
        return TvContentRating.createRating(ANDROID_TV_RATING, ES_DVB, ES_DVB_ALL);
    }

    /**
     * Uses the same +3 mapping as dvbRating, but in the FR_DVB system, and 0 maps to FR_DVB_U
     * instead of null. For example, 12 gives "FR_DVB_15", while anything above 15 gives null.
     */
    static TvContentRating frDvbRating(int pcCodeOrDtvRating) {
        if (pcCodeOrDtvRating == 0)
            return TvContentRating.createRating(ANDROID_TV_RATING, FR_DVB, FR_DVB_U);
        else if (pcCodeOrDtvRating > 15)
            return null;
        else
            return TvContentRating.createRating(ANDROID_TV_RATING, FR_DVB,
                    FR_DVB + "_" + (pcCodeOrDtvRating + 3));
    }

    /**
     * Logs the code in hex and returns the fixed KR_TV_ALL rating whatever the code.
     */
    static TvContentRating korRating(int pcCodeOrDtvRating) {
        Log.w(TAG, String.format("DtvContractUtils.korRating: not yet implemented " +
                "(rating:%x)", pcCodeOrDtvRating));
        return TvContentRating.createRating(ANDROID_TV_RATING, KR_TV, KR_TV_ALL);
    }

    /**
     * Logs the code in hex and returns the fixed SG_TV_G rating whatever the code.
     */
    static TvContentRating sgpRating(int pcCodeOrDtvRating) {
        Log.w(TAG, String.format("DtvContractUtils.sgpRating: not yet implemented " +
                "(rating:%x)", pcCodeOrDtvRating));
        return TvContentRating.createRating(ANDROID_TV_RATING, SG_TV, SG_TV_G);
    }

    /**
     * Logs the code in hex and returns the fixed US_TV_Y rating whatever the code.
     */
    static TvContentRating usTvRating(int pcCodeOrDtvRating) {
        Log.w(TAG, String.format("DtvContractUtils.usTvRating: not yet implemented " +
                "(rating:%x)", pcCodeOrDtvRating));
        return TvContentRating.createRating(ANDROID_TV_RATING, US_TV, US_TV_Y);
    }

    /**
     * Only the odd codes 0x01, 0x07, 0x09, 0x0B, 0x0D and 0x0F have their own ratings; for
     * example, 0x0B gives TV_15. Code 0 and every unlisted value, such as 0x02 or 0x10, end up as
     * TV_NA, so this method never returns null.
     */
    static TvContentRating indTvRating(int pcCodeOrDtvRating) {
        switch (pcCodeOrDtvRating) {
            case 0:
                return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_NA);
            case 0x01:
                return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_U);
            case 0x07:
                return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_UA);
            case 0x09:
                return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_12);
            case 0x0B:
                return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_15);
            case 0x0D:
                return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_A);
            case 0x0F:
                return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_PIN);
        }
        return TvContentRating.createRating(ANDROID_TV_RATING, IN_TV, IN_TV_NA);

    }

    /**
     * Country matching ignores case because the code is first lowercased with Locale.ROOT, so
     * "AUS" and "aus" both reach ausRating whatever the device language. A null country and any
     * code not listed use the generic dvbRating. The result may be null on the Australian,
     * Brazilian, French-group and generic paths, so callers must check it.
     */
    public static TvContentRating convertDvbRatingToTifRating(String isoCountryCode, int pcCodeOrDtvRating) {
        if (isoCountryCode == null) {
            Log.w(TAG, "no country specified");
            return dvbRating(pcCodeOrDtvRating);
        }
        isoCountryCode = isoCountryCode.toLowerCase(Locale.ROOT);
        switch (isoCountryCode) {
            case "arg":
                return argRating(pcCodeOrDtvRating);
            case "aus":
                return ausRating(pcCodeOrDtvRating);
            case "bra":
                return braRating(pcCodeOrDtvRating);
            case "can":
                // English ratings for the Canadian English locale, French ratings otherwise
                if (Locale.CANADA.equals(Locale.getDefault())) {
                    return canEnRating(pcCodeOrDtvRating);
                } else {
                    return canFrRating(pcCodeOrDtvRating);
                }
            case "spa":
                return esDvbRating(pcCodeOrDtvRating);
            case "kor":
                return korRating(pcCodeOrDtvRating);
            // Italian codes share the French DVB mapping, as do both "fre" and "fra".
            case "ita":
            case "fre":
            case "fra":
                return frDvbRating(pcCodeOrDtvRating);
            case "sgp":
                return sgpRating(pcCodeOrDtvRating);
            case "usa":
                return usTvRating(pcCodeOrDtvRating);
            case "ind":
                return indTvRating(pcCodeOrDtvRating);
            default:
                return dvbRating(pcCodeOrDtvRating);
        }

    }

    /**
     * Maps the first nibble of a DVB content descriptor to a TIF genre constant. The second nibble
     * is consulted only for movies, shows, education and leisure, to pick a narrower genre. For
     * example, (0x09, 0x02) gives TECH_SCIENCE and (0x09, 0x05) falls back to EDUCATION. Level-1
     * values without a case, such as 0 or 0x0B, give null.
     */
    public static String convertDvbGenreToTifGenre(int u4ContentNibbleLevel1, int u4ContentNibbleLevel2) {
        // converting to TIF genre
        String genre = null;
        switch (u4ContentNibbleLevel1) {	// level 1
            case 0x01:	// movie/drama (general)
                // Only sub-code 0 counts as drama; any other level-2 value, such as 0x03, is
                // reported as movies.
                genre = (u4ContentNibbleLevel2 == 0x00) ? TvContract.Programs.Genres.DRAMA : TvContract.Programs.Genres.MOVIES;
                break;
            case 0x02:	// news/current affairs (general)
            // 0x08 has no genre of its own here and is reported as news too.
            case 0x08:
                genre = TvContract.Programs.Genres.NEWS;
                break;
            case 0x03:	// show/game show (general)
                // Sub-code 0 is reported as gaming, and every other sub-code becomes
                // entertainment.
                genre = (u4ContentNibbleLevel2 == 0x00) ? TvContract.Programs.Genres.GAMING : TvContract.Programs.Genres.ENTERTAINMENT;
                break;
            case 0x04:	// sports (general)
                genre = TvContract.Programs.Genres.SPORTS;
                break;
            case 0x05:	// child (general)/youth
                genre = TvContract.Programs.Genres.FAMILY_KIDS;
                break;
            case 0x06:	// music
                genre = TvContract.Programs.Genres.MUSIC;
                break;
            case 0x07:	// culture/art
                genre = TvContract.Programs.Genres.ARTS;
                break;
            case 0x09:	// education (general)
                if (u4ContentNibbleLevel2 == 0x01) {	// 1 (nature/animal/environment)
                    genre = TvContract.Programs.Genres.ANIMAL_WILDLIFE;
                } else if (u4ContentNibbleLevel2 == 0x02) {	// 2 (technology/natural science)
                    genre = TvContract.Programs.Genres.TECH_SCIENCE;
                } else {
                    genre = TvContract.Programs.Genres.EDUCATION;
                }
                break;
            case 0x0A: // leisure
                // Sub-code 1 is travel and 6 is shopping; other leisure sub-codes, including 0,
                // become lifestyle.
                if (u4ContentNibbleLevel2 == 0x01) {
                    genre = TvContract.Programs.Genres.TRAVEL;
                } else if (u4ContentNibbleLevel2 == 0x06) {
                    genre = TvContract.Programs.Genres.SHOPPING;
                } else {
                    genre = TvContract.Programs.Genres.LIFE_STYLE;
                }
                break;
            default:
                genre = null;
                break;
        }
        return genre;
    }



    /*
    Pairs of language codes: the code found in DVB streams followed by
    the code it is converted to.
    */
    static String[] iso639_2_With_B_And_T = {
            "tib", "bod",
            "cze", "ces",
            "wel", "cym",
            "ger", "deu",
            "gre", "ell",
            "baq", "eus",
            "per", "fas",
            "fre", "fra",
            "scr", "hrv",
            "arm", "hye",
            "geo", "kat",
            "mao", "mri",
            "mac", "mkd",
            "may", "msa",
            "bur", "mya",
            "dut", "nld",
            "rum", "ron",
            "slo", "slk",
            "alb", "sqi",
            "scc", "srp",
            "esl", "spa" };


    /**
     * Replaces a DVB language code with its paired code from iso639_2_With_B_And_T, or returns the
     * input unchanged when it is not a source entry: "ger" gives "deu" and "eng" stays "eng".
     * Matching is exact and case sensitive, so "GER" is not converted. A null input returns null
     * because equals(null) is false.
     */
    public static String convertDvbLanguageToTifLanguage(String language) {
        String newCode = language;
        // Steps by two so that i always indexes a source code at an even position and i + 1 its
        // replacement; target codes such as "deu" are never compared as sources.
        for (int i = 0; i < iso639_2_With_B_And_T.length; i += 2) {
            if (iso639_2_With_B_And_T[i].equals(language)) {
                newCode = iso639_2_With_B_And_T[i + 1];
                break;
            }
        }
        return newCode;
    }

    /**
     * Helper to convert a {@code TvContentRating[]} into a string of
     * "ratingSystem/mainRating" entries, each followed by a space.
     */
    public static String convertTifRatingsToString(TvContentRating[] ratings) {
        // A null array yields an empty string, whereas contentRatingsToString returns null.
        if (ratings == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (TvContentRating rating : ratings) {
            // Only the system and main rating are written, so sub-ratings are dropped, and a space
            // trails every entry: two ratings give "AU_TV/AU_TV_PG BR_TV/BR_TV_16 ".
            sb.append(rating.getRatingSystem()).append("/").append(rating.getMainRating()).append(" ");
        }
        return sb.toString();
    }

    /**
     * Helper to convert a comma separated string into a
     * {@code TvContentRating[]}.
     */
    public static TvContentRating[] stringToContentRatings(String ratings) {
        // Both null and "" return null rather than an empty array.
        if (TextUtils.isEmpty(ratings)) {
            return null;
        }
        // The pattern also removes whitespace around each comma, so "a , b" splits into "a" and
        // "b". Whitespace at the very start or end of the whole string is kept, and split drops
        // trailing empty items.
        String[] items = ratings.split("\\s*,\\s*");
        TvContentRating[] contentRatings = new TvContentRating[items.length];
        for (int i = 0; i < contentRatings.length; i++) {
            // Each item is parsed with unflattenFromString, which reads the format flattenToString
            // produces, the format contentRatingsToString writes.
            contentRatings[i] = TvContentRating.unflattenFromString(items[i]);
        }
        return contentRatings;
    }

    /**
     * Helper to convert a {@code TvContentRating[]} into a comma separated
     * string.
     */
    public static String contentRatingsToString(TvContentRating[] contentRatings) {
        // Null or empty input returns null, so this method and stringToContentRatings both use
        // null for "no ratings".
        if (contentRatings == null || contentRatings.length == 0) {
            return null;
        }
        final String DELIMITER = ",";
        // Seeding the builder with the first rating lets the loop put the delimiter before each
        // later one, so no comma leads or trails; a single rating gives just its flattened form.
        StringBuilder ratings = new StringBuilder(contentRatings[0].flattenToString());
        for (int i = 1; i < contentRatings.length; ++i) {
            ratings.append(DELIMITER);
            ratings.append(contentRatings[i].flattenToString());
        }
        return ratings.toString();
    }


    /**
     * Puts the delimiter only between neighbours: {"a","b","c"} with "," gives "a,b,c". An empty
     * array gives "", a null array throws NullPointerException at strings.length, and null
     * elements are appended as "null".
     */
    public static String stringArrayToString(String[] strings, String delimit)
    {
        StringBuilder sb = new StringBuilder();
        for( int i=0; i<strings.length; i++) {
            sb.append(strings[i]);
            if (i < strings.length - 1)
                sb.append(delimit);
        }
        return sb.toString();
    }

    private static final boolean TRACE_UNMAP_NIBBLE = false;


}
