/*
 * Normalizes text for comparison by lowercasing it and deleting every occurrence of each listed
 * punctuation or symbol string, so "Hello!!" becomes "hello".
 */
package hima.app.alpaga.kankoku.tool;

public class Simplification {

    private static final String[] wordList = {
            ".", "。", ",", "、", "，", "．", "☺",
            "\uD83D\uDE4F", "\uD83D\uDE4D",
            "~", "～", "-", "ー", "・",
            "!", "！", "\u2755", "⁉"
    };

    public static String simplify(String str) {

        String result = str.toLowerCase();
        for (String toDetect : wordList)
            result = result.replace(toDetect, "");
        return result;
    }


}
