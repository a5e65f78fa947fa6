/*
 * Plain JUnit checks of how PathHelper and LocalPathHelper treat a path ending in a slash, and of
 * PhonemeParser.getSequentialHitCount when the other text is shorter.
 */
package kr.cylevia.recognitionlib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** File names taken from paths, and the jamo comparison of two texts. */
public class PathAndPhonemeTest {

    @Test
    public void pathEndingInASlashNamesItsLastFolder() {
        assertEquals("b", PathHelper.getFilename("/a/b/", true));
        assertEquals("b.d", LocalPathHelper.getFilename("a/b.d/", true));
        assertEquals(".d", PathHelper.getExtension("/a/b.d/"));
        assertEquals(".d", LocalPathHelper.getExtension("b.d/"));
    }

    @Test
    public void comparingWithAShorterTextCountsUpToItsEnd() {
        // "한" has one syllable, so the count is 1 against "한국": counting stops at the end of the
        // shorter text.
        assertEquals(1, new PhonemeParser("한국").getSequentialHitCount(new PhonemeParser("한")));
    }
}
