/*
 * Backs a RecyclerView chat screen. It turns a list of ChatMessage objects into right bubbles (our
 * messages), left bubbles (their messages), centered info rows and ad rows. Every view type is
 * derived from a message's direction and type, and each row is bound from that message's status.
 * Outgoing messages are indexed by key, so markSent, markReceived and markRead can find a row and
 * refresh its status icon. addOrUpdateMessage appends messages and may slip an ad slot in first,
 * at a shrinking interval. Image rows drive uploads through ApiClient and ImageHelper and
 * downloads through Picasso, and they change message status as requests start, finish or fail.
 */
package com.syriza.chatr.messages;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.dialogs.ImagePreviewDialog;
import com.syriza.chatr.viewholders.AdHolder;
import com.syriza.chatr.viewholders.CenterMessageHolder;
import com.syriza.chatr.viewholders.EmptyHolder;
import com.syriza.chatr.viewholders.LeftImageHolder;
import com.syriza.chatr.viewholders.LeftMessageHolder;
import com.syriza.chatr.viewholders.RightImageHolder;
import com.syriza.chatr.viewholders.RightMessageHolder;
import com.syriza.chatr.util.ApiClient;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ImageHelper;
import com.crash.report.CrashReporter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.cryztalapps.chatr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_RIGHT_MESSAGE = 100;
    private final int TYPE_RIGHT_IMAGE = 101;
    private final int TYPE_LEFT_MESSAGE = 200;
    private final int TYPE_LEFT_IMAGE = 201;
    private final int TYPE_CENTER = 300;
    private final int TYPE_AD_SLOT = 400;
    private final int TYPE_AD = 500;
    /**
     * Created in resetConversation, which the constructor calls, so it holds at least the welcome
     * row from the start unless setMessages replaces it.
     */
    private ArrayList<ChatMessage> messages;
    /**
     * Maps an outgoing message key to its index in messages. An index is only valid while no items
     * are inserted before it.
     */
    private HashMap<String, Integer> messageIndexByKey;
    private LayoutInflater inflater;
    private ChatActivity activity;
    /**
     * Number of messages between ad slots. -1 means not yet read from preferences;
     * ensureAdPlacement fills it in on first use.
     */
    private int adInterval = -1;
    /**
     * Self reference that the click listeners pass to ImageHelper.sendFile for a retried upload.
     */
    private MessageAdapter adapter;
    private String chatId;

    public MessageAdapter(ChatActivity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        adapter = this;
        // Starts with an empty chat id and a list holding only the welcome row.
        resetConversation("");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder = null;
        try {
            if (type == TYPE_RIGHT_MESSAGE) {
                holder = new RightMessageHolder(activity, inflater.inflate(R.layout.row_message_right, parent, false));
            } else if (type == TYPE_RIGHT_IMAGE) {
                holder = new RightImageHolder(activity, inflater.inflate(R.layout.row_image_right, parent, false));
            } else if (type == TYPE_LEFT_MESSAGE) {
                holder = new LeftMessageHolder(activity, inflater.inflate(R.layout.row_message_left, parent, false));
            } else if (type == TYPE_LEFT_IMAGE) {
                holder = new LeftImageHolder(activity, inflater.inflate(R.layout.row_image_left, parent, false));
            } else if (type == TYPE_CENTER) {
                holder = new CenterMessageHolder(inflater.inflate(R.layout.row_message_center, parent, false));
            } else {
                holder = new AdHolder(activity, inflater.inflate(R.layout.row_message_ad, parent, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            holder = new EmptyHolder(new View(activity));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
        try {
            // The casts below depend on getItemViewType having picked the holder class from the
            // same direction and type. Any cast or bind failure is logged, and the row is left as
            // it was.
            final ChatMessage message = messages.get(position);

            if (message.getDirection() == -1) {
                if (message.getType() == 2) {
                    final RightMessageHolder holder = (RightMessageHolder) h;
                    holder.messageText.setText(message.getText());
                    holder.timeText.setText(AppUtils.formatTime(message.getTimestamp()));
                    setStatusIcon(holder.statusIcon, message.getStatus(), message.getType());
                } else {
                    final RightImageHolder holder = (RightImageHolder) h;

                    // The text is either a local path marked by the "**FILE_PATH**" prefix or a
                    // remote URL. With the prefix removed it becomes a File, and Picasso loads the
                    // File or the URL string.
                    File fileOnDisk= new File(message.getText().replace("**FILE_PATH**", ""));
                    if(message.getType() == 3){

                        (message.getText().startsWith("**FILE_PATH**") ? Picasso.with(activity).load(fileOnDisk) : Picasso.with(activity).load(message.getText())).placeholder(android.R.drawable.stat_notify_error).into(holder.imageView);

                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the preview only when the image view already holds a
                                // bitmap drawable with a bitmap.
                                if(holder!=null && holder.imageView!=null && holder.imageView.getDrawable()!=null && ( (BitmapDrawable)(holder.imageView.getDrawable()) ).getBitmap() !=null ) {
                                    new ImagePreviewDialog(activity, ((BitmapDrawable) (holder.imageView.getDrawable())).getBitmap()).show();
                                }
                            }
                        });
                    }
                    holder.timeText.setText(AppUtils.formatTime(message.getTimestamp()));
                    holder.uploadIcon.setImageResource(R.drawable.upload_white_24dp);
                    applyCircleBackground(holder.cancelLayout);
                    applyCircleBackground(holder.retryLayout);
                    holder.cancelLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Cancels the network requests tagged with this message's
                                // timestamp, then marks it cancelled (0) and swaps the cancel
                                // button for retry.
                                ApiClient.cancelRequests(message.getTimestamp());
                                message.setStatus(0);
                                v.setVisibility(View.GONE);
                                holder.retryLayout.setVisibility(View.VISIBLE);
                            }catch (Exception e){
                                e.printStackTrace();
                                CrashReporter.logException(e);
                            }
                        }
                    });
                    holder.retryLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Resends the same message object and puts it back to status -1,
                                // so a rebind shows the cancel button again.
                                ImageHelper.getInstance().sendFile(message, activity, adapter, chatId);
                                message.setStatus(-1);
                                holder.cancelLayout.setVisibility(View.VISIBLE);
                                v.setVisibility(View.GONE);
                            }catch (Exception e){
                                e.printStackTrace();
                                CrashReporter.logException(e);
                            }
                        }
                    });

                    // Status -1 means the send is still going, so only cancel is shown. A
                    // cancelled upload (status 0) shows retry instead.
                    if (message.getStatus() == -1) {
                        holder.cancelLayout.setVisibility(View.VISIBLE);
                        holder.retryLayout.setVisibility(View.GONE);
                    } else if (message.getStatus() == 0) {
                        holder.cancelLayout.setVisibility(View.GONE);
                        holder.retryLayout.setVisibility(View.VISIBLE);
                    } else{
                        // Sent, received or read uploads show neither button. Clearing the
                        // listeners stops a recycled holder from acting on this message.
                        holder.cancelLayout.setVisibility(View.GONE);
                        holder.retryLayout.setVisibility(View.GONE);
                        holder.cancelLayout.setOnClickListener(null);
                        holder.retryLayout.setOnClickListener(null);
                    }

                    setStatusIcon(holder.statusIcon, message.getStatus(), message.getType());
                }
            } else  if (message.getDirection() == 1) {
                if (message.getType() == 2) {
                    final LeftMessageHolder holder = (LeftMessageHolder) h;
                    holder.messageText.setText(message.getText());
                    holder.timeText.setText(AppUtils.formatTime(message.getTimestamp()));

                } else {
                    final LeftImageHolder holder = (LeftImageHolder) h;
                    holder.timeText.setText(AppUtils.formatTime(message.getTimestamp()));
                    holder.downloadIcon.setImageResource(R.drawable.download);
                    // formatFileSize returns "0" for an unknown size, so the size label shows "0"
                    // in that case.
                    if(AppUtils.isNotBlank(message.formatFileSize())) {
                        holder.sizeText.setText(message.formatFileSize());
                    }
                    applyCircleBackground(holder.cancelLayout);
                    applyCircleBackground(holder.downloadLayout);
                    loadImage(message, holder, position);
                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Status 2 starts a full download, shown as status 5. Status 4 means
                            // the image is loaded, so a tap opens the preview. Status 5 cancels
                            // the download and goes back to the small thumbnail request. Other
                            // statuses do nothing.
                            switch (message.getStatus()) {
                                case 2:
                                    messages.get(position).setStatus(5);
                                    loadImage(message, holder, position);
                                    break;
                                case 4:
                                    /* Open Image Preview here */
                                    new ImagePreviewDialog(activity, ((BitmapDrawable) (holder.imageView.getDrawable())).getBitmap()).show();
                                    break;
                                case 5:
                                    messages.get(position).setStatus(2);
                                    // The tag matches the one loadImage puts on the status-5
                                    // request, so only this message's download is cancelled.
                                    Picasso.with(activity).cancelTag(Long.valueOf(message.getTimestamp()));
                                    loadImage(message, holder, position);
                                    break;
                            }
                        }
                    });
                }
            } else {
                // Direction 0 rows are either the type-5 info text or an ad slot, which loads its
                // ad on bind.
                if (message.getType() == 5) {
                    ((CenterMessageHolder) h).messageText.setText(message.getText());
                }else{
                    AdHolder holder = (AdHolder) h;
                    holder.loadAd();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            ChatMessage message = messages.get(position);
            if (message.getDirection() == -1) {
                if (message.getType() == 2) {
                    return TYPE_RIGHT_MESSAGE;
                } else {
                    return TYPE_RIGHT_IMAGE;
                }
            } else if (message.getDirection() == 1) {
                if (message.getType() == 2) {
                    return TYPE_LEFT_MESSAGE;
                } else {
                    return TYPE_LEFT_IMAGE;
                }
            } else {
                if (message.getType() == 5) {
                    return TYPE_CENTER;
                }else if(message.getType() == 4){
                    return TYPE_AD_SLOT;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        // Reached for direction 0 rows of any other type and after an exception.
        // onCreateViewHolder gives such rows an AdHolder.
        return TYPE_AD;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /*
    Call this method to add new message to the adapter
     */
    public ChatMessage addOrUpdateMessage(int direction, ChatMessage inputMessage, String key, String text, long timestamp, int type) {
        ChatMessage message = inputMessage;
        try {
            // Runs before the message is appended, so any ad slot lands ahead of it and the index
            // stored below still matches the message's final position.
            ensureAdPlacement();
            if (message == null) {
                // A null inputMessage creates a new message; otherwise the given object is updated
                // in place and appended again.
                message = new ChatMessage(text, timestamp, type, direction);
            } else {
                message.setText(text);
                message.setTimestamp(timestamp);
                message.setDirection(direction);
                message.setType(type);
            }
            if (direction == -1) {
                // Only outgoing messages are indexed and start as not sent (-1). The key is what
                // markSent, markReceived and markRead look up later.
                messageIndexByKey.put(key, messages.size());
                message.setStatus(-1);
            }
            messages.add(message);

            notifyItemInserted(messages.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        return message;
    }

    /*
    Mark message as received when the receipt is received.
     */

    public void markReceived(String key) {
        try {
            if (messageIndexByKey == null)
                messageIndexByKey = new HashMap<String, Integer>();
            // Acts only for a non-blank key that is already indexed and whose list entry is not
            // blank. Status 2 makes the row show the received icon.
            if (AppUtils.isNotBlank(key) && messageIndexByKey.containsKey(key) && AppUtils.isNotBlank(messages.get(messageIndexByKey.get(key)))) {
                int i = messageIndexByKey.get(key);
                messages.get(i).setStatus(2);
                notifyItemChanged(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /*
    Mark message as sent when the message has been sent over the network.
     */

    public void markSent(String key) {
        try {
            // Same lookup as markReceived, but sets status 1, the sent icon.
            if (AppUtils.isNotBlank(key)) {
                if (messageIndexByKey == null)
                    messageIndexByKey = new HashMap<String, Integer>();
                if (AppUtils.isNotBlank(key) && messageIndexByKey.containsKey(key) && AppUtils.isNotBlank(messages.get(messageIndexByKey.get(key)))) {
                    int i = messageIndexByKey.get(key);
                    messages.get(i).setStatus(1);
                    notifyItemChanged(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * Same lookup as markSent, but sets status 3, which setStatusIcon draws with the same icon as
     * received.
     */
    public void markRead(String key) {
        try {
            if (AppUtils.isNotBlank(key)) {
                if (messageIndexByKey == null)
                    messageIndexByKey = new HashMap<String, Integer>();
                if (AppUtils.isNotBlank(key) && messageIndexByKey.containsKey(key) && AppUtils.isNotBlank(messages.get(messageIndexByKey.get(key)))) {
                    int i = messageIndexByKey.get(key);
                    messages.get(i).setStatus(3);
                    notifyItemChanged(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * A cancelled upload (0) shares the unsent icon and read (3) the received one, so a recycled
     * holder never keeps the icon of its earlier message.
     */
    private void setStatusIcon(ImageView iv, int status, int type) {

        try {
            // Statuses outside -1 to 3, such as 4 or 5, leave the icon unchanged. Type 3 (image)
            // rows get the variants drawn over media.
            switch (status) {
                case 0:
                case -1:
                    switch (type) {
                        case 3:
                            iv.setImageResource(R.drawable.message_unsent_onmedia);
                            break;
                        default:
                            iv.setImageResource(R.drawable.message_unsent);
                            break;
                    }
                    break;
                case 1:
                    switch (type) {
                        case 3:
                            iv.setImageResource(R.drawable.message_got_receipt_from_server_onmedia);
                            break;
                        default:
                            iv.setImageResource(R.drawable.message_sent);
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (type) {
                        case 3:
                            iv.setImageResource(R.drawable.message_got_read_receipt_from_target_onmedia);
                            break;
                        default:
                            iv.setImageResource(R.drawable.message_received);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }


    /**
     * Clears the key index and the list, and stores the chat id that a retried upload is sent
     * with.
     */
    public void resetConversation(String id){
        chatId = id;
        messageIndexByKey = new HashMap<>();
        messages=new ArrayList<>();
        // The welcome text comes from the "welcome_message" preference, with the string resource
        // as the fallback. It is added with timestamp 0 and type 5, and with direction 0 from the
        // three-argument constructor, so it renders as a centered row.
        messages.add(0, new ChatMessage(AppUtils.getPreference(activity, "welcome_message", activity.getString(R.string.welcome_message)), 0, 5));
        notifyDataSetChanged();
    }

    /**
     * Adopts the given list itself and rebuilds the key index from it. Outgoing messages are keyed
     * by their timestamp as a string, so later mark calls must use that same form of key.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
        messageIndexByKey = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getDirection() == -1) {
                messageIndexByKey.put(messages.get(i).getTimestamp() + "", i);
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<ChatMessage> getMessages() {
        return messages;
    }

    private void ensureAdPlacement(){
        try{
            int upperLimit = Integer.parseInt(AppUtils.getPreference(activity, "nativeAdsUpperLimit", "48"));
            int lowerLimit = Integer.parseInt(AppUtils.getPreference(activity, "nativeAdsLowerLimit", "20"));
            // The first call starts at the upper limit, which defaults to 48.
            if(adInterval == -1){
                adInterval = upperLimit;
            }
            // An ad slot is added when the current list size is a multiple of the interval. The
            // interval then shrinks to three quarters until it reaches the lower limit: with
            // defaults 48 and 20 it goes 48, 36, 27, 20 and stays at 20. The welcome row and
            // earlier slots count toward the size.
            if(adInterval!=-100 && (messages.size()%adInterval)==0) {
                messages.add(new ChatMessage("", 0, 4));
                if(adInterval>lowerLimit)
                    adInterval = (adInterval*3)>>2;
                else
                    adInterval = lowerLimit;
            }
        }catch (Exception e){
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * The cancel layout is drawn as an oval and every other view as a rounded rectangle, over a 40
     * percent black fill.
     */
    private void applyCircleBackground(View v) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(activity.getResources().getColor(R.color.black_40_percent));
        if (v.getId() == R.id.progress_cancel_lay)
            gd.setShape(GradientDrawable.OVAL);
        else
            gd.setShape(GradientDrawable.RECTANGLE);
        // The radius is half the loader height, so the rectangle gets fully rounded ends.
        gd.setCornerRadius(activity.getResources().getDimensionPixelSize(R.dimen.progress_media_loader_height) / 2);
        AppUtils.setViewBackground(v, gd);
    }

    /**
     * Called on bind and on button taps for incoming images. Status 5 fetches the full image
     * tagged for cancelling; status 2 fetches only a tiny preview; status 4 just refreshes the
     * view.
     */
    private void loadImage(final ChatMessage message, final LeftImageHolder holder, final int position) {
        try {
            // The message text is used as the image URL.
            RequestCreator requestCreator = Picasso.with(activity).load(message.getText());
            switch (message.getStatus()) {
                case 5:
                    holder.cancelLayout.setVisibility(View.VISIBLE);
                    holder.downloadLayout.setVisibility(View.GONE);
                    if (AppUtils.isNotBlank(message.getMediaPath()))
                        ImageHelper.getInstance().loadImage(holder.imageView, message.getMediaPath());
                    // Tagging by timestamp lets the download button cancel this request with
                    // Picasso.cancelTag.
                    requestCreator.tag(Long.valueOf(message.getTimestamp()));
                    break;
                case 2:
                    holder.cancelLayout.setVisibility(View.GONE);
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                    if (AppUtils.isNotBlank(message.getMediaPath()))
                        ImageHelper.getInstance().loadImage(holder.imageView, message.getMediaPath());
                    int resizePicasso = Integer.parseInt(AppUtils.getPreference(activity,
                            "image_resize_picasso", "16"));
                    // Defaults to a 16 by 16 preview. The "image_centered" preference, "true" by
                    // default, also center-crops it.
                    requestCreator.resize(resizePicasso, resizePicasso);
                    if ("true".equals(AppUtils.getPreference(activity, "image_centered",
                            "true")))
                        requestCreator.centerCrop();
                    break;
                case 4:
                    holder.cancelLayout.setVisibility(View.GONE);
                    holder.downloadLayout.setVisibility(View.GONE);
                    break;
            }

            // Reusing the current drawable as placeholder and error image keeps the thumbnail
            // visible during and after a failed load.
            if(AppUtils.isNotBlank(holder.imageView.getDrawable())) {
                requestCreator.placeholder(holder.imageView.getDrawable());
                requestCreator.error(holder.imageView.getDrawable());
            }
            requestCreator.into(holder.imageView, new Callback() {
                @Override
                public void onSuccess() {
                    try {
                        // A successful preview load (status 2) is stored as base64 in mediaPath
                        // for later binds. A successful full load hides both buttons and marks the
                        // message loaded (4).
                        if (message.getStatus() == 2) {
                            try {
                                String imageBase64 = ImageHelper.getInstance().encodeDrawable(holder.imageView.getDrawable());
                                if (AppUtils.isNotBlank(imageBase64))
                                    messages.get(position).setMediaPath(imageBase64);
                            } catch (Error e) {
                                e.printStackTrace();
                            }
                        } else {
                            holder.cancelLayout.setVisibility(View.GONE);
                            holder.downloadLayout.setVisibility(View.GONE);
                            messages.get(position).setStatus(4);
                        }
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }

                @Override
                public void onError() {
                    try {
                        // A failed full download goes back to status 2 with the download button
                        // shown. A failed preview leaves the state unchanged.
                        if (message.getStatus() != 2) {
                            holder.cancelLayout.setVisibility(View.GONE);
                            holder.downloadLayout.setVisibility(View.VISIBLE);
                            messages.get(position).setStatus(2);
                        }
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }
}
