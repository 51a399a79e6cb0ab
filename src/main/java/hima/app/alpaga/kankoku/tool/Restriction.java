/*
 * Screens user text and limits how often an action may pass, using shared static state.
 */
package hima.app.alpaga.kankoku.tool;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Restriction {

    private static final String[] wordList = {
            "えっち", "エッチ", "エチ", "ちんこ", "チンコ",
            "援交", "セフレ", "せふれ", "まんこ","マンコ", "ムラムラ", "むらむら",
            "風俗","ふうぞく", "ふぞく", "セックス", "sex" , "fuck", "prostitute",
            "裸", "はだか", "ハダカ",
            "オナニー", "おなにー", "おっぱい", "オッパイ",
            "섹스", "アナル", "エロ", "中出し", "なかだし", "中だし" , "ナカダシ"};

    private static final int MINIMAL_TIME = 10 * 60 * 1000;

    private static Date lastDate = null;

    /**
     * Rejects text for which StringUtils.isAllUpperCase holds, so "ABC" fails but "AB C" passes,
     * since a space is not an uppercase letter. Also rejects any text containing a listed word
     * anywhere, with Latin letters matched in any case.
     */
    public static boolean isAccepted(String str) {
        if (StringUtils.isAllUpperCase(str)) return false;
        for (String toDetect : wordList) {
            if (str.toLowerCase().contains(toDetect.toLowerCase())) return false;
        }
        return true;
    }

    /**
     * The first call only records the time. Later calls pass when at least 600000 ms (10 minutes)
     * have gone by since the last passing call, because a refused call leaves lastDate as it is.
     */
    public static boolean checkDate() {
        if (lastDate == null) {
            lastDate = new Date();
        } else {
            Date newDate = new Date();
            if (newDate.getTime() - lastDate.getTime() < MINIMAL_TIME)
                return false;
            else
                lastDate = newDate;
        }
        return true;
    }

}
