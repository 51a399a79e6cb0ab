/*
 * Tests the wall in MainActivity: the ordering and limit of posts, the ad and chatbot rows mixed
 * in among them, and opening posts. It also covers the checks on new text posts, voice posts,
 * subject categories, buying premium through BillingClient, and the vocabulary screen. Posts are
 * seeded as plain maps with write or push, and rows are read straight from the
 * MessageRecyclerViewAdapter's item list. The helpers tell user posts apart from rows whose user
 * is PUB, robot or fake. Static state such as Preferences.isPremium and Restriction's lastDate
 * carries across steps, so tests reset it where needed.
 */
package hima.app.alpaga.kankoku;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.fragment.VocFragment;
import hima.app.alpaga.kankoku.fragment.WallFragment;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;
import hima.app.alpaga.kankoku.tool.Restriction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WallTest extends AppTest {

    /**
     * Builds a wall post map as it is stored: the user id, the upper-cased id as display name, the
     * text, type text, and a date in milliseconds that the wall orders newest first.
     */
    static Map<String, Object> post(String user, String text, long date) {
        Map<String, Object> post = new HashMap<>();
        post.put("userFireID", user);
        post.put("userName", user.toUpperCase());
        post.put("message", text);
        post.put("type", "text");
        post.put("date", date);
        return post;
    }

    /**
     * Reads the adapter's backing list rather than the views, so rows that are not laid out still
     * count.
     */
    private static List<Message> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return ((MessageRecyclerViewAdapter) list.getAdapter()).getItems();
    }

    /**
     * Returns the adapter index of the row with the given id, for use with row(). Fails the test
     * if no row has that id.
     */
    private static int position(MainActivity activity, String id) {
        for (int i = 0; i < rows(activity).size(); i++)
            if (id.equals(rows(activity).get(i).getId())) return i;
        throw new AssertionError("no row " + id);
    }

    /**
     * Keeps only user posts, in adapter order. It drops ads (PUB), the chatbot row (robot) and
     * rows by fake.
     */
    private static List<String> posts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (Message message : rows(activity))
            if (!message.getUser().equals("PUB") && !message.getUser().equals("robot") && !message.getUser().equals("fake"))
                texts.add(message.getMessage());
        return texts;
    }

    static int adRows(MainActivity activity) {
        int ads = 0;
        for (Message message : rows(activity))
            if (message.getUser().equals("PUB")) ads++;
        return ads;
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void theWallShowsTheThirtyNewestPostsWithAdsAndTheChatbotAndOpensThem() {
        long now = System.currentTimeMillis();
        // Seeds 31 posts a minute apart, from p10 (oldest) to p40 (one minute ago), plus a premium
        // post dated now. With only 30 kept, the premium post comes first, and the two oldest,
        // post 0 and post 1, drop out.
        for (int i = 0; i < 31; i++) write("kankoku/wall/messages/p" + (10 + i), post("bob", "post " + i, now - (31 - i) * 60000));
        Map<String, Object> premium = post("carl", "premium post", now);
        premium.put("premium", true);
        write("kankoku/wall/messages/p99", premium);
        MainActivity activity = launch(true);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        List<String> posts = posts(activity);
        assertEquals(30, posts.size());
        assertEquals("premium post", posts.get(0));
        assertFalse(posts.contains("post 0") || posts.contains("post 1"));
        // The chatbot row is a Message with id ROBOTPUB and user robot; contains relies on
        // Message.equals.
        assertTrue(rows(activity).contains(new Message("ROBOTPUB", "robot", "", true, "", null)));
        assertTrue(adRows(activity) > 0);
        // Only the premium post shows the star.
        assertEquals(View.VISIBLE, row(list, position(activity, "p99")).findViewById(R.id.imageViewStar).getVisibility());
        assertEquals(View.GONE, row(list, position(activity, "p40")).findViewById(R.id.imageViewStar).getVisibility());

        // Long-pressing a post's text copies it to the clipboard. Tapping the row opens a
        // conversation with its author, and tapping its image opens the author's profile. Tapping
        // the chatbot row opens ChatbotActivity.
        row(list, position(activity, "p40")).findViewById(R.id.userMessage).performLongClick();
        assertEquals("post 30", clipboard());
        row(list, position(activity, "p40")).performClick();
        Intent conversation = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("bob", conversation.getStringExtra("user"));
        row(list, position(activity, "p40")).findViewById(R.id.imageView).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        row(list, position(activity, "ROBOTPUB")).performClick();
        assertEquals(ChatbotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void send(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.wallTextEdit)).setText(text);
        activity.findViewById(R.id.wallSendButton).performClick();
        idle();
    }

    @Test
    public void aPostPassingTheChecksReachesTheWallAndTheChatbotInvites() throws Exception {
        MainActivity activity = launch(true);

        // A valid post is stored with the author's id, name, place 東京都 and type text. The chatbot
        // then invites the user in a dialog that quotes the post.
        send(activity, "韓国語を勉強中です");
        waitFor(() -> posts(activity).contains("韓国語を勉強中です"));
        DataSnapshot post = children("kankoku/wall/messages").get(0);
        assertEquals(ME, post.child("userFireID").getValue(String.class));
        assertEquals("Mika", post.child("userName").getValue(String.class));
        assertEquals("東京都", post.child("userPlace").getValue(String.class));
        assertEquals("text", post.child("type").getValue(String.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog invitation = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) invitation.findViewById(R.id.alertTextMessage)).getText().toString().contains("韓国語を勉強中です"));
        invitation.findViewById(R.id.buttonSpeak).performClick();
        assertEquals(ChatbotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // These are refused: a one-character post (error), and two posts the content check refuses
        // (restrictionError). A valid post sent too soon after the first gets dateError. The wall
        // still holds only one post.
        send(activity, "あ");
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        send(activity, "セフレ募集中");
        assertEquals(app.getString(R.string.restrictionError), ShadowToast.getTextOfLatestToast());
        send(activity, "HELLO");
        assertEquals(app.getString(R.string.restrictionError), ShadowToast.getTextOfLatestToast());
        send(activity, "もう一度投稿します");
        assertEquals(app.getString(R.string.dateError), ShadowToast.getTextOfLatestToast());
        assertEquals(1, children("kankoku/wall/messages").size());
    }

    /**
     * Clears Restriction's static lastDate by reflection so the time limit between posts does not
     * refuse this one. It then records with two taps on the record button, after which the listen
     * button appears. It plays the recording, adds text and sends. Returns the stored post whose
     * message matches the text.
     */
    private DataSnapshot voicePost(MainActivity activity, String text) throws Exception {
        field(Restriction.class, "lastDate").set(null, null);
        shadowOf(activity).clickMenuItem(R.id.menuSound);
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, popup.findViewById(R.id.buttonListen).getVisibility());
        popup.findViewById(R.id.recordButton).performClick();
        popup.findViewById(R.id.recordButton).performClick();
        idle();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.buttonListen).getVisibility());
        assertEquals(app.getString(R.string.send_voice), ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.buttonListen).performClick();
        ((EditText) popup.findViewById(R.id.messageEditText)).setText(text);
        popup.findViewById(R.id.sendButton).performClick();
        idle();
        assertFalse(popup.isShowing());
        for (DataSnapshot post : children("kankoku/wall/messages")) {
            if (text.equals(post.child("message").getValue(String.class))) return post;
        }
        throw new AssertionError("no post " + text);
    }

    @Test
    public void voicePostsAreRecordedUploadedAndSentEachWithItsOwnSound() throws Exception {
        MainActivity activity = launch(true);

        // Two voice posts in a row must each get their own storage path under
        // kankoku/users/ME/sound- with different bytes, so a recording is never reused.
        DataSnapshot first = voicePost(activity, "聞いてください");
        DataSnapshot second = voicePost(activity, "もう一つ");

        assertEquals("sound", first.child("type").getValue(String.class));
        String firstSound = first.child("sound").getValue(String.class);
        String secondSound = second.child("sound").getValue(String.class);
        assertTrue(firstSound.startsWith("kankoku/users/" + ME + "/sound-"));
        assertNotEquals(firstSound, secondSound);
        assertNotNull(stored(firstSound));
        assertFalse(new String(stored(firstSound)).equals(new String(stored(secondSound))));
        waitFor(() -> posts(activity).contains("もう一つ"));
    }

    @Test
    public void aCategoryListsItsNewestUsersWithTheUserAddedAndOpensTheirProfiles() {
        long now = System.currentTimeMillis();
        // Seeds 31 love entries a minute apart, with user30 newest. Opening the category adds the
        // user's own entry as the 32nd child. The list shows 30 rows, with Mika first and USER30
        // next.
        for (int i = 0; i < 31; i++) push("kankoku/wall/subjects/love", post("user" + i, "love", now - (40 - i) * 60000));
        MainActivity activity = launch(true);

        activity.findViewById(R.id.buttonLove).performClick();
        CategoryActivity category = (CategoryActivity) openNext();

        assertEquals("love", children("kankoku/wall/subjects/love").get(31).child("message").getValue(String.class));
        assertEquals(ME, children("kankoku/wall/subjects/love").get(31).child("userFireID").getValue(String.class));
        RecyclerView list = category.findViewById(R.id.recyclerView);
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals("Mika", ((TextView) row(list, 0).findViewById(R.id.userName)).getText().toString());
        assertEquals("USER30", ((TextView) row(list, 1).findViewById(R.id.userName)).getText().toString());
        row(list, 1).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("user30", profile.getStringExtra("user"));

        // Pushing a newer entry for user30 moves that user to the top with the new date in
        // date_format. The screen is not reopened, so the list follows the data live.
        push("kankoku/wall/subjects/love", post("user30", "love", now + 3600000));
        assertEquals("USER30", ((TextView) row(list, 0).findViewById(R.id.userName)).getText().toString());
        String date = new SimpleDateFormat(app.getString(R.string.date_format), Locale.getDefault()).format(new Date(now + 3600000));
        assertEquals(date, ((TextView) row(list, 0).findViewById(R.id.messageDate)).getText().toString());
    }

    /**
     * Opens the premium menu and confirms its dialog. Whether the purchase succeeds depends on
     * what BillingClient reports as owned.
     */
    private static void buyPremium(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menuPremium);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void premiumIsBoughtThroughBillingAndThenSavedStarredAndWithoutAds() throws Exception {
        MainActivity activity = launch(true);
        buyPremium(activity);
        // With nothing owned, the purchase leaves isPremium false. After setOwnedItems lists
        // WallFragment.SKU, the purchase sets isPremium and PREMIUMBOOL and shows the isPremium
        // toast.
        assertFalse(Preferences.isPremium);

        BillingClient.setOwnedItems(WallFragment.SKU);
        buyPremium(activity);
        assertTrue(Preferences.isPremium);
        assertEquals(app.getString(R.string.isPremium), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(Preferences.PREMIUMBOOL, false));
        send(activity, "プレミアムです");
        waitFor(() -> posts(activity).contains("プレミアムです"));
        // A premium user's post is stored with premium set to true.
        assertEquals(Boolean.TRUE, children("kankoku/wall/messages").get(0).child("premium").getValue(Boolean.class));

        // The static flag is cleared before relaunching. The premium post still shows its star,
        // and no ad rows appear.
        Preferences.isPremium = false;
        MainActivity again = launch(false);
        waitFor(() -> posts(again).contains("プレミアムです"));
        assertEquals(0, adRows(again));
        RecyclerView list = again.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageViewStar).getVisibility());
    }

    @Test
    public void purchasesAreCheckedWhenTheWallOpens() throws Exception {
        // Owning the SKU before launch is enough: opening the wall sets isPremium and PREMIUMBOOL
        // without any purchase step.
        BillingClient.setOwnedItems(WallFragment.SKU);
        MainActivity activity = launch(true);
        waitFor(() -> Preferences.isPremium);
        waitFor(() -> activity.getPreferences(Context.MODE_PRIVATE).getBoolean(Preferences.PREMIUMBOOL, false));
    }

    @Test
    public void theVocabularyHidesTranslationsOfCheckedWordsOrOfAll() {
        MainActivity activity = launch(true);
        shadowOf(activity).clickMenuItem(R.id.menuVoc);
        idle();
        assertTrue(shown(activity) instanceof VocFragment);
        GridView grid = activity.findViewById(R.id.gridViewVoc);
        String[] voc = app.getResources().getStringArray(R.array.voc);
        View first = grid.getChildAt(0);
        // The grid's first cell shows entry 0 of the voc, voc_rom and voc_trad arrays.
        assertEquals(voc[0], ((TextView) first.findViewById(R.id.vocHangeul)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.voc_rom)[0], ((TextView) first.findViewById(R.id.vocRom)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.voc_trad)[0], ((TextView) first.findViewById(R.id.vocTrad)).getText().toString());

        // Checking the first word and turning on the selected-only switch hides only that word's
        // translation. The all switch then hides the second word's translation too. INVISIBLE
        // keeps each cell's layout.
        first.findViewById(R.id.vocConnu).performClick();
        activity.findViewById(R.id.switchTradSelec).performClick();
        idle();
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.vocTrad).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.vocTrad).getVisibility());
        activity.findViewById(R.id.switchTradTout).performClick();
        idle();
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.vocTrad).getVisibility());

        // A long press on a cell copies its Korean word to the clipboard.
        grid.getChildAt(1).performLongClick();
        assertEquals(voc[1], clipboard());
    }
}
