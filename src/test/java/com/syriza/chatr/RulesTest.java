/*
 * Robolectric tests that drive a fully set-up ChatActivity, its MessageAdapter and several static
 * helpers, each test checking one visible rule of the chat. Before each test the preferences hold
 * the user id "app-user", which the payload test reads back. After each test the socket of the
 * shared Strngrz instance is reset. The helpers chain together: chat() builds a resumed activity,
 * holder() lays out its message list and picks out one row's holder, and statusIcon() reads which
 * drawable resource that row's status icon was created from.
 */
package com.syriza.chatr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cryztalapps.chatr.R;
import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.dialogs.RateAppDialog;
import com.syriza.chatr.layout.TextAndDateLayout;
import com.syriza.chatr.messages.ChatMessage;
import com.syriza.chatr.messages.MessageAdapter;
import com.syriza.chatr.util.ApiClient;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.viewholders.RightImageHolder;
import com.syriza.chatr.viewholders.RightMessageHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The rules the chat rests on: ad placement, status icons, sizes, times, the date's place, payloads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Written before every test; the payload test expects this id back, with or without extra
        // fields.
        AppUtils.setPreference(app, "userId", "app-user");
    }

    @After
    public void tearDown() {
        // JUnit runs this even after a failing test, so no test inherits the previous test's
        // socket.
        Strngrz.getInstance().resetSocket();
    }

    private ChatActivity chat() {
        // setup() takes the activity through create, start and resume, so its views and adapter
        // exist on return.
        return Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    @Test
    public void adRowsComeAtTheUpperLimitThenAtShrinkingIntervalsDownToTheLowerLimit() {
        MessageAdapter adapter = ChatTest.adapter(chat());
        for (int i = 1; i <= 120; i++) {
            // Indexes below refer to the adapter's own list, which holds the ad rows themselves
            // and one row ahead of the first message. They are therefore not counts of messages.
            adapter.addOrUpdateMessage(1, null, "k" + i, "m" + i, i, 2);
        }
        List<Integer> adPositions = new ArrayList<>();
        for (int i = 0; i < adapter.getMessages().size(); i++) {
            // The test treats type 4 as an ad row.
            if (adapter.getMessages().get(i).getType() == 4) {
                adPositions.add(i);
            }
        }
        assertEquals(List.of(48, 72, 81, 100, 120), adPositions);
    }

    private RecyclerView.ViewHolder holder(ChatActivity chat, int position) {
        RecyclerView rows = chat.findViewById(R.id.messages_rv);
        // With no item animator, a changed row is rebound in place, so the holder found below
        // shows the new state rather than one in the middle of an animation.
        rows.setItemAnimator(null);
        // Runs the layout passes posted to the main looper so that rows exist before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position);
    }

    private int statusIcon(RecyclerView.ViewHolder holder) {
        // Only the two right-side holders have a status icon; any other holder here fails with
        // ClassCastException.
        View icon = holder instanceof RightMessageHolder ? ((RightMessageHolder) holder).statusIcon : ((RightImageHolder) holder).statusIcon;
        // The shadow reports the resource id the drawable was loaded from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    private int statusIcon(ChatActivity chat, int position) {
        return statusIcon(holder(chat, position));
    }

    @Test
    public void statusIconsFollowUnsentSentReceivedAndReadInAnyHolder() {
        ChatActivity chat = chat();
        MessageAdapter adapter = ChatTest.adapter(chat);
        adapter.addOrUpdateMessage(-1, null, "10", "text", 10, 2);
        adapter.addOrUpdateMessage(-1, null, "11", "**FILE_PATH**/none.png", 11, 3);
        // Index 2 is the image row just added, because index 0 is taken before the first message.
        adapter.getMessages().get(2).setFileSize(3);
        assertEquals(R.drawable.message_unsent, statusIcon(chat, 1));
        // Image rows use the _onmedia variant of each status icon.
        assertEquals(R.drawable.message_unsent_onmedia, statusIcon(chat, 2));
        adapter.markSent("10");
        adapter.markSent("11");
        assertEquals(R.drawable.message_sent, statusIcon(chat, 1));
        assertEquals(R.drawable.message_got_receipt_from_server_onmedia, statusIcon(chat, 2));
        // Once the image is marked sent, its retry controls are hidden.
        assertEquals(View.GONE, ((RightImageHolder) holder(chat, 2)).retryLayout.getVisibility());
        adapter.markReceived("10");
        adapter.markReceived("11");
        assertEquals(R.drawable.message_received, statusIcon(chat, 1));
        // At the received step the two row kinds differ: text shows message_received, while the
        // image already shows the read-receipt icon.
        assertEquals(R.drawable.message_got_read_receipt_from_target_onmedia, statusIcon(chat, 2));
        adapter.markRead("10");
        assertEquals(3, adapter.getMessages().get(1).getStatus());
        // Status 3 (read) still shows message_received on a text row.
        assertEquals(R.drawable.message_received, statusIcon(chat, 1));
        adapter.addOrUpdateMessage(-1, null, "12", "unsent", 12, 2);
        // A holder made outside the RecyclerView and bound first to the unsent row, then to the
        // read row, checks that each bind sets the icon afresh.
        RecyclerView.ViewHolder recycled = adapter.onCreateViewHolder(chat.findViewById(R.id.messages_rv), adapter.getItemViewType(3));
        adapter.onBindViewHolder(recycled, 3);
        assertEquals(R.drawable.message_unsent, statusIcon(recycled));
        adapter.onBindViewHolder(recycled, 1);
        assertEquals(R.drawable.message_received, statusIcon(recycled));
        // An unknown key must not throw; the test asserts nothing more here.
        adapter.markRead("unknown");
    }

    @Test
    public void fileSizesAreWholeUnitsOf1024() {
        long[] sizes = {0, 500, 1536, 5L * 1024 * 1024};
        // 1536 / 1024 = 1.5 shows as "2 KB", so values are rounded, not cut. 500 stays in bytes,
        // and 0 shows with no unit.
        String[] shown = {"0", "500 B", "2 KB", "5 MB"};
        for (int i = 0; i < sizes.length; i++) {
            ChatMessage message = new ChatMessage();
            message.setFileSize(sizes[i]);
            assertEquals(shown[i], message.formatFileSize());
        }
    }

    @Test
    public void timesAreOnA12HourClockAndZeroGivesNothing() {
        Calendar afternoon = Calendar.getInstance();
        // Seconds and milliseconds keep the current time's values, which does not matter because
        // only hours and minutes are shown.
        afternoon.set(2026, Calendar.JANUARY, 2, 15, 5);
        assertEquals("03:05 PM", AppUtils.formatTime(afternoon.getTimeInMillis()));
        // 0 gives an empty string, not a time from 1970.
        assertEquals("", AppUtils.formatTime(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDateSitsBesideAShortLastLineAndBelowAFullOne() {
        ViewGroup row = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.row_message_left, null);
        TextAndDateLayout layout = (TextAndDateLayout) row.getChildAt(0);
        TextView text = (TextView) layout.getChildAt(0);
        TextView date = (TextView) layout.getChildAt(1);
        date.setText("10:30 AM");
        // The width is capped at 600 px, and the unspecified height lets the layout grow as tall
        // as it needs.
        int width = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        text.setText("Hi");
        layout.measure(width, height);
        // A one-line text puts the date beside it, so the width adds both children and the height
        // takes the taller one.
        assertEquals(text.getMeasuredWidth() + date.getMeasuredWidth() + layout.getPaddingLeft() + layout.getPaddingRight(), layout.getMeasuredWidth());
        assertEquals(Math.max(text.getMeasuredHeight(), date.getMeasuredHeight()) + layout.getPaddingTop() + layout.getPaddingBottom(), layout.getMeasuredHeight());

        text.setText("W".repeat(300));
        layout.measure(width, height);
        // The end of the first line of 300 W's gives how many W's fit on one line.
        int perLine = text.getLayout().getLineEnd(0);
        // Two full lines plus one W leave a short third line; for example, with 20 per line, 41
        // W's give lines of 20, 20 and 1. The date fits beside that last line, so the height is
        // the text's alone.
        text.setText("W".repeat(perLine * 2 + 1));
        layout.measure(width, height);
        assertEquals(text.getMeasuredHeight() + layout.getPaddingTop() + layout.getPaddingBottom(), layout.getMeasuredHeight());
        // Three full lines leave no room beside the last one, so the date's height is added below.
        text.setText("W".repeat(perLine * 3));
        layout.measure(width, height);
        assertEquals(3, text.getLineCount());
        assertEquals(text.getMeasuredHeight() + date.getMeasuredHeight() + layout.getPaddingTop() + layout.getPaddingBottom(), layout.getMeasuredHeight());
    }

    @Test
    public void payloadsCarryTheGivenFieldsAndTheDevicesOwn() throws Exception {
        AppUtils.setPreference(app, "latitude", "28.6");
        // buildPayload returns a string, parsed here. It keeps the given fields and adds the user
        // id, the stored latitude as a string, and a networkType entry.
        JSONObject payload = new JSONObject(ApiClient.buildPayload(app, new JSONObject().put("emails", "[]")));
        assertEquals("[]", payload.getString("emails"));
        assertEquals("app-user", payload.getString("userId"));
        assertEquals("28.6", payload.getString("latitude"));
        assertTrue(payload.has("networkType"));
        assertEquals("app-user", new JSONObject(ApiClient.buildPayload(app, null)).getString("userId"));
    }

    @Test
    public void leavingTheChatMayBeHeldOpenByTheRateDialog() {
        AppUtils.setPreference(app, "launch_count", "2");
        // A probability of 100 makes the dialog certain and a later 0 rules it out, as the two
        // halves expect.
        AppUtils.setPreference(app, "rate_dialog_probability", "100");
        ChatActivity held = chat();
        held.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateAppDialog);
        // While the rate dialog is shown, pressing back does not finish the activity.
        assertFalse(held.isFinishing());

        AppUtils.setPreference(app, "rate_dialog_probability", "0");
        ChatActivity left = chat();
        left.onBackPressed();
        assertTrue(left.isFinishing());
    }
}
