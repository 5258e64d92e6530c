/*
 * Receives each new Firebase messaging token and discards it without storing it.
 */
package com.melleza.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String refreshedToken) {


    }
}
