/*
 * Checks the pair that ProfanityFilter.check returns, a found flag and the text to show, in censor
 * and block modes. Also checks normalize, which folds look-alike letters, separators and repeated
 * letters before matching.
 */
package ru.cydeno.services.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Фильтр мата: замена звёздочками, блок, исключения, слова по буквам и с подменой букв. */
class ProfanityFilterTest {

    private final ProfanityFilter censor = new ProfanityFilter(true, ProfanityFilter.Mode.CENSOR);

    @Test
    void censorStarsOnlyObsceneTokens() {
        // The token together with its two exclamation marks is 7 characters and becomes 7 stars;
        // the neighbouring words stay.
        assertEquals(new ProfanityFilter.Result(true, "иди ******* отсюда"), censor.check("иди нахуй!! отсюда"));
        assertEquals("********", censor.check("пиздец-какой-то").text());
        // Latin look-alike letters mixed into a Cyrillic word are still caught; the 4-character
        // word gives 4 stars.
        assertEquals("ты ****", censor.check("ты cyкa").text());
        // Capital letters and a doubled letter do not hide the English word; the stars match its 5
        // characters.
        assertEquals("you *****", censor.check("you Shiit").text());
        assertEquals("****** *****", censor.check("nigger nigga").text());
        // A disabled filter finds nothing and returns the text unchanged.
        assertEquals(new ProfanityFilter.Result(false, "x"), new ProfanityFilter(false, ProfanityFilter.Mode.CENSOR).check("x"));
    }

    @Test
    void exceptionsAndCleanTextPass() {
        for (String clean : new String[]{"команда мандарин", "страхуй себя"}) {
            // Words that only contain a listed sequence inside them pass with found false and the
            // same text.
            assertEquals(new ProfanityFilter.Result(false, clean), censor.check(clean), clean);
        }
    }

    @Test
    void blockAndLetterBrokenWords() {
        // modeOf trims the name and ignores case.
        ProfanityFilter block = new ProfanityFilter(true, ProfanityFilter.modeOf(" BLOCK "));
        ProfanityFilter.Result r = block.check("ну ты сука");
        assertTrue(r.found());
        // Block mode reports found with null text, so there is nothing to show.
        assertNull(r.text());
        // По буквам — найдено, но звёздочками заменить нечего.
        assertEquals(new ProfanityFilter.Result(true, null), censor.check("ну х у й"));
        // Spaced letters that form no listed word are not flagged.
        assertFalse(censor.check("а б в").found());
        // A null mode name defaults to CENSOR.
        assertEquals(ProfanityFilter.Mode.CENSOR, ProfanityFilter.modeOf(null));
    }

    @Test
    void normalizeFoldsLookalikesAndRepeats() {
        // Runs of the same letter collapse to one.
        assertEquals("сука", ProfanityFilter.normalize("ссуукка"));
        // Dots between letters are removed, and the resulting repeats then collapse.
        assertEquals("сука", ProfanityFilter.normalize("с.у.у.к.а"));
        // ё folds to е.
        assertEquals("еж", ProfanityFilter.normalize("ёж"));
        // A Latin x folds to the Cyrillic letter.
        assertEquals("хуй", ProfanityFilter.normalize("xуй"));
        // Digits are kept, so this Latin word comes back unchanged.
        assertEquals("h4ck", ProfanityFilter.normalize("h4ck"));
    }
}
