package im.getsocial.sdk.core.gcm;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.List;

/**
 * A push notification payload. The field order in writeToParcel must match the Parcel constructor.
 */
public class NotificationObject implements Parcelable {
    public static final Creator<NotificationObject> CREATOR = new Creator<NotificationObject>() {
        @Override
        public NotificationObject createFromParcel(Parcel parcel) {
            return new NotificationObject(parcel);
        }

        @Override
        public NotificationObject[] newArray(int size) {
            return new NotificationObject[size];
        }
    };
    private String guid;
    private String message;
    private String actions;
    private String userGuid;
    private long timestamp;
    private long counter;

    /**
     * Init NotificationObject with a JSON message
     *
     * @param message the JSON message
     */
    public NotificationObject(String message) {
        try {
            JsonObject jsonObject = GsonHelper.parseToJsonObject(message);
            this.guid = jsonObject.get("g_nid").getAsString();
            this.message = jsonObject.getAsJsonObject("aps").get("alert").getAsString();
            this.userGuid = jsonObject.get("uid").getAsString();
            // "a" is optional and defaults to an empty string, which getActions turns into an
            // empty list.
            this.actions = GsonHelper.asString(jsonObject.get("a"), "");
            this.timestamp = jsonObject.get("ts").getAsLong();

            // "upn" holds a JSON object encoded as a string. The counter is the entry for this
            // build's API version.
            JsonObject unreadCounterObject = GsonHelper.parseToJsonObject(jsonObject.get("upn").getAsString());
            this.counter =unreadCounterObject.get(GetSocialBuildConfig.API_VERSION).getAsLong();
        } catch (ParsingException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Intent extras use different keys from the JSON payload: "message" instead of aps.alert, and
     * "unc" instead of "upn".
     */
    public NotificationObject(Intent intent) {
        this.guid = intent.getStringExtra("g_nid");
        this.message = intent.getStringExtra("message");
        this.userGuid = intent.getStringExtra("uid");
        this.actions = intent.getStringExtra("a");
        try {
            this.timestamp = Long.parseLong(intent.getStringExtra("ts"));
        } catch (NumberFormatException e) {
        }
        try {
            JsonObject unreadCounterObject = GsonHelper.parseToJsonObject(intent.getStringExtra("unc"));
            this.counter = unreadCounterObject.get(GetSocialBuildConfig.API_VERSION).getAsLong();
        } catch (Exception e) {
        }
    }

    public NotificationObject(Parcel in) {
        // The read order must mirror writeToParcel exactly.
        this.guid = in.readString();
        this.message = in.readString();
        this.userGuid = in.readString();
        this.actions = in.readString();
        this.timestamp = in.readLong();
        this.counter = in.readLong();
    }

    /**
     * Check if the NotificationObject is valid
     *
     * @return true if the NotificationObject is consistent, otherwise return false
     */
    public boolean isValid() {
        // Timestamp and counter are not checked, so 0 still counts as valid.
        return guid != null && message != null && userGuid != null;
    }

    /**
     * The unique ID of the notification
     *
     * @return ID of the notification
     */
    public String getGuid() {
        return guid;
    }

    /**
     * The text message sent with this notification
     *
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * The unique ID of the user of the notification
     *
     * @return the user ID
     */
    public String getUserGuid() {
        return userGuid;
    }

    /**
     * List of the actions contained in the notification.
     *
     * @return list of actions if there are any otherwise an empty list
     */
    public List<NotificationAction> getActions() {
        // The actions string is parsed again on every call, so each call returns new action
        // instances.
        return NotificationAction.parse(this.userGuid, this.actions);
    }

    /**
     * The timestamp of the notification
     *
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the notification counter
     */
    public long getCounter() {
        return counter;
    }

    /**
     * Perform the actions which the notification contains.
     */
    public void performActions() {
        // Actions run in the order they appear in the payload.
        for (NotificationAction action : getActions()) {
            action.perform();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor.
        parcel.writeString(this.guid);
        parcel.writeString(this.message);
        parcel.writeString(this.userGuid);
        parcel.writeString(this.actions);
        parcel.writeLong(this.timestamp);
        parcel.writeLong(this.counter);
    }
}
