/*
 * A chat message that can be sent between Android components as a Parcel. It holds the text or
 * image location, the time, the status, the type, the direction, a file size and a media path.
 * MessageAdapter reads type and direction to choose a row layout, and reads status to choose icons
 * and buttons. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.syriza.chatr.messages;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class ChatMessage implements Parcelable {
    /**
     * Rebuilds messages from a Parcel through the protected constructor, and makes typed arrays
     * for Parcelable collections.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
    private long timestamp;
    private String text;
    /**
     * The adapter also sets status 0 for an upload that was cancelled, 2 for received, 3 for read,
     * 4 for an image that is loaded and 5 for a download in progress.
     */
    private int status;//-1 means "Not sent", 1 means "Sent"
    private int type;//2 for text, 3 for image, 4 for an ad slot, 5 for an info message
    /**
     * The adapter treats any direction other than -1 or 1, such as the default 0, as a centered
     * info row or an ad row.
     */
    private int direction;//-1 means "From me", 1 means "From them"


    private long fileSize;
    private String mediaPath;

    public ChatMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side would
     * put values into the wrong fields.
     */
    protected ChatMessage(Parcel in) {
        this.timestamp = in.readLong();
        this.text = in.readString();
        this.status = in.readInt();
        this.type = in.readInt();
        this.direction = in.readInt();
        this.fileSize = in.readLong();
        this.mediaPath = in.readString();
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /**
     * Leaves direction at 0, so the adapter shows the message as a center or ad row rather than as
     * a chat bubble.
     */
    public ChatMessage(String text, long timestamp, int type) {
        init(text, timestamp, type, 0);
    }

    public ChatMessage(String text, long timestamp, int type, int direction) {
        init(text, timestamp, type, direction);
    }

    private void init(String text, long timestamp, int type, int direction) {
        this.text = text;
        setTimestamp(timestamp);
        this.type = type;
        this.direction = direction;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Picks the unit as floor(log base 1024 of the size) and rounds to a whole number. For
     * example, 3,000,000 gives unit index 2 and 2.86, which is shown as "3 MB", and 500 gives "500
     * B". Sizes of zero or less return "0".
     */
    public String formatFileSize(){
        String ret = "0";
        if(fileSize<=0)
            return ret;

        String[] fileSizes = new String[]{"B", "KB", "MB", "GB", "TB"};
        int k = 1024;

        int size = (int) (Math.log10(fileSize)/Math.log10(k));
        ret = new DecimalFormat("#,##0").format(fileSize/Math.pow(k,size)) +" "+fileSizes[size];

        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor.
        dest.writeLong(this.timestamp);
        dest.writeString(this.text);
        dest.writeInt(this.status);
        dest.writeInt(this.type);
        dest.writeInt(this.direction);
        dest.writeLong(this.fileSize);
        dest.writeString(this.mediaPath);
    }
}
