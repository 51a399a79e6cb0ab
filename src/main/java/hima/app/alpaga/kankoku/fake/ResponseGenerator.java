/*
 * Picks a reply to a user's line by scoring the line against every loaded Rule, summing scores per
 * candidate output, and returning one of the top-scoring outputs at random. setUp must run first
 * to load the rules from resources. Until then, and whenever no rule scores above the threshold,
 * the reply is null. The rule lists are static, so all callers share them.
 */
package hima.app.alpaga.kankoku.fake;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ResponseGenerator {
    // 応答候補として採用するスコアの下限
    private static final double MINSCORE = 0.2;
    private static final int MINAGE=10;
    private static final int MAXAGE=50;
    private static final int MAXYEAR=2017;
    private static final int MAXEVENT=3;

    private static final Random rand = new Random();
    private static List<Rule> rules = null;
    private static List<Rule> keywordRules = null;

    public static String replyTo(String s){
        return generateReply(s);
    }

    /**
     * ルールオブジェクトを準備する
     * 機能開始前に一度呼ぶ必要あり
     * @param context リソース取得用のコンテキスト
     */
    public static void setUp(Context context){
        // The null check makes repeated calls cheap, and later calls never reload the rules, even
        // when given another context.
        if(rules == null) {
            rules = LearnTools.learnRule(context);
        }
    }

    private static void addToMap(Map<String, Double> replyMap, String reply, double score){
        if(replyMap.containsKey(reply)){
            // Scores for the same output text accumulate, so several rules that lead to one reply
            // rank it higher.
            score += replyMap.get(reply);
        }
        replyMap.put(reply, score);
    }

    /**
     * ユーザ入力に対する応答候補を評価し最適だと思われるものを選択する
     * @param match ユーザ入力
     * @return 応答、候補がなければnull
     */
    private static String generateReply(String match){
        Map<String, Double> replyMap = new HashMap<>();
        if(rules != null) {
            for (Rule r : rules) {
                double score=0;
                // Only exact matches (2), case-only differences (0.4) and one-edit differences
                // (about 0.267) pass this cutoff; two or more edits score 0.
                if((score=r.getScore(match))>MINSCORE){
                    addToMap(replyMap, r.getOutput(), score);
                }
            }
        }
        if(keywordRules != null){
            for(Rule r : keywordRules){
                double score=0;
                if((score=r.getScore(match))>MINSCORE){
                    addToMap(replyMap, r.getOutput(), score);
                }
            }
        }
        List<String> bestMatchs = new ArrayList<>();
        double bestScore=0;
        for(String reply : replyMap.keySet()){
            double score = replyMap.get(reply);
            if(score > bestScore){
                bestMatchs.clear();
                bestMatchs.add(reply);
                bestScore = score;
            }else if(score == bestScore){
                bestMatchs.add(reply);
            }
        }
       System.out.println("bestScore: " + bestScore);
        if(bestMatchs.isEmpty()){
            return null;
        }else{
            return bestMatchs.get(rand.nextInt(bestMatchs.size()));
        }
    }
}
