/*
 * Turns the rules string array resource into input-to-output Rule pairs. It walks the lines in
 * order and remembers the previous line, so each line is paired with the one before it. A line
 * reading "init" clears that memory, so no pairs cross a context boundary. ResponseGenerator
 * scores user input against the resulting list.
 */
package hima.app.alpaga.kankoku.fake;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import hima.app.alpaga.kankoku.R;

import java.util.ArrayList;
import java.util.List;

/**
 * リソースのルール定義からRuleオブジェクトを作成するツール群
 */
public class LearnTools {
    // 文脈区切り用文字列
    private static final String DELIMITER="init";
    /**
     * ルール定義配列からRuleオブジェクトのリストを作成する
     * フォーマット:
     *            init
     *            発言要素#発言要素....
     *            発言要素#発言要素....
     *            init
     *             .
     *             .
     *             .
     * 各行は前の行に対する出力であり、次の行に対する入力となる
     * initの直後の行は出力を持たない
     * 例：
     * init
     * 入力1#入力2
     * 出力1#出力2#出力3
     * 上記からは以下の6つのRuleオブジェクトを作成
     * "入力1"->"出力1"
     * "入力1"->"出力2"
     * "入力1"->"出力3"
     * "入力2"->"出力1"
     * "入力2"->"出力2"
     * "入力2"->"出力3"
     *
     * @param context リソース取得用のコンテキスト
     * @return ルール定義から作成したRuleオブジェクトのリスト
     */
    public static List<Rule> learnRule(Context context){
        // ルール定義情報が格納された配列をTypedArrayとして取得
        TypedArray infoList = context.getResources().obtainTypedArray(R.array.rules);
        List<Rule> result = new ArrayList<>();
        // Null means the current context has no preceding line yet, which is also the state before
        // the first line is read.
        String lastInput = null;
        for(int i=0;i<infoList.length();i++){
            // ルール定義の1行を取得
            String nowInput = infoList.getString(i);
            Log.e("FAKE",  "line: " + nowInput);
            if(nowInput.equals(DELIMITER)){
                // init定義の場合、前入力要素をnullとして次の入力要素とのマトリックスを作成させないようにする
                lastInput = null;
            }else{
                if(lastInput != null){
                    // 前入力要素と現入力要素の各発言要素をペアにしてRuleオブジェクトをリストに追加
                    String[] lastTokens = lastInput.split("#");
                    // split drops trailing empty tokens, so "a#b#" yields two elements, while
                    // "a##b" yields an empty element between them.
                    String[] nowTokens = nowInput.split("#");
                    for(String lt: lastTokens){
                        for(String nt: nowTokens){
                            Rule r = new Rule(lt, nt);
                            // Duplicate pairs are kept. ResponseGenerator sums scores per output,
                            // so a pair that appears twice counts twice.
                            result.add(r);
                        }
                    }
                }
                // 今ループで読込んだ入力要素を前入力要素情報として保持
                lastInput = nowInput;
            }
        }
        // リサイクル
        infoList.recycle();
        return result;
    }
}
