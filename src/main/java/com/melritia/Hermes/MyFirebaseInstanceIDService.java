/*
 * Receives Firebase token refreshes and passes the new token to Hermes.onRegistered, which drops
 * it if the Hermes service is not running yet.
 */
package com.melritia.Hermes;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        Hermes.onRegistered(this, FirebaseInstanceId.getInstance().getToken());
    }
}
