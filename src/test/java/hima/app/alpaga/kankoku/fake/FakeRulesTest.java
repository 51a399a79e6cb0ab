/*
 * Tests the rule-based reply generator: the similarity score of one Rule, the rules learned from
 * the rules string array, and the choice of reply among scored rules. The last test replaces
 * ResponseGenerator's private static rules list by reflection and sets it back to null in finally,
 * so no rule list is left over for later tests.
 */
package hima.app.alpaga.kankoku.fake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import hima.app.alpaga.kankoku.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FakeRulesTest {

    @Test
    public void ruleScoresAreTwoForTheSameTextAndFallWithTheDistance() {
        // Identical text scores 2, a case-only difference 0.4, one changed letter two thirds of
        // that, and Hullu, two letters from Hello, scores 0.
        Rule rule = new Rule("Hello", "Hi");
        assertEquals(2, rule.getScore("Hello"), 0);
        assertEquals(0.4, rule.getScore("hello"), 1e-9);
        assertEquals(0.4 * 2 / 3, rule.getScore("Hallo"), 1e-9);
        assertEquals(0, rule.getScore("Hullu"), 0);
    }

    @Test
    public void eachLineAnswersEveryUtteranceOfTheLineBeforeWithinOneContext() {
        String[] lines = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.rules);
        Set<String> pairs = new HashSet<>();
        for (Rule rule : LearnTools.learnRule(RuntimeEnvironment.getApplication()))
            pairs.add(rule.input + "->" + rule.output);

        int expected = 0;
        // Starts at 1 because each line is paired with the one before; a line that is init, or
        // follows init, begins a new context and yields no pairs.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].equals("init") || lines[i - 1].equals("init")) continue;
            // Every #-separated alternative of the earlier line must map to every alternative of
            // the current line, so lines with 2 and 3 alternatives must add 6 rules to the count.
            for (String input : lines[i - 1].split("#"))
                for (String output : lines[i].split("#"))
                    assertTrue(input + "->" + output, pairs.contains(input + "->" + output));
            expected += lines[i - 1].split("#").length * lines[i].split("#").length;
        }
        assertEquals(expected, LearnTools.learnRule(RuntimeEnvironment.getApplication()).size());
    }

    @Test
    public void theReplyIsTheAnswerWithTheBestSummedScoreOrNothing() throws Exception {
        Field rules = ResponseGenerator.class.getDeclaredField("rules");
        rules.setAccessible(true);
        rules.set(null, Arrays.asList(new Rule("hallo", "X"), new Rule("hullo", "X"), new Rule("hellp", "Y"), new Rule("bye", "Z")));
        try {
            // Repeated because the choice may be random: two X rules, each one letter from hello,
            // are expected to outweigh the single Y rule at the same distance.
            for (int i = 0; i < 10; i++) assertEquals("X", ResponseGenerator.replyTo("hello"));
            rules.set(null, Arrays.asList(new Rule("hello", "A"), new Rule("hello", "B"), new Rule("hallo", "C")));
            Set<String> replies = new HashSet<>();
            // Fifty tries are expected to show both tied exact answers, A and B, and never C,
            // whose rule scores lower.
            for (int i = 0; i < 50; i++) replies.add(ResponseGenerator.replyTo("hello"));
            assertEquals(new HashSet<>(Arrays.asList("A", "B")), replies);
            // Input with no close rule is expected to yield null rather than some arbitrary
            // answer.
            assertNull(ResponseGenerator.replyTo("good night"));
        } finally {
            rules.set(null, null);
        }
    }
}
