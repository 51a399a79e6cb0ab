/*
 * Tests the question tab of MainActivity. It covers posting a question with one or more answers,
 * the checks that refuse a post, and answering a listed question. A matching answer opens a
 * conversation with the asker. ask and answer drive the form and the answer dialog, and results
 * are read from toasts, kankoku/wall/questions and the started intents.
 */
package hima.app.alpaga.kankoku;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hima.app.alpaga.kankoku.fragment.QuestionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionTest extends AppTest {

    /**
     * Launches the app, switches to the question tab and asserts that QuestionFragment is shown,
     * so tests fail early if this navigation changes.
     */
    private MainActivity questions() {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.navigation_question).performClick();
        idle();
        assertTrue(shown(activity) instanceof QuestionFragment);
        return activity;
    }

    /**
     * Fills the question field and one answer field per answer. The layout starts with one field,
     * so the add button is pressed before each answer after the first, and child i of
     * responseLayout holds answer i. With no answers, only the initial empty field is sent.
     */
    private static void ask(MainActivity activity, String question, String... answers) {
        ((EditText) activity.findViewById(R.id.questionTextEdit)).setText(question);
        LinearLayout fields = activity.findViewById(R.id.responseLayout);
        for (int i = 0; i < answers.length; i++) {
            if (i > 0) activity.findViewById(R.id.addResponseButton).performClick();
            ((EditText) fields.getChildAt(i)).setText(answers[i]);
        }
        activity.findViewById(R.id.wallSendButton).performClick();
        idle();
    }

    @Test
    public void aQuestionWithItsAnswersIsPostedAndListed() {
        MainActivity activity = questions();

        // Rejections: "あ" with an answer and a question without an answer both give error. A
        // question the content check refuses gives restrictionError. Nothing is written for any of
        // them.
        ask(activity, "あ", "아");
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        ask(activity, "答えのない質問");
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        ask(activity, "エロい質問", "아니");
        assertEquals(app.getString(R.string.restrictionError), ShadowToast.getTextOfLatestToast());
        assertTrue(children("kankoku/wall/questions").isEmpty());

        // A valid question is stored with the asker's id and its answers as a list and is shown in
        // the first row. The form then drops back to a single answer field.
        ask(activity, "「ありがとう」は韓国語で？", "감사합니다", "고마워요");
        DataSnapshot question = children("kankoku/wall/questions").get(0);
        assertEquals("「ありがとう」は韓国語で？", question.child("question").getValue(String.class));
        assertEquals(ME, question.child("userFireID").getValue(String.class));
        assertEquals(Arrays.asList("감사합니다", "고마워요"), question.child("responses").getValue(new com.google.firebase.database.GenericTypeIndicator<List<String>>() {}));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("「ありがとう」は韓国語で？", ((android.widget.TextView) row(list, 0).findViewById(R.id.userMessage)).getText().toString());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.responseLayout)).getChildCount());
    }

    /**
     * Taps the first question, types into the dialog's EditText view and confirms with the
     * positive button.
     */
    private static void answer(RecyclerView list, String answer) {
        row(list, 0).findViewById(R.id.userMessage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(answer);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aRightAnswerOpensTheConversationWithTheAskerAndAWrongOneIsRefused() {
        Map<String, Object> question = new HashMap<>();
        question.put("userFireID", "bob");
        question.put("userName", "Bob");
        question.put("question", "「こんにちは」は？");
        question.put("responses", Arrays.asList("안녕하세요"));
        question.put("date", System.currentTimeMillis());
        write("kankoku/wall/questions/q1", question);
        MainActivity activity = questions();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        row(list, 0).findViewById(R.id.userMessage).performClick();
        // The hint gives the answer's length: 안녕하세요 has 5 characters, hence 5文字.
        assertEquals(app.getString(R.string.hint) + " : 5文字", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A shorter answer is refused with incorrect and starts nothing. 안녕하세요! is accepted
        // despite the trailing mark, so the check is not plain equality. It opens MessageActivity
        // for bob with question_response set to true.
        answer(list, "안녕");
        assertEquals(app.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        answer(list, "안녕하세요!");
        assertEquals(app.getString(R.string.correct), ShadowToast.getTextOfLatestToast());
        Intent conversation = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("bob", conversation.getStringExtra("user"));
        assertTrue(conversation.getBooleanExtra("question_response", false));

        // The help menu opens a dialog titled with the question string.
        shadowOf(activity).clickMenuItem(R.id.menuHelp);
        assertEquals(app.getString(R.string.question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
