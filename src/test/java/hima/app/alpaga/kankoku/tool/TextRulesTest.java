/*
 * Tests the static text helpers: Restriction's word filter and posting rate limit,
 * Simplification's normalising of text, and TagConverter's handling of tags written as <name>. The
 * rate limit lives in Restriction's private static lastDate, which the @Before method clears by
 * reflection so each test starts as if nothing had been posted.
 */
package hima.app.alpaga.kankoku.tool;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Date;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.tool.chatbot.TagConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TextRulesTest {

    /**
     * Handle on Restriction.lastDate, kept so a test can back-date or inspect the last accepted
     * post.
     */
    private Field lastDate;

    @Before
    public void noPostYet() throws Exception {
        lastDate = Restriction.class.getDeclaredField("lastDate");
        lastDate.setAccessible(true);
        lastDate.set(null, null);
    }

    @Test
    public void restrictionRefusesListedWordsInAnyCaseAndAllCapitals() {
        assertTrue(Restriction.isAccepted("今日は暇ですね"));
        assertTrue(Restriction.isAccepted("Hello"));
        assertFalse(Restriction.isAccepted("暇だからエッチしよう"));
        assertFalse(Restriction.isAccepted("I love SEX"));
        assertFalse(Restriction.isAccepted("Fuck"));
        // HELLO is expected to be refused although Hello passes, so text written wholly in
        // capitals is refused whatever its words.
        assertFalse(Restriction.isAccepted("HELLO"));
    }

    @Test
    public void restrictionLetsOnePassEveryTenMinutesAndOnlyAPassResetsTheClock() throws Exception {
        // With lastDate null the first check passes and records the time, so an immediate second
        // check fails.
        assertTrue(Restriction.checkDate());
        assertFalse(Restriction.checkDate());

        Date nineMinutesAgo = new Date(System.currentTimeMillis() - 9 * 60 * 1000);
        lastDate.set(null, nineMinutesAgo);
        // Nine minutes is inside the window; the refusal must leave lastDate unchanged, so failed
        // attempts never push the next allowed time back.
        assertFalse(Restriction.checkDate());
        assertEquals(nineMinutesAgo, lastDate.get(null));

        // One millisecond past ten minutes passes and records a new time, so the next call is
        // refused again.
        lastDate.set(null, new Date(System.currentTimeMillis() - 10 * 60 * 1000 - 1));
        assertTrue(Restriction.checkDate());
        assertFalse(Restriction.checkDate());
    }

    @Test
    public void simplificationLowerCasesAndDropsPunctuationAndMarks() {
        assertEquals("hello", Simplification.simplify("Hello!!"));
        assertEquals("안녕하세요", Simplification.simplify("안녕하세요～。"));
        assertEquals("ありがとう", Simplification.simplify("あ・り・が・と・う！☺"));
        // A hyphen is dropped, not turned into a space, so the letters either side join.
        assertEquals("ab", Simplification.simplify("a-b"));
    }

    @Test
    public void tagConverterHidesTagsFromTextAndTurnsThemIntoMessages() {
        // A message made only of tags, one or several, is expected to have no displayable text,
        // while text beside a tag keeps the tag as written.
        assertNull(TagConverter.convertToText("<joy>"));
        assertNull(TagConverter.convertToText("<a> hi <b>"));
        assertEquals("안녕 <joy>", TagConverter.convertToText("안녕 <joy>"));

        assertEquals("TAG:<joy>", TagConverter.convertToMessage("<joy>", null));
        // Some tags map onto another tag's message, <date> to joy and <-tsukiau> to disgust; an
        // emotion: prefix works for anger but gives null for boredom.
        assertEquals("TAG:<joy>", TagConverter.convertToMessage("<date>", null));
        assertEquals("TAG:<disgust>", TagConverter.convertToMessage("<-tsukiau>", null));
        assertEquals("TAG:<anger>", TagConverter.convertToMessage("<emotion:anger>", null));
        assertNull(TagConverter.convertToMessage("<emotion:boredom>", null));
        // An image tag becomes IMG_URL: plus what follows the colon; link and state tags and
        // unknown names give null, and text with no tag comes back unchanged.
        assertEquals("IMG_URL:http://host/a.png", TagConverter.convertToMessage("<image:http://host/a.png>", null));
        assertNull(TagConverter.convertToMessage("<link:http://host>", null));
        assertNull(TagConverter.convertToMessage("<state:vide>", null));
        assertNull(TagConverter.convertToMessage("<unknown>", null));
        assertEquals("plain text", TagConverter.convertToMessage("plain text", null));
    }

    @Test
    public void tagConverterShowsEmotionsAsTheirImages() {
        // Tags that are not emotions, such as <food>, <vide> and <invocation>, also map to
        // drawables.
        assertEquals(R.drawable.face_joie, TagConverter.convertToImage("<joy>"));
        assertEquals(R.drawable.fritte, TagConverter.convertToImage("<food>"));
        assertEquals(R.drawable.face_surprise, TagConverter.convertToImage("<vide>"));
        assertEquals(R.drawable.monstre_ferme, TagConverter.convertToImage("<invocation>"));
    }
}
