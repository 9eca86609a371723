package com.syriza.chatr.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crash.report.CrashReporter;
import com.cryztalapps.chatr.R;
import com.syriza.chatr.Strngrz;
import com.syriza.chatr.dialogs.MediaPickerDialog;
import com.syriza.chatr.dialogs.ReportDialog;
import com.syriza.chatr.listeners.ChatActionListener;
import com.syriza.chatr.messages.ChatMessage;
import com.syriza.chatr.messages.MessageAdapter;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * One chat with a stranger over the app's socket: pairing, text and image messages with their
 * receipts, the end of the chat and the next one.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, ChatActionListener {
    private static final String[] EVENTS = {"chatStarted", "message", "messageSent", "messageReceived", "messageRead", "chatEnded"};
    private final int photosCode = 102, cameraCode = 103;
    private final Map<String, Emitter.Listener> listeners = new HashMap<>();
    private Socket socket;
    private MessageAdapter adapter;
    private RecyclerView messagesView;
    private EditText messageInput;
    private TextView statusText;
    private String chatId = "";
    private boolean chatActive = false;
    private boolean inFront = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chat);
        statusText = (TextView) findViewById(R.id.status_tv);
        messageInput = (EditText) findViewById(R.id.message_et);
        findViewById(R.id.next_btn).setOnClickListener(this);
        findViewById(R.id.report_btn).setOnClickListener(this);
        findViewById(R.id.attach_btn).setOnClickListener(this);
        findViewById(R.id.send_btn).setOnClickListener(this);
        messagesView = (RecyclerView) findViewById(R.id.messages_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        messagesView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(this);
        messagesView.setAdapter(adapter);

        socket = Strngrz.getInstance().obtainSocket(this);
        for (final String event : EVENTS) {
            Emitter.Listener listener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSocketEvent(event, (JSONObject) args[0]);
                        }
                    });
                }
            };
            listeners.put(event, listener);
            socket.on(event, listener);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("messages")) {
            ArrayList<ChatMessage> messages = savedInstanceState.getParcelableArrayList("messages");
            chatId = savedInstanceState.getString("chatId");
            chatActive = savedInstanceState.getBoolean("chatActive");
            statusText.setText(savedInstanceState.getCharSequence("status"));
            adapter.resetConversation(chatId);
            adapter.setMessages(messages);
        } else {
            startChat();
        }
    }

    private void startChat() {
        chatActive = false;
        statusText.setText(R.string.looking_for_stranger);
        socket.emit("startChat", new JSONObject());
    }

    private void onSocketEvent(String event, JSONObject data) {
        try {
            String key = data.optString("key");
            switch (event) {
                case "chatStarted":
                    chatId = data.getString("chatId");
                    adapter.resetConversation(chatId);
                    chatActive = true;
                    statusText.setText(R.string.connected_to_stranger);
                    messageInput.setText(AppUtils.randomGreeting());
                    messageInput.setSelection(messageInput.length());
                    AppUtils.toggleKeyboard(this);
                    break;
                case "message":
                    receiveMessage(data);
                    break;
                case "messageSent":
                    adapter.markSent(key);
                    break;
                case "messageReceived":
                    adapter.markReceived(key);
                    break;
                case "messageRead":
                    adapter.markRead(key);
                    break;
                case "chatEnded":
                    if (chatId.equals(data.optString("chatId"))) {
                        chatActive = false;
                        statusText.setText(R.string.stranger_left);
                        addMessage(0, null, null, getString(R.string.stranger_left), new Date().getTime(), 5);
                    }
                    break;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void receiveMessage(JSONObject data) throws Exception {
        String key = data.getString("key");
        String text = data.getString("text");
        long timestamp = data.optLong("timestamp", new Date().getTime());
        if (data.getInt("type") == 3) {
            ChatMessage message = new ChatMessage();
            message.setFileSize(data.optLong("fileSize"));
            message.setStatus(2);
            addMessage(1, message, key, text, timestamp, 3);
        } else {
            addMessage(1, null, key, text, timestamp, 2);
        }
        emit("messageReceived", key);
        if (inFront) {
            emit("messageRead", key);
        } else {
            AppUtils.showNotification(this, text);
        }
    }

    private ChatMessage addMessage(int direction, ChatMessage message, String key, String text, long timestamp, int type) {
        ChatMessage added = adapter.addOrUpdateMessage(direction, message, key, text, timestamp, type);
        messagesView.scrollToPosition(adapter.getItemCount() - 1);
        return added;
    }

    private void emit(String event, String key) throws Exception {
        JSONObject json = new JSONObject();
        json.put("chatId", chatId);
        json.put("key", key);
        socket.emit(event, json);
    }

    private void sendText() throws Exception {
        String text = messageInput.getText().toString();
        if (!chatActive || !AppUtils.isNotBlank(text)) {
            return;
        }
        long timestamp = new Date().getTime();
        String key = "" + timestamp;
        addMessage(-1, null, key, text, timestamp, 2);
        JSONObject json = new JSONObject();
        json.put("chatId", chatId);
        json.put("key", key);
        json.put("type", 2);
        json.put("text", text);
        json.put("fileSize", 0);
        socket.emit("message", json);
        messageInput.setText("");
    }

    private void sendImage(String path) {
        if (!chatActive || !AppUtils.isNotBlank(path)) {
            return;
        }
        long timestamp = new Date().getTime();
        ChatMessage message = addMessage(-1, null, "" + timestamp, "**FILE_PATH**" + path, timestamp, 3);
        ImageHelper.getInstance().sendFile(message, this, adapter, chatId);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.send_btn:
                    sendText();
                    break;
                case R.id.next_btn:
                    if (chatActive) {
                        emit("endChat", null);
                    }
                    startChat();
                    break;
                case R.id.report_btn:
                    new ReportDialog(this, chatId).show();
                    break;
                case R.id.attach_btn:
                    AppUtils.requestPermissions(this);
                    new MediaPickerDialog(this, this).show();
                    break;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    public void onMediaSourceSelected(int requestCode) {
        if (requestCode == photosCode) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), photosCode);
        } else if (requestCode == cameraCode) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == photosCode) {
                sendImage(AppUtils.getRealPathFromUri(data.getData(), this));
            } else if (requestCode == cameraCode) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                File file = new File(getFilesDir(), new Date().getTime() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                sendImage(file.getPath());
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inFront = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("messages", adapter.getMessages());
        outState.putString("chatId", chatId);
        outState.putBoolean("chatActive", chatActive);
        outState.putCharSequence("status", statusText.getText());
    }

    @Override
    public void onBackPressed() {
        try {
            if (chatActive) {
                emit("endChat", null);
                chatActive = false;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        int probability = Integer.parseInt(AppUtils.getPreference(this, "rate_dialog_probability", "0"));
        if (!AppUtils.showRateDialog(this, probability)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Map.Entry<String, Emitter.Listener> entry : listeners.entrySet()) {
            socket.off(entry.getKey(), entry.getValue());
        }
    }
}
