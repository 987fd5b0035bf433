// Stand-in for Firebase Cloud Messaging's instance id, a push service that is not served here:
// only the call that ElteNixPushManager makes. The registration id is made once per run; the game
// brings the real one.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike Firebase before a token exists.
     */
    public String getToken() {
        return token;
    }
}
