/*
 * Keeps three per-user records in maps keyed by the id given to setActiveUser: a DataStorage, a
 * MetricsStorage and a SessionTracker. Most methods forward to the records of the active id, so
 * setActiveUser must run first, or the lookup returns null and the call throws. An entry under the
 * empty-string key holds an anonymous user; setActiveUser moves it to the first named id, and
 * renameUser moves all three records between keys. Full metrics storages can be swapped out by
 * rotateMetricsStorage, queued on the DataStorage by queueMetrics, and written out by saveMetrics.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.logic.session.SessionData;
import com.eltenix.core.logic.session.SessionTracker;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.extensions.CallbackExecutor;
import com.eltenix.core.utils.extensions.JsonCallback;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Internal class for manage multiuser storage
 */
public class UserManager implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 5L;
    /**
     * Null until setActiveUser first runs, and "" for the anonymous user. This is only the map
     * key; each record stores its own user id, which may be a resolved advertiser or device id.
     */
    private String activeUserId;
    /**
     * Keyed like activeUserId, and kept in step with the other two maps by setActiveUser,
     * renameUser and the put methods.
     */
    private HashMap<String, DataStorage> dataStorages = new HashMap<String, DataStorage>();
    private HashMap<String, MetricsStorage> metricsStorages = new HashMap<String, MetricsStorage>();
    private HashMap<String, SessionTracker> sessionTrackers = new HashMap<String, SessionTracker>();
    private String deviceToken;
    private String appId;
    private boolean initialized;

    public UserManager() {
    }

    public final String getActiveUserId() {
        return activeUserId;
    }

    public final void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public final void setCurrentLevel(int level) {
        dataStorages.get(activeUserId).setCurrentLevel(level);
    }

    public final SessionData getCurrentSession() {
        return sessionTrackers.get(activeUserId).getCurrentSession();
    }

    public final void markInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Sets the level on both the data and the metrics record, with no resources and no shift
     * (compare setLevelWithResources).
     */
    public final void setLevel(int level) {
        dataStorages.get(activeUserId).setLevel(level);
        metricsStorages.get(activeUserId).setLevel(level, null, false);
        CoreLog.i("ElteNix", "Set level " + level + " on user '" + activeUserId + "'");
    }

    public final int getLevel() {
        return dataStorages.get(activeUserId).getLevel();
    }

    public final int getMetricsCount() {
        // This is the only forwarding getter that checks for a missing active user; before
        // setActiveUser it returns 0.
        return activeUserId != null ? metricsStorages.get(activeUserId).size() : 0;
    }

    public final boolean addMetric(Metric metric, int level) {
        return metricsStorages.get(activeUserId).addMetric(level, metric);
    }

    public final String getAppId() {
        return appId;
    }

    public final String getPrevUserId() {
        return dataStorages.get(activeUserId).getPrevUserId();
    }

    public final String getDeviceToken() {
        return deviceToken;
    }

    public final String getUserId() {
        return dataStorages.get(activeUserId).getUserId();
    }

    /**
     * Puts a fresh storage at the current level in place of the full one, then passes the full one
     * to copyEndLevelResources so state carries over. The new storage also takes the data record's
     * user and previous ids. The caller gets the full storage, which is no longer reachable from
     * the map.
     */
    public final MetricsStorage rotateMetricsStorage() {
        MetricsStorage filledStorage = metricsStorages.get(activeUserId);
        MetricsStorage metricsStorage = new MetricsStorage(getLevel());
        metricsStorages.put(activeUserId, metricsStorage);
        metricsStorage.copyEndLevelResources(getLevel(), filledStorage);
        metricsStorage.setUserId(getUserId());
        metricsStorage.setPrevUserId(dataStorages.get(activeUserId).getPrevUserId());

        return filledStorage;
    }

    public final DataStorage getDataStorage() {
        return dataStorages.get(activeUserId);
    }

    public final boolean isFirstSession() {
        return dataStorages.get(activeUserId).isFirstSession();
    }

    public final boolean isLevelCompleted(int level) {
        return dataStorages.get(activeUserId).isLevelCompleted(level);
    }

    public final boolean hasActiveUser() {
        return activeUserId != null;
    }

    public final int getUserCount() {
        return dataStorages.size();
    }

    public final boolean hasOpenSessions() {
        return sessionTrackers.get(activeUserId).hasOpenSessions();
    }

    public final boolean isInitialized() {
        return initialized;
    }

    public final void startSession(final int level) {
        sessionTrackers.get(activeUserId).startSession(level);
    }

    public final void endSession(final int level) {
        sessionTrackers.get(activeUserId).endSession(level);
    }

    public final void recordBought(final int bought, final int balance, final String tag) {
        metricsStorages.get(activeUserId).upBought(bought, balance, tag);
    }

    public final void recordSpend(final int spend, final int balance, final String tag) {
        metricsStorages.get(activeUserId).upSpend(spend, balance, tag);
    }

    public final void recordEarned(final int earned, final int balance, final String tag) {
        metricsStorages.get(activeUserId).upEarned(earned, balance, tag);
    }

    public final void setAppId(final String appId) {
        this.appId = appId;
    }

    /**
     * Resolve current user id to use it in metrics as main or prev user ids
     * @param userId user id
     * @return effective user id
     */
    private static String resolveUserId(final String userId) {
        // Falls back from the given id, to the advertiser id, to the device id, and treats an
        // empty string as missing. So resolveUserId(null) with no advertiser id returns the device
        // id. The last step needs SDKClient's context.
        String resolveId = userId;
        // if provided user id is empty - use advertiser ID
        if (resolveId == null || resolveId.length() == 0) {
            resolveId = DeviceUtils.getAdvertiserID();
        }

        // if there is no one, use device id
        if (resolveId == null || resolveId.length() == 0) {
            resolveId = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
        }

        return resolveId;
    }

    /**
     * Set advertiser id instead of provided at method setActiveUser()
     */
    private void syncAdvertiserId() {
        // Acts only for the anonymous user. Once DeviceUtils.CurrentAdId is known and differs from
        // the stored id, ignoring case, all three records take it as their user id, and the old id
        // becomes the previous id. Needs a non-null activeUserId.
        if (activeUserId.equals("")) {
            DataStorage dataStorage = dataStorages.get(activeUserId);
            MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
            SessionTracker sessionTracker = sessionTrackers.get(activeUserId);

            String userId = dataStorage.getUserId();
            String advertiserId = DeviceUtils.CurrentAdId;

            if (advertiserId != null && userId != null && !userId.equalsIgnoreCase(advertiserId)) {
                dataStorage.setUserId(advertiserId);
                dataStorage.setPrevUserId(userId);

                metricsStorage.setUserId(advertiserId);
                metricsStorage.setPrevUserId(userId);

                sessionTracker.setUserId(advertiserId);
                sessionTracker.setPrevUserId(userId);
            }
        }
    }

    // load user data and apply gender and age from it
    private final void loadUserData() {
        // The callback runs through CallbackExecutor, so gender and age are applied whenever the
        // response arrives, not before this method returns. optString gives an empty string for a
        // missing key. A missing gender is then sent as Unknown, and a missing birthday ends in
        // the caught parse exception.
        CallbackExecutor.getInstance().execute(new JsonCallback() {

            @Override
            public void onResponse(JSONObject response) {

                String gender = response.optString("gender");
                String birthday = response.optString("birthday");

                if (gender != null) {
                    Gender genderEnum = Gender.Unknown;
                    // Matching is exact and case-sensitive. Any other value, such as "Male", maps
                    // to Unknown.
                    if  (gender.equals("male")) {
                        genderEnum = Gender.Male;
                    } else if(gender.equals("female")) {
                        genderEnum = Gender.Female;
                    }

                    SDKClient.getInstance().gender(genderEnum);
                }

                if (birthday != null)
                {
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

                    try {
                        // Removing backslashes lets escaped slashes parse, so "12\/01\/1990"
                        // becomes "12/01/1990". A parse failure is only printed, and no age is
                        // set.
                        Date date = formatter.parse(birthday.replace("\\", ""));

                        SDKClient.getInstance().age(calculateAge(date));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Calculate user age by date
     * @param date by which user age calculates
     * @return user age
     */
    private static int calculateAge(final Date date) {
        int age;
        Calendar birthCalendar = Calendar.getInstance();
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date());
        birthCalendar.setTime(date);

        // This is the year difference, minus one if the birthday's month and day are not reached yet.
        // For a birth on Dec 1 1990 checked on Jun 1 2024: 34 - 1 = 33.
        age = nowCalendar.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR);

        // Packing month*100+day orders dates within a year, because a day never reaches 100.
        // Calendar.MONTH counts from 0 on both sides, so the order holds. On the birthday itself
        // the two values are equal and there is no decrement.
        if (nowCalendar.get(Calendar.MONTH) * 100 + nowCalendar.get(Calendar.DAY_OF_MONTH)
                < birthCalendar.get(Calendar.MONTH) * 100 + birthCalendar.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }

    /**
     * Changing current working user ID
     * @param userId user id
     */
    public final void setActiveUser(final String userId) {
        // Switches users when none is active, or when a non-null id differs from the current one
        // ignoring case. Passing the same id in any letter case takes the refresh branch and keeps
        // the stored spelling.
        if (activeUserId == null || (!activeUserId.equalsIgnoreCase(userId) && userId != null)) {
            activeUserId = userId;

            // Moves the anonymous records to the new id when it has none of its own. The resolved
            // anonymous id becomes the previous id, which links earlier metrics to the named user.
            // All three "" entries must exist together.
            if (dataStorages.get("") != null && dataStorages.get(userId) == null) {
                DataStorage dataStorage = dataStorages.get("");
                MetricsStorage metricsStorage = metricsStorages.get("");
                SessionTracker sessionTracker = sessionTrackers.get("");

                dataStorage.setPrevUserId(dataStorage.getUserId());
                metricsStorage.setPrevUserId(dataStorage.getUserId());
                sessionTracker.setPrevUserId(dataStorage.getUserId());

                dataStorage.setUserId(userId);
                metricsStorage.setUserId(userId);
                sessionTracker.setUserId(userId);

                dataStorages.remove("");
                metricsStorages.remove("");
                sessionTrackers.remove("");

                dataStorages.put(userId, dataStorage);
                metricsStorages.put(userId, metricsStorage);
                sessionTrackers.put(userId, sessionTracker);
            }

            // The DataStorage is created before the other two records because their prevUserId
            // comes from getPrevUserId(). That call reads the data record under activeUserId,
            // which was already set above.
            if (dataStorages.get(userId) == null) {
                DataStorage dataStorage = new DataStorage();
                dataStorage.setUserId(resolveUserId(userId));
                dataStorage.setPrevUserId(resolveUserId(null));
                dataStorages.put(userId, dataStorage);
            }

            if (metricsStorages.get(userId) == null) {
                MetricsStorage metricsStorage = new MetricsStorage();
                metricsStorage.setUserId(resolveUserId(userId));
                if (activeUserId != null) {
                    metricsStorage.setPrevUserId(getPrevUserId());
                }
                metricsStorages.put(userId, metricsStorage);
            }

            if (sessionTrackers.get(userId) == null) {
                SessionTracker sessionTracker = new SessionTracker();
                sessionTracker.setUserId(resolveUserId(userId));
                if (activeUserId != null) {
                    sessionTracker.setPrevUserId(getPrevUserId());
                }
                sessionTrackers.put(userId, sessionTracker);
            }
            CoreLog.i("ElteNix", "Set active userId to " + userId);
            DataStorage dataStorage = dataStorages.get(activeUserId);
            // set user creation timestamp if not set yet
            if (dataStorage.getCreationTime() == 0 && !activeUserId.equals("")) {
                dataStorage.setCreationTime(DeviceUtils.getCurrentUnixTime());
            }

            // The advertiser id is synced before user info is built and queued storages are
            // written, so both carry the current ids.
            syncAdvertiserId();
            sendUserInfo();
            saveMetrics();
        } else {
            syncAdvertiserId();
            saveMetrics();
            DataStorage dataStorage = dataStorages.get(activeUserId);
            // Dividing by 24*60*60 turns the times into day numbers. For example, a last sync at
            // 86399 is day 0 and now at 86400 is day 1, so the info is sent again. A record that
            // was never synced has time 0, so any later day triggers a send.
            long lastValue = dataStorage.getLastSyncTime() / (24 * 60 * 60);
            long currentValue = DeviceUtils.getCurrentUnixTime() / (24 * 60 * 60);
            if (currentValue > lastValue) {
                // add user info
                sendUserInfo();
                // load user data to detect his gender, age
                loadUserData();
            }
        }
    }

    /**
     * Write current user metrics data
     */
    public final void saveMetrics() {
        // Reads the queue size once and polls that many storages. Each one is stamped with the
        // data record's current ids before writing, so queued storages pick up any rename or
        // advertiser sync. The context and storage path are read even when there is no data
        // record, so getNetworkStorage() must not return null.
        DataStorage dataStorage = dataStorages.get(activeUserId);
        Context context = SDKClient.getInstance().getContext();
        String storageUrl = SDKClient.getInstance().getNetworkStorage().getStoragePath();
        if (dataStorage != null) {
            int userStorageSize = dataStorage.getQueueSize();
            for (int i = 0; i < userStorageSize; i++)
            {
                MetricsStorage metricsStorage = dataStorage.pollMetricsStorage();
                metricsStorage.setUserId(dataStorage.getUserId());
                metricsStorage.setPrevUserId(dataStorage.getPrevUserId());
                MetricsWriter.write(context, storageUrl, metricsStorage);
            }
        }
    }

    /**
     * Add metrics info to metrics storage
     */
    private void sendUserInfo() {
        // Adds application, device and user info metrics at the current level, then records the
        // sync time that setActiveUser compares by day. Last, it asks SDKClient to send buffered
        // events. The anonymous user is reported under CurrentAdId, or under the device id when
        // that is null, with creation time 0.
        Context context = SDKClient.getInstance().getContext();

        // set application info
        addMetric(new ApplicationInfo(context), getLevel());
        // set device info
        addMetric(new DeviceInfo(context), getLevel());
        // set user info
        if (activeUserId.equals("")) {
            String advertiserId =
                    (DeviceUtils.CurrentAdId == null) ? DeviceUtils.getDeviceId(context) : DeviceUtils.CurrentAdId;
            addMetric(new UserInfo(context, advertiserId, 0), getLevel());
        } else {
            addMetric(new UserInfo(context, activeUserId,
                            dataStorages.get(activeUserId).getCreationTime()), getLevel());
        }

        long currentTime = DeviceUtils.getCurrentUnixTime();
        dataStorages.get(activeUserId).setLastSyncTime(currentTime);
        SDKClient.getInstance().sendBufferedEvents();
    }

    public final void queueMetrics(MetricsStorage metricsStorage) {
        DataStorage dataStorage = dataStorages.get(activeUserId);
        // Caps the queue at 100: a full queue drops its oldest entry first, so 100 stays 100 after
        // the add.
        if (dataStorage.getQueueSize() >= 100) {
            dataStorage.dropOldestMetrics();
        }
        dataStorage.addMetricsStorage(metricsStorage);
    }

    /**
     * Rename user of certain Metrics Storage, SessionTracker and DataStorage
     * entities by changing used user Id
     * @param prevUserId user id, which will be changed
     * @param curUserId new user id
     */
    public final void renameUser(final String prevUserId, final String curUserId) {
        // Each record that exists under prevUserId moves to curUserId and replaces any record
        // already there. Its stored id becomes its previous id. prevUserId must not be null,
        // because of the equals check below.
        DataStorage dataStorage = dataStorages.get(prevUserId);
        MetricsStorage metricsStorage = metricsStorages.get(prevUserId);
        SessionTracker sessionTracker = sessionTrackers.get(prevUserId);

        if (dataStorage != null) {
            dataStorages.remove(prevUserId);
            dataStorages.put(curUserId, dataStorage);

            dataStorage.setPrevUserId(dataStorage.getUserId());
            dataStorage.setUserId(curUserId);

            if (dataStorage.getCreationTime() == 0) {
                dataStorage.setCreationTime(DeviceUtils.getCurrentUnixTime());
            }
        }

        if (metricsStorage != null) {
            metricsStorages.remove(prevUserId);
            metricsStorages.put(curUserId, metricsStorage);

            metricsStorage.setPrevUserId(metricsStorage.getUserId());
            metricsStorage.setUserId(curUserId);
        }

        if (sessionTracker != null) {
            sessionTrackers.remove(prevUserId);
            sessionTrackers.put(curUserId, sessionTracker);

            sessionTracker.setPrevUserId(sessionTracker.getUserId());
            sessionTracker.setUserId(curUserId);
        }

        // The active key follows the rename; otherwise later forwarding calls would find no
        // records.
        if (prevUserId.equals(activeUserId)) {
            activeUserId = curUserId;
        }

        // User info is sent only when a data record was moved, and it uses the level stored under
        // the new key.
        if (dataStorage != null) {
            addMetric(new UserInfo(SDKClient.getInstance().getContext(), curUserId, dataStorage.getCreationTime()),
                    dataStorages.get(curUserId).getLevel());
            SDKClient.getInstance().sendBufferedEvents();

            CoreLog.i("ElteNix", "User '" + prevUserId + "' renamed to '" + curUserId + "'");
        }
    }

    @Override
    public String toString() {
        // Only the data records are listed; the metrics records and session trackers are not.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("ActiveUserId: " + activeUserId);

        Iterator<Map.Entry<String, DataStorage>> it = dataStorages.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DataStorage> pair = it.next();
            DataStorage dataStorage = pair.getValue();
            stringBuilder.append("\n\tDataStorage: ");
            stringBuilder.append("\n\t\t" + dataStorage.toString());
        }

        return stringBuilder.toString();
    }

    /**
     * A null tag stores the record under the anonymous "" key. An empty user id is filled with the
     * resolved id. An empty previous id is filled only for named users, so the anonymous record
     * can keep an empty one.
     */
    public final void putMetricsStorage(final String tag, final MetricsStorage metricsStorage) {
        String userId = tag == null ? "" : tag;

        if (metricsStorage.getUserId() == null || metricsStorage.getUserId().length() == 0) {
            metricsStorage.setUserId(resolveUserId(userId));
        }

        if (userId.length() > 0) {
            if (metricsStorage.getPrevUserId() == null || metricsStorage.getPrevUserId().length() == 0) {
                metricsStorage.setPrevUserId(resolveUserId(null));
            }
        }

        metricsStorages.put(userId, metricsStorage);
    }

    /**
     * Fills ids by the same rules as putMetricsStorage, for the data record.
     */
    public final void putDataStorage(final String tag, final DataStorage dataStorage) {
        String userId = tag == null ? "" : tag;

        if (dataStorage.getUserId() == null || dataStorage.getUserId().length() == 0) {
            dataStorage.setUserId(resolveUserId(userId));
        }

        if (userId.length() > 0) {
            if (dataStorage.getPrevUserId() == null || dataStorage.getPrevUserId().length() == 0) {
                dataStorage.setPrevUserId(resolveUserId(null));
            }
        }

        dataStorages.put(userId, dataStorage);
    }

    /**
     * Fills ids by the same rules as putMetricsStorage, for the session tracker.
     */
    public final void putSessionTracker(final String tag, final SessionTracker sessionTracker) {
        String userId = tag == null ? "" : tag;
        if (sessionTracker.getUserId() == null || sessionTracker.getUserId().length() == 0) {
            sessionTracker.setUserId(resolveUserId(userId));
        }

        if (userId.length() > 0) {
            if (sessionTracker.getPrevUserId() == null || sessionTracker.getPrevUserId().length() == 0) {
                sessionTracker.setPrevUserId(resolveUserId(null));
            }
        }

        sessionTrackers.put(userId, sessionTracker);
    }

    /**
     * Matches through each record's hasUserId rather than the map keys, so a resolved or renamed
     * id can match even when it is not a key.
     */
    public final boolean containsUserId(final String userId) {
        boolean result = false;
        Iterator<DataStorage> it = dataStorages.values().iterator();

        while (it.hasNext()) {
            DataStorage storage = it.next();
            if (storage.hasUserId(userId)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public final void refreshDataStorage(final boolean selected) {
    }

    public final void setLevelWithResources(final int level, final HashMap<String, Integer> resources,
                                            final boolean shift) {
        // Unlike setLevel, this passes the resources and shift to the metrics storage, and it logs
        // nothing.
        dataStorages.get(activeUserId).setLevel(level);
        metricsStorages.get(activeUserId).setLevel(level, resources, shift);
    }
}
