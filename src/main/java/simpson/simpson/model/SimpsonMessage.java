/*
 * A message record serialised two ways: the database maps its fields, and Parcelable carries it
 * inside intents such as the notification's tap intent. The four-argument constructor stamps
 * createdOn with the current time, which is what the list sorts by, and setDeletedOn stamps the
 * time of deletion. writeToParcel and CREATOR must handle the same fields in the same order, or
 * every field after the first mismatch reads wrong.
 */
package simpson.simpson.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message under users/<uid>/messages. The database maps it by its fields, the type by name.
 */
public class SimpsonMessage implements Parcelable {

    /**
     * Parcelled by name, so renaming a constant makes Type.valueOf in CREATOR throw
     * IllegalArgumentException for a name written before the rename.
     */
    public enum Type {
        URL, TAB_URL, TEXT, USER_INPUT, IMAGE_URL, IMAGE_BIN
    }

    private String title;
    private String content;
    private Type type;
    private String favIconUrl;
    private String pageUrl;
    private String linkUrl;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis.
     */
    private long createdOn;
    /**
     * A boxed Long, so a message not deleted holds null here, and writeValue/readValue carry that
     * null through the parcel.
     */
    private Long deletedOn;

    /** For the database. */
    public SimpsonMessage() {
    }

    public SimpsonMessage(String title, String content, Type type, String favIconUrl) {
        this.title = title;
        this.content = content;
        this.type = type;
        this.favIconUrl = favIconUrl;
        this.createdOn = System.currentTimeMillis();
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Type getType() {
        return type;
    }

    public String getFavIconUrl() {
        return favIconUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setDeletedOn() {
        deletedOn = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(content);
        // The type goes as its name, and a null type as a null string, so CREATOR can restore an
        // absent type as null.
        out.writeString(type == null ? null : type.name());
        out.writeString(favIconUrl);
        out.writeString(pageUrl);
        out.writeString(linkUrl);
        out.writeLong(createdOn);
        // writeValue writes a type marker before the value, which is how a null survives; it is
        // written last and read last in CREATOR.
        out.writeValue(deletedOn);
    }

    public static final Creator<SimpsonMessage> CREATOR = new Creator<SimpsonMessage>() {
        @Override
        public SimpsonMessage createFromParcel(Parcel in) {
            SimpsonMessage message = new SimpsonMessage();
            message.title = in.readString();
            message.content = in.readString();
            String type = in.readString();
            message.type = type == null ? null : Type.valueOf(type);
            message.favIconUrl = in.readString();
            message.pageUrl = in.readString();
            message.linkUrl = in.readString();
            message.createdOn = in.readLong();
            // Long's own class loader is enough to read a boxed Long back.
            message.deletedOn = (Long) in.readValue(Long.class.getClassLoader());
            return message;
        }

        @Override
        public SimpsonMessage[] newArray(int size) {
            return new SimpsonMessage[size];
        }
    };
}
