/*
 * Interprets chatbot output written as angle-bracket tags. convertToText hides a line that is one
 * whole tag. convertToMessage turns a tag into a "TAG:" or "IMG_URL:" string or null, and
 * convertToImage picks a face or food drawable for a tag. Every pattern is applied with matches(),
 * so the whole string must form one tag.
 */
package hima.app.alpaga.kankoku.tool.chatbot;

import android.content.Context;

import hima.app.alpaga.kankoku.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagConverter {

    private static final Pattern tagImagePattern = Pattern.compile("<image:(.*)>");
    private static final Pattern tagLinkPattern = Pattern.compile("<link:(.*)>");
    private static final Pattern tagEmotionPattern = Pattern.compile("<emotion:(.*)>");
    /**
     * The first group is reluctant, so "<a:b:c>" splits at the first colon.
     */
    private static final Pattern tagCatPattern = Pattern.compile("<(.*?):(.*)>");
    private static final Pattern tagPattern = Pattern.compile("<(.*)>");

    public static String convertToText(String message) {
        if (tagPattern.matcher(message).matches()) return null;
        return message;
    }

    /**
     * Known tags pass through, with "<date>" and "<tsukiau>" mapped to "<joy>" and "<-tsukiau>" to
     * "<disgust>". "<emotion:x>" is retried as "<x>": "<emotion:date>" gives "TAG:<joy>", while
     * "<emotion:foo>" becomes "<foo>" and then null as an unknown tag. Other tags give null, and
     * plain text comes back unchanged.
     */
    public static String convertToMessage(String tag, Context context) {
        if (tag.equals("<invocation>")) return "TAG:" + tag;
        if (tag.equals("<food>")) return "TAG:" + tag;
        if (tag.equals("<cake>")) return "TAG:" + tag;
        if (tag.equals("<joy>")) return "TAG:" + tag;
        if (tag.equals("<date>")) return "TAG:<joy>";
        if (tag.equals("<tsukiau>")) return "TAG:<joy>";
        if (tag.equals("<-tsukiau>")) return "TAG:<disgust>";
        if (tag.equals("<anger>")) return "TAG:" + tag;
        if (tag.equals("<fear>")) return "TAG:" + tag;
        if (tag.equals("<surprise>")) return "TAG:" + tag;
        if (tag.equals("<disgust>")) return "TAG:" + tag;
        if (tag.equals("<sadness>")) return "TAG:" + tag;
        if (tag.equals("<vide>")) return "TAG:" + tag;

        Matcher matcherImage = tagImagePattern.matcher(tag);
        if (matcherImage.matches()) {
            // The group is greedy, so in "<image:a>b>" the URL is "a>b".
            String url = matcherImage.group(1);
            return "IMG_URL:" + url;
        }

        Matcher matcherEmotion = tagEmotionPattern.matcher(tag);
        if (matcherEmotion.matches()) {
            return convertToMessage("<" + matcherEmotion.group(1) + ">", context);
        }

        if (tagLinkPattern.matcher(tag).matches()) return null;
        if (tagCatPattern.matcher(tag).matches()) return null;
        if (tagPattern.matcher(tag).matches()) return null;
        return tag;
    }

    public static int convertToImage(String tag) {
        if (tag.equals("<food>")) return R.drawable.fritte;
        if (tag.equals("<cake>")) return R.drawable.cake;
        if (tag.equals("<joy>")) return R.drawable.face_joie;
        if (tag.equals("<anger>")) return R.drawable.face_colere;
        if (tag.equals("<fear>")) return R.drawable.face_peur;
        if (tag.equals("<surprise>")) return R.drawable.face_surprise;
        if (tag.equals("<disgust>")) return R.drawable.face_degout;
        if (tag.equals("<sadness>")) return R.drawable.face_tristesse;
        if (tag.equals("<vide>")) return R.drawable.face_surprise;
        // Any other tag, including "<date>", gets this default.
        return R.drawable.monstre_ferme;
    }

}
