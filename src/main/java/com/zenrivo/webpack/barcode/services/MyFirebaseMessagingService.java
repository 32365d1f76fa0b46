/*
 * Receives Firebase Cloud Messaging messages and reads the sender along with the "data1" and
 * "data2" entries of the message's data payload.
 */
package com.zenrivo.webpack.barcode.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> dataVal = remoteMessage.getData();
        // Map.get returns null when the payload lacks either key.
        String data1 = dataVal.get("data1");
        String data2 = dataVal.get("data2");
    }
}
