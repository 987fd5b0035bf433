/*
 * Records the given user id and creation time, plus the ANDROID_ID that DeviceUtils reads when the
 * metric is built, under the code userInfo.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

/**
 * The user's id and creation time, with the device it plays on
 */
public final class UserInfo extends Metric {

    private static final long serialVersionUID = 1L;

    public UserInfo(final Context context, final String userId, final long creationTime) {
        super("userInfo");
        put("userId", userId);
        put("creationTime", creationTime);
        put("deviceId", DeviceUtils.getDeviceId(context));
    }
}
