/*
 * Holds one input-to-output pair and rates how closely a user's line matches its input: exact text
 * scores highest, and near misses score less by edit distance.
 */
package hima.app.alpaga.kankoku.fake;

import org.apache.commons.lang3.StringUtils;

public class Rule {
    protected final String input;
    protected final String output;
    public Rule(String input, String output){
        this.input = input;
        this.output = output;
    }
    public String getOutput(){
        return this.output;
    }

    /**
     * 入力発言要素に対するこのルールオブジェクトの評価点を返す
     * 完全一致の場合は2、それ以外はLevenshteinDistanceから算出
     * @param match 入力発言要素
     * @return このルールオブジェクトの評価点
     */
    public double getScore(String match){
        double score = 0;
        if(this.input.equals(match)){
            score = 2;
        }else{
            // match must be non-null. Distance 1 gives 2/3, times 0.4 ≈ 0.267; distance 2 gives
            // 1/3, which is not above 0.5 and becomes 0.
            int score2 = 3-StringUtils.getLevenshteinDistance(match.toLowerCase(), this.input.toLowerCase());
            score = score2 / 3d;
            if(score > 0.5) {
                score = score*0.4;
            }else{
                score = 0;
            }
        }
        return score;
    }
}
