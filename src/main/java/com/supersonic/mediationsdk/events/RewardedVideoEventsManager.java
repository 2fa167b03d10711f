package com.supersonic.mediationsdk.events;

import android.content.Context;
import android.text.TextUtils;

import com.supersonic.eventsmodule.DataBaseEventsStorage;
import com.supersonic.eventsmodule.EventData;
import com.supersonic.eventsmodule.EventsSender;
import com.supersonic.eventsmodule.IEventsSenderResultListener;
import com.supersonic.mediationsdk.sdk.GeneralProperties;
import com.supersonic.mediationsdk.utils.GeneralPropertiesWorker;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoEventsManager extends BaseEventsManager {

    private ArrayList<EventData> mLocalEvents;
    // Database handler
    private DataBaseEventsStorage mDbStorage;
    private int mTotalEvents;
    private int mSessionDepth;
    private RewardedVideoEventsFormatter mRVFormatter;

    private String mCurrentPlacement;
    private String mServerUrl;
    private boolean mIsEventsEnabled;
    private int mMaxNumberOfEvents;
    private int mBackupThreshold;
    private boolean mEventsSendInProgress;

    /* Constants */
    private final String DEFAULT_EVENTS_URL = "https://outcome.supersonicads.com/mediation/";

    /* Objects */
    private static RewardedVideoEventsManager mInstance;

    /* CONSTRUCTOR */

    private RewardedVideoEventsManager() {
        initState();
    }

    private RewardedVideoEventsManager(Context context) {
        initState();
        // When start creates the instance through this constructor, the database is already open,
        // so start skips sending stored events.
        mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db");
    }

    private void initState() {
        mIsEventsEnabled = true;
        mMaxNumberOfEvents = 100;
        mSessionDepth = 1;
        mBackupThreshold = 1;
        mLocalEvents = new ArrayList<>();
        mTotalEvents = 0;
        mEventsSendInProgress = false;
        mCurrentPlacement = "";
        mRVFormatter = new RewardedVideoEventsFormatter();
    }

    /* SINGLETON */

    public static RewardedVideoEventsManager getInstance() {
        if (mInstance == null) {
            // This instance has no database until start is called.
            mInstance = new RewardedVideoEventsManager();
        }
        return mInstance;
    }

    /* LOGIC */

    /**
     * This method starts the Events Manager. It is called in the application start
     *
     * @param context context used for the database and the stored settings
     */
    synchronized public void start(final Context context) {
        if (RewardedVideoEventsManager.mInstance == null) {
            RewardedVideoEventsManager.mInstance = new RewardedVideoEventsManager(context);
        }
        RewardedVideoEventsManager.getInstance().mInstance.mServerUrl = SupersonicUtils.getDefaultRVEventsURL(context, DEFAULT_EVENTS_URL);

        // Get RV events stored in the DB and send them, only when the DB is opened here
        if (RewardedVideoEventsManager.getInstance().mInstance.mDbStorage == null) {
            // Stored events are sent only when the database is opened here, that is, on an
            // instance first made by getInstance.
            RewardedVideoEventsManager.getInstance().mInstance.mDbStorage = new DataBaseEventsStorage(context, "supersonic_sdk.db");
            if (!mEventsSendInProgress) {
                // Last application GeneralProperties.
                final JSONObject generalProperties = SupersonicUtils.getGeneralProperties(context);

                // Latest database event timestamp
                final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");

                ArrayList<EventData> tempDBEvents = RewardedVideoEventsManager.getInstance().mInstance.mDbStorage.loadEvents("RV");

                if (tempDBEvents.size() > 0) {
                    // Data is formatted and sent.
                    mEventsSendInProgress = true;

                    // Open a new event formatter if needed.
                    if (RewardedVideoEventsManager.getInstance().mInstance.mRVFormatter == null) {
                        RewardedVideoEventsManager.getInstance().mInstance.mRVFormatter = new RewardedVideoEventsFormatter();
                    }
                    String dataToSend = RewardedVideoEventsManager.getInstance().mInstance.mRVFormatter.format(tempDBEvents, generalProperties);

                    new EventsSender(new IEventsSenderResultListener() {
                        @Override
                        public void onEventsSenderResult(final boolean result) {
                            if (result) {
                                // On failure the stored events stay in the database for a later
                                // send.
                                mDbStorage.clearEvents("RV", latestEventTimestamp);
                            }
                            mEventsSendInProgress = false;
                        }
                    }).execute(dataToSend, RewardedVideoEventsManager.getInstance().mInstance.mServerUrl);
                }
            }
        }

        // Collect the general properties on the looper thread.
        SuperLooper.getLooper().post(new GeneralPropertiesWorker(context));
    }

    /**
     * Set the number of local events at which they are backed up to the database.
     *
     * @param backupThreshold - minimum number of local events to back up
     */
    public void setBackupThreshold(int backupThreshold) {
        // Zero or negative values are ignored and the previous threshold is kept.
        if (backupThreshold > 0) {
            mBackupThreshold = backupThreshold;
        }
    }

    /**
     * Set the number of logged events at which the events are sent together
     *
     * @param maxNumberOfEvents - number of events that triggers sending
     */
    public void setMaxNumberOfEvents(int maxNumberOfEvents) {
        // Zero or negative values are ignored and the previous limit is kept.
        if (maxNumberOfEvents > 0) {
            mMaxNumberOfEvents = maxNumberOfEvents;
        }
    }

    public void setEventsUrl(String eventsUrl, Context context) {
        // An empty or null URL is ignored; otherwise it is used at once and also saved through the
        // context.
        if (!TextUtils.isEmpty(eventsUrl)) {
            mServerUrl = eventsUrl;
            SupersonicUtils.saveDefaultRVEventsURL(context, eventsUrl);
        }
    }

    /**
     * Enables or disables the logging of events.
     */
    public void setIsEventsEnabled(boolean isEnabled) {
        this.mIsEventsEnabled = isEnabled;
    }

    synchronized public void log(EventData eventData) {

        if (eventData != null && this.mIsEventsEnabled) {
            // The depth is stamped before the increment below, so an event 6 from "Mediation"
            // still carries the old session depth.
            eventData.addToAdditionalData("sessionDepth", mSessionDepth);

            // Events 2 and 10 carry the placement and set the current one; other events get the current placement added
            if (eventData.getEventId() == 2 || eventData.getEventId() == 10) {
                String placement = null;
                try {
                    JSONObject additionalData = new JSONObject(eventData.getAdditionalData());
                    placement = additionalData.optString("placement");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the data is not valid JSON, placement stays null and the current placement is
                // cleared.
                setCurrentPlacement(placement);
            } else if (!TextUtils.isEmpty(mCurrentPlacement)) {
                eventData.addToAdditionalData("placement", mCurrentPlacement);
            }

            mLocalEvents.add(eventData);
            mTotalEvents++;

            // Without a database (instance from getInstance before start), events only pile up in
            // memory and are never sent or backed up.
            if (mDbStorage != null) {
                if (shouldSendEvents(eventData)) {
                    // While a send is in progress the new event stays in mLocalEvents; the
                    // database backup branch is not tried either, because it only runs when
                    // shouldSendEvents is false.
                    if (!mEventsSendInProgress) {

                        // Snapshot the local events and clear the list, so events logged while the
                        // send runs collect in mLocalEvents and the callback can re-save exactly
                        // this batch on failure.
                        ArrayList<EventData> tempLocalEvents = new ArrayList<>(mLocalEvents);
                        mLocalEvents.clear();

                        // Latest database event timestamp
                        final long latestEventTimestamp = mDbStorage.getLatestEventTimestamp("RV");

                        // Events from database.
                        ArrayList<EventData> tempDBEvents = mDbStorage.loadEvents("RV");
                        ArrayList<EventData> tempCombinedEvents = new ArrayList<>(tempLocalEvents);
                        tempCombinedEvents.addAll(tempDBEvents);

                        if (tempCombinedEvents.size() > 0) {
                            // Data is formatted and sent.
                            mEventsSendInProgress = true;
                            String dataToSend = mRVFormatter.format(tempCombinedEvents, GeneralProperties.getProperties().toJSON());
                            new EventsSender(new IEventsSenderResultListener() {
                                @Override
                                public void onEventsSenderResult(final boolean result) {
                                    if (result) {
                                        mDbStorage.clearEvents("RV", latestEventTimestamp);

                                        ArrayList<EventData> tempList = mDbStorage.loadEvents("RV");
                                        // mTotalEvents counts events in the database plus in
                                        // memory, so after a successful send it restarts from what
                                        // is left, including events logged during the send.
                                        mTotalEvents = tempList.size() + mLocalEvents.size();
                                    } else {
                                        // On failure only the snapshot is saved; the database
                                        // events were never cleared, so they are all sent again
                                        // with the next batch.
                                        mDbStorage.saveEvents(tempLocalEvents, "RV");
                                    }
                                    mEventsSendInProgress = false;
                                }
                            }).execute(dataToSend, mServerUrl);
                        }
                    }
                } else if (shouldBackupEventsToDb(mLocalEvents)) {
                    mDbStorage.saveEvents(mLocalEvents, "RV");
                    mLocalEvents.clear();
                }
            }

            /* Session Depth Increase */
            if (eventData.getEventId() == 6 && "Mediation".equals(getProviderNameForEvent(eventData))) {
                mSessionDepth++;
            }
        }
    }

    /**
     * Decide when to send events - on event 14, on event 6 from "Mediation" or when total events number reaches the maximum limit
     *
     * @param currentEvent the event just logged
     * @return If we should send events
     */
    private boolean shouldSendEvents (EventData currentEvent) {
        // && binds tighter than ||, so any one of the three conditions triggers a send.
        // mTotalEvents already includes the current event, incremented before this check.
        return  ((currentEvent.getEventId() == 14) ||
                 ((currentEvent.getEventId() == 6) && "Mediation".equals(getProviderNameForEvent(currentEvent)) ||
                // When max number of events reached
                (mTotalEvents >= mMaxNumberOfEvents)));
    }

    /**
     * @param events temporary array list
     * @return If we should back up the events to the database
     */
    private boolean shouldBackupEventsToDb(ArrayList<EventData> events) {
        boolean result;
        if (events != null) {
            // With the default threshold of 1, every event that does not trigger a send is written
            // to the database at once.
            result = (events.size() >= mBackupThreshold);
        } else {
            result = false;
        }
        return result;
    }

    private void setCurrentPlacement(String placement) {
        if (TextUtils.isEmpty(placement)) {
            // Null and empty both become "", which the isEmpty check in log treats the same way.
            mCurrentPlacement = "";
        } else {
            mCurrentPlacement = placement;
        }
    }

}
