package com.cyvetix.pdfsplitter;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Passes the current InstanceID token on.
     */
    @Override
    public void onTokenRefresh() {
        // The fetched token is discarded once sendRegistrationToServer returns. Nothing is stored
        // or sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(token);
    }

    /**
     * Receives the current token; does nothing with it.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
