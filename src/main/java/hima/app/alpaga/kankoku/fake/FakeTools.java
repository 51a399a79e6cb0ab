/*
 * Builds filler chat messages from a fixed set of canned lines, all from one constant sender, and
 * stamps each with a random recent time; getFakeMessage draws the body and the time from the
 * shared random generator.
 */
package hima.app.alpaga.kankoku.fake;

import hima.app.alpaga.kankoku.data.Message;

import java.util.Date;
import java.util.Random;

/**
 * 模擬ユーザの発言を作成するツール群
 */
public class FakeTools {
    public static final String FAKE = "fake";
    public static final String USERNAME = "カレン";
    public static final int TIMERANGE = 12 * 3600 * 1000; //milliseconds

    private static final String[] bodies = {"絡もう！",
                                            "友達が欲しい",
                                            "寂しいです",
                                            "よろしくお願いします",
                                            "一緒に話しましょう！",
                                            "皆は何してますか",
                                            "暇ですね",
                                            "いい人いないかな"};
    private static final Random rand = new Random();

    public static Date getRandomDate(int day) {
        Long current = new Date().getTime();
        // Each unit of day widens the window by 12 hours, and day must be at least 1 because
        // nextInt rejects a non-positive bound; getRandomDate(1) lands up to 43,200,000 ms before
        // now.
        current -= rand.nextInt(day * TIMERANGE);
        return new Date(current);
    }

    public static Message getFakeMessage() {
        String body = bodies[rand.nextInt(bodies.length)];
        return new Message(FAKE, FAKE, USERNAME, true, body, getRandomDate(1));
    }
}
