/*
 * Drives ChatActivity under Robolectric against a TestServer, with a Stranger socket.io client
 * playing the other side. A typical test connects the app's socket, pairs it with the stranger
 * through startChat, then exchanges events and checks both the adapter's ChatMessage rows and what
 * the stranger recorded. PickedImages answers the photo picker's content query, so an image send
 * needs no real gallery, and upload posts a file straight to the server so the stranger can send
 * an image URL. The socket from Strngrz is connected in openChat and reset after each test, and
 * waitFor spans the gap between server events and UI state.
 */
package com.syriza.chatr;

import static com.syriza.chatr.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cryztalapps.chatr.R;
import com.google.android.gms.ads.AdView;
import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.dialogs.ImagePreviewDialog;
import com.syriza.chatr.messages.ChatMessage;
import com.syriza.chatr.messages.MessageAdapter;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.viewholders.AdHolder;
import com.syriza.chatr.viewholders.LeftImageHolder;
import com.syriza.chatr.viewholders.RightImageHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat screen, with the app on one side and a plain socket.io client as the stranger. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Shared by every test for preferences, string resources and system services; Robolectric
     * gives each test a fresh application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The stranger: a plain socket.io client that records what the server sends it. */
    private static class Stranger implements AutoCloseable {
        private final Socket socket;
        private final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();

        Stranger(String url) throws Exception {
            IO.Options options = new IO.Options();
            // forceNew makes socket.io build a separate manager, so this client never shares a
            // connection with the app's own socket in the same JVM.
            options.forceNew = true;
            // The stranger's id, kept apart from the "app-user" id that setUp stores for the app.
            options.query = "userId=stranger";
            socket = IO.socket(url, options);
            for (String event : new String[]{"onConnection", "chatStarted", "message", "messageSent", "messageRead", "chatEnded"}) {
                // Listeners run on socket.io's threads. An event that carries no argument is
                // recorded as an empty JSONObject so its count still grows, and a non-JSONObject
                // argument would fail the cast inside the listener.
                socket.on(event, args -> got(event).add(args.length > 0 ? (JSONObject) args[0] : new JSONObject()));
            }
            socket.connect();
            // Blocks the constructor until the server has greeted this client, so emits from a
            // test never go out before the connection is up.
            waitFor(() -> !got("onConnection").isEmpty());
        }

        List<JSONObject> got(String event) {
            // computeIfAbsent hands back the same list on every call, and CopyOnWriteArrayList
            // lets listener threads append while the test thread reads sizes and items.
            return events.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>());
        }

        void emit(String event, Object... keysAndValues) throws Exception {
            JSONObject json = new JSONObject();
            // Arguments alternate key, value: emit("endChat", "chatId", id) sends {"chatId": id}.
            // No pairs sends an empty object, and an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            socket.emit(event, json);
        }

        /** Asks for a chat and gives its id once the app is paired with it. */
        String pair(int chatCount) throws Exception {
            // chatCount is how many chats this stranger has started so far, counting this one:
            // pair(2) waits for a second chatStarted and reads index 1.
            emit("startChat");
            waitFor(() -> got("chatStarted").size() == chatCount);
            return got("chatStarted").get(chatCount - 1).getString("chatId");
        }

        @Override
        public void close() {
            socket.disconnect();
        }
    }

    /** The photo picker's answer: the path of the one picked file. */
    public static class PickedImages extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it before building
         * the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Gives the app a user id distinct from the stranger's before any socket is opened.
        AppUtils.setPreference(app, "userId", "app-user");
    }

    @After
    public void tearDown() {
        // Strngrz keeps a single socket across activities, so without the reset the next test
        // would obtain the one left connected to this test's server.
        Strngrz.getInstance().resetSocket();
    }

    /** Opens the chat screen the way MainActivity leaves it: over a connected socket. */
    private ActivityController<ChatActivity> openChat() {
        // connect is called before the activity is built, so ChatActivity starts over an
        // already-connecting socket.
        Strngrz.getInstance().obtainSocket(app).connect();
        return Robolectric.buildActivity(ChatActivity.class).setup();
    }

    static MessageAdapter adapter(Activity chat) {
        // The adapter is only reachable through the RecyclerView, so callers must have the chat
        // screen set up first.
        return (MessageAdapter) ((RecyclerView) chat.findViewById(R.id.messages_rv)).getAdapter();
    }

    private static ChatMessage last(Activity chat) {
        // Fails if the list is empty; the tests call it after at least one row was added.
        List<ChatMessage> messages = adapter(chat).getMessages();
        return messages.get(messages.size() - 1);
    }

    private static RecyclerView.ViewHolder holderOf(Activity chat, int position) {
        // Idling the main looper runs pending layout passes; without it
        // findViewHolderForAdapterPosition can return null for a newly added row.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) chat.findViewById(R.id.messages_rv)).findViewHolderForAdapterPosition(position);
    }

    private byte[] logoBytes() throws Exception {
        // The same bytes serve as the picked photo and as the expected content of what the server
        // later hands back.
        try (InputStream in = app.getResources().openRawResource(R.drawable.strngrz_logo)) {
            return in.readAllBytes();
        }
    }

    private void waitForStatus(Activity chat, int status) {
        // status is a string resource id, compared with the status bar's text each time the
        // condition is checked.
        waitFor(() -> app.getString(status).equals(((TextView) chat.findViewById(R.id.status_tv)).getText().toString()));
    }

    @Test
    public void textChatPairsSendsWithReceiptsReceivesNotifiesEndsAndPairsAgain() throws Exception {
        try (TestServer server = new TestServer(); Stranger stranger = new Stranger(server.url)) {
            ActivityController<ChatActivity> controller = openChat();
            ChatActivity chat = controller.get();
            // Before any pairing the status bar shows the searching text.
            assertEquals(app.getString(R.string.looking_for_stranger), ((TextView) chat.findViewById(R.id.status_tv)).getText().toString());
            String chatId = stranger.pair(1);
            waitForStatus(chat, R.string.connected_to_stranger);

            EditText input = chat.findViewById(R.id.message_et);
            input.setText("hello");
            chat.findViewById(R.id.send_btn).performClick();
            ChatMessage mine = last(chat);
            // Right after the click the row is the user's own (direction -1) with status -1,
            // before the server has answered.
            assertEquals(-1, mine.getDirection());
            assertEquals(-1, mine.getStatus());
            // Status 1 together with the stranger holding the message shows the server relayed it.
            waitFor(() -> mine.getStatus() == 1 && stranger.got("message").size() == 1);
            JSONObject delivered = stranger.got("message").get(0);
            assertEquals("hello", delivered.getString("text"));
            // The stranger acknowledges with the message's own key, which must move the row to
            // status 2, and the read receipt then to 3.
            stranger.emit("messageReceived", "chatId", chatId, "key", delivered.getString("key"));
            waitFor(() -> mine.getStatus() == 2);
            stranger.emit("messageRead", "chatId", chatId, "key", delivered.getString("key"));
            waitFor(() -> mine.getStatus() == 3);

            // An incoming text (type 2) becomes a row with direction 1, and the app must answer
            // with a messageRead carrying the same key "k1".
            stranger.emit("message", "chatId", chatId, "key", "k1", "type", 2, "text", "hi there", "fileSize", 0);
            waitFor(() -> last(chat).getDirection() == 1);
            assertEquals("hi there", last(chat).getText());
            waitFor(() -> stranger.got("messageRead").size() == 1);
            assertEquals("k1", stranger.got("messageRead").get(0).getString("key"));

            // While paused, an incoming message must raise exactly one notification instead of
            // only a row.
            controller.pause();
            stranger.emit("message", "chatId", chatId, "key", "k2", "type", 2, "text", "still there?", "fileSize", 0);
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
            controller.resume();

            // Ending the chat appends a row of type 5 with direction 0; a send after that must add
            // no row, so the count stays at rows.
            stranger.emit("endChat", "chatId", chatId);
            waitFor(() -> last(chat).getType() == 5);
            assertEquals(0, last(chat).getDirection());
            int rows = adapter(chat).getItemCount();
            input.setText("anyone?");
            chat.findViewById(R.id.send_btn).performClick();
            assertEquals(rows, adapter(chat).getItemCount());

            // next_btn asks for a new chat, so the stranger's second chatStarted is awaited.
            chat.findViewById(R.id.next_btn).performClick();
            String nextChatId = stranger.pair(2);
            waitForStatus(chat, R.string.connected_to_stranger);
            // Back must end the current chat, the second one, and finish the activity.
            chat.onBackPressed();
            waitFor(() -> stranger.got("chatEnded").size() == 1);
            assertEquals(nextChatId, stranger.got("chatEnded").get(0).getString("chatId"));
            assertTrue(chat.isFinishing());
        }
    }

    @Test
    public void aPickedPhotoShowsCancelIsUploadedAndAfterCancelAndRetryReachesTheStranger() throws Exception {
        File photo = new File(app.getFilesDir(), "photo.png");
        Files.write(photo.toPath(), logoBytes());
        PickedImages.path = photo.getPath();
        Robolectric.buildContentProvider(PickedImages.class).create("media");
        try (TestServer server = new TestServer(); Stranger stranger = new Stranger(server.url)) {
            ChatActivity chat = openChat().get();
            stranger.pair(1);
            waitForStatus(chat, R.string.connected_to_stranger);

            // STOP is signalled before the pick and CONT only before the retry, so the first
            // upload attempt runs while the server is told to stop.
            server.signal("STOP");
            chat.findViewById(R.id.attach_btn).performClick();
            // The attach dialog's photos row must start an ACTION_PICK intent.
            ShadowDialog.getLatestDialog().findViewById(R.id.photos_relLay).performClick();
            Intent pick = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
            ChatMessage mine = last(chat);
            // Until uploaded, the row's text is the literal prefix followed by the local file
            // path.
            assertEquals("**FILE_PATH**" + photo.getPath(), mine.getText());
            RightImageHolder row = (RightImageHolder) holderOf(chat, adapter(chat).getItemCount() - 1);
            assertEquals(View.VISIBLE, row.cancelLayout.getVisibility());
            row.cancelLayout.performClick();
            assertEquals(View.VISIBLE, row.retryLayout.getVisibility());
            // Rebinding the row must still show retry, so the cancelled state lives in the data
            // rather than only in the view.
            adapter(chat).notifyItemChanged(adapter(chat).getItemCount() - 1);
            row = (RightImageHolder) holderOf(chat, adapter(chat).getItemCount() - 1);
            assertEquals(View.VISIBLE, row.retryLayout.getVisibility());
            server.signal("CONT");
            row.retryLayout.performClick();
            assertEquals(View.VISIBLE, row.cancelLayout.getVisibility());

            waitFor(() -> mine.getStatus() == 1 && stranger.got("message").size() == 1);
            JSONObject image = stranger.got("message").get(0);
            assertEquals(3, image.getInt("type"));
            // The delivered image is type 3, its fileSize equals the file's byte length, and its
            // text is a URL serving the same bytes.
            assertEquals(photo.length(), image.getLong("fileSize"));
            try (InputStream in = new URL(image.getString("text")).openStream()) {
                assertArrayEquals(logoBytes(), in.readAllBytes());
            }
            // Waits half a second and checks the count again, so the cancelled attempt must not
            // deliver a second copy.
            long end = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(1, stranger.got("message").size());
        }
    }

    private JSONObject upload(String url, byte[] bytes) throws Exception {
        // Posts one JSON body with the image as Base64; chatId, key and name are fixed. The reply
        // is read as JSON holding url and fileSize.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/upload").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        JSONObject body = new JSONObject().put("chatId", "c").put("key", "1").put("name", "in.png")
                .put("image", java.util.Base64.getEncoder().encodeToString(bytes));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aStrangersImageShowsItsSizeDownloadsThroughPicassoAndOpensThePreview() throws Exception {
        try (TestServer server = new TestServer(); Stranger stranger = new Stranger(server.url)) {
            ChatActivity chat = openChat().get();
            String chatId = stranger.pair(1);
            waitForStatus(chat, R.string.connected_to_stranger);
            JSONObject uploaded = upload(server.url, logoBytes());
            stranger.emit("message", "chatId", chatId, "key", "img", "type", 3, "text", uploaded.getString("url"),
                    "fileSize", uploaded.getLong("fileSize"));
            waitFor(() -> last(chat).getType() == 3);
            ChatMessage image = last(chat);
            // An image from the stranger arrives with status 2, showing its formatted size and a
            // download button.
            assertEquals(2, image.getStatus());
            LeftImageHolder row = (LeftImageHolder) holderOf(chat, adapter(chat).getItemCount() - 1);
            assertEquals(image.formatFileSize(), row.sizeText.getText().toString());
            assertEquals(View.VISIBLE, row.downloadLayout.getVisibility());

            // Clicking download shows cancel, status 4 marks it done, and the same button then
            // opens an ImagePreviewDialog.
            row.downloadButton.performClick();
            assertEquals(View.VISIBLE, row.cancelLayout.getVisibility());
            waitFor(() -> image.getStatus() == 4);
            assertEquals(View.GONE, row.downloadLayout.getVisibility());
            row.downloadButton.performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ImagePreviewDialog);
        }
    }

    @Test
    public void reportNeedsACategoryThenTheServerRecordsIt() throws Exception {
        try (TestServer server = new TestServer(); Stranger stranger = new Stranger(server.url)) {
            ChatActivity chat = openChat().get();
            String chatId = stranger.pair(1);
            waitForStatus(chat, R.string.connected_to_stranger);
            chat.findViewById(R.id.report_btn).performClick();
            android.app.Dialog report = ShadowDialog.getLatestDialog();
            // Submitting with no category must only toast the category prompt.
            report.findViewById(R.id.submit_btn).performClick();
            assertEquals(app.getString(R.string.report_select_category), ShadowToast.getTextOfLatestToast());
            ((android.view.ViewGroup) report.findViewById(R.id.report_categories)).getChildAt(1).performClick();
            // Focus plus an idle looper are needed before key events reach the description field;
            // O and K down and up produce "ok".
            report.findViewById(R.id.report_desc_et).requestFocus();
            shadowOf(Looper.getMainLooper()).idle();
            for (int key : new int[]{KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K}) {
                report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            assertEquals("ok", ((EditText) report.findViewById(R.id.report_desc_et)).getText().toString());
            report.findViewById(R.id.submit_btn).performClick();
            assertEquals(app.getString(R.string.reported_chat), ShadowToast.getTextOfLatestToast());
            // The server records each event as a text line; the report must carry the chat id, the
            // category and the description.
            waitFor(() -> server.output.stream().anyMatch(line -> line.startsWith("reportChat") && line.contains(chatId)
                    && line.contains("Nudity") && line.contains("\"description\":\"ok\"")));
        }
    }

    @Test
    public void aSmallAdLimitPlacesAnAdRowThatLoadsTheBanner() {
        // With an upper limit of 2 and a lower limit of 1, two incoming messages must put an ad
        // row, type 4, at position 2.
        AppUtils.setPreference(app, "nativeAdsUpperLimit", "2");
        AppUtils.setPreference(app, "nativeAdsLowerLimit", "1");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        adapter(chat).addOrUpdateMessage(1, null, "a", "one", 1, 2);
        adapter(chat).addOrUpdateMessage(1, null, "b", "two", 2, 2);
        assertEquals(4, adapter(chat).getMessages().get(2).getType());
        AdHolder ad = (AdHolder) holderOf(chat, 2);
        // The ad row's holder must host an AdView as its first child.
        assertTrue(((android.view.ViewGroup) ad.itemView).getChildAt(0) instanceof AdView);
    }

    @Test
    public void aRecreatedChatKeepsItsMessages() {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        adapter(controller.get()).addOrUpdateMessage(-1, null, "5", "mine", 5, 2);
        adapter(controller.get()).addOrUpdateMessage(1, null, "6", "theirs", 6, 2);
        // recreate destroys and rebuilds the activity; the rebuilt adapter must hold the welcome
        // row, then "mine", then "theirs".
        controller.recreate();
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : adapter(controller.get()).getMessages()) {
            texts.add(message.getText());
        }
        assertEquals(List.of(app.getString(R.string.welcome_message), "mine", "theirs"), texts);
        // markSent finds the row by key "5" in the recreated adapter and sets its status to 1.
        adapter(controller.get()).markSent("5");
        assertEquals(1, adapter(controller.get()).getMessages().get(1).getStatus());
    }
}
