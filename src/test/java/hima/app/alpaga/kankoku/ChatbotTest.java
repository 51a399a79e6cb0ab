package hima.app.alpaga.kankoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;
import standin.ChatbotServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatbotTest extends AppTest {

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (Message message : ((MessageRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerViewA)).getAdapter()).getItems())
            if (!message.getUser().equals("PUB")) texts.add(message.getMessage());
        return texts;
    }

    private static void connected(final Activity activity) throws Exception {
        waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe)).isRefreshing());
    }

    private static void type(Activity activity, String text) {
        ((SearchView) activity.findViewById(R.id.messageWrite)).setQuery(text, false);
        activity.findViewById(R.id.sendButton).performClick();
        idle();
    }

    @Test
    public void theChatbotAnswersTextsAndStampsInTheChosenLanguage() throws Exception {
        launch(true);
        Activity activity = open(new Intent(app, ChatbotActivity.class));
        assertEquals(app.getString(R.string.chatbot_name), activity.getTitle().toString());
        connected(activity);

        type(activity, "こんにちは");
        waitFor(() -> texts(activity).contains(ChatbotServer.reply("ja", "こんにちは")));

        shadowOf(activity).clickMenuItem(R.id.menuStamp);
        idle();
        RecyclerView stamps = ShadowDialog.getLatestDialog().findViewById(R.id.recycleView);
        stamps.findViewHolderForAdapterPosition(3).itemView.performClick();
        final String tag = ChatbotServer.reply("ja", "STAMP:3");
        waitFor(() -> texts(activity).contains("TAG:" + tag));
        RecyclerView list = activity.findViewById(R.id.recyclerViewA);
        ImageView image = row(list, texts(activity).indexOf("TAG:" + tag)).findViewById(R.id.imageViewMessage);
        assertEquals(hima.app.alpaga.kankoku.tool.chatbot.TagConverter.convertToImage(tag), shadowOf(image.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.buttonLangKo).performClick();
        connected(activity);
        type(activity, "안녕");
        waitFor(() -> texts(activity).contains(ChatbotServer.reply("ko", "안녕")));
        assertTrue(texts(activity).contains("안녕"));
    }

    @Test
    public void removingTheChatbotConversationDeletesItsBranches() throws Exception {
        launch(true);
        Activity activity = open(new Intent(app, ChatbotActivity.class));
        connected(activity);
        type(activity, "またね");
        waitFor(() -> texts(activity).size() == 2);

        shadowOf(activity).clickMenuItem(R.id.menuRemove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(read("kankoku/users/" + ME + "/messages/robot").exists());
        assertFalse(read("kankoku/users/" + ME + "/send/robot").exists());
        assertFalse(read("kankoku/users/" + ME + "/receive/robot").exists());
        assertTrue(activity.isFinishing());
    }
}
