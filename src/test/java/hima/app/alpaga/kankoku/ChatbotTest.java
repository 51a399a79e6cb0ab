/*
 * Tests ChatbotActivity against ChatbotServer. It covers replies in Japanese and Korean, stamp
 * replies shown as images, the end of the reader thread when the server stops, and removal of the
 * conversation's database branches.
 */
package hima.app.alpaga.kankoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import hima.app.alpaga.kankoku.tool.chatbot.TaiwaSocket;
import standin.ChatbotServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatbotTest extends AppTest {


    /**
     * Waits until the swipe layout's refresh indicator stops, which these tests take as the sign
     * that the chatbot connection is ready.
     */
    private static void connected(final Activity activity) throws Exception {
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe)).isRefreshing());
    }


    @Test
    public void theChatbotAnswersTextsAndStampsInTheChosenLanguage() throws Exception {
        launch(true);
        Activity activity = open(new Intent(app, ChatbotActivity.class));
        assertEquals(app.getString(R.string.chatbot_name), activity.getTitle().toString());
        connected(activity);

        type(activity, "こんにちは");
        // ChatbotServer.reply gives the expected answer for a language and an input, so the test
        // compares against it rather than a fixed string.
        waitFor(() -> texts(activity, R.id.recyclerViewA).contains(ChatbotServer.reply("ja", "こんにちは")));

        shadowOf(activity).clickMenuItem(R.id.menuStamp);
        idle();
        RecyclerView stamps = ShadowDialog.getLatestDialog().findViewById(R.id.recycleView);
        // Taps stamp 3 in the dialog's list; the server's answer is a tag, which the conversation
        // lists as "TAG:" followed by the tag.
        stamps.findViewHolderForAdapterPosition(3).itemView.performClick();
        final String tag = ChatbotServer.reply("ja", "STAMP:3");
        waitFor(() -> texts(activity, R.id.recyclerViewA).contains("TAG:" + tag));
        RecyclerView list = activity.findViewById(R.id.recyclerViewA);
        ImageView image = row(list, texts(activity, R.id.recyclerViewA).indexOf("TAG:" + tag)).findViewById(R.id.imageViewMessage);
        // The row's image must be created from the drawable resource that TagConverter maps the
        // tag to.
        assertEquals(hima.app.alpaga.kankoku.tool.chatbot.TagConverter.convertToImage(tag), shadowOf(image.getDrawable()).getCreatedFromResId());

        // Switching to Korean reconnects, so the test waits for the refresh to end again before
        // typing.
        activity.findViewById(R.id.buttonLangKo).performClick();
        connected(activity);
        type(activity, "안녕");
        waitFor(() -> texts(activity, R.id.recyclerViewA).contains(ChatbotServer.reply("ko", "안녕")));
        assertTrue(texts(activity, R.id.recyclerViewA).contains("안녕"));
    }

    /** The threads reading a chatbot connection. */
    private static int readers() {
        int readers = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(TaiwaSocket.class.getName() + "$") && frame.getMethodName().equals("run")) readers++;
        return readers;
    }

    @Test
    public void aConnectionTheServerDropsEndsItsReader() throws Exception {
        launch(true);
        Activity activity = open(new Intent(app, ChatbotActivity.class));
        connected(activity);
        // Exactly one reader thread exists once connected, and none may remain after the server
        // stops.
        waitFor(() -> readers() == 1);

        ChatbotServer.stop();
        waitFor(() -> readers() == 0);
    }

    @Test
    public void removingTheChatbotConversationDeletesItsBranches() throws Exception {
        launch(true);
        Activity activity = open(new Intent(app, ChatbotActivity.class));
        connected(activity);
        type(activity, "またね");
        // Two rows: the sent text and the chatbot's answer.
        waitFor(() -> texts(activity, R.id.recyclerViewA).size() == 2);

        shadowOf(activity).clickMenuItem(R.id.menuRemove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Removal must clear the messages, send and receive branches under robot for the current
        // user, and then finish the activity.
        assertFalse(read("kankoku/users/" + ME + "/messages/robot").exists());
        assertFalse(read("kankoku/users/" + ME + "/send/robot").exists());
        assertFalse(read("kankoku/users/" + ME + "/receive/robot").exists());
        assertTrue(activity.isFinishing());
    }
}
