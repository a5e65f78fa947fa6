/*
 * Receives Firebase Cloud Messaging messages; onMessageReceived has an empty body, so incoming
 * messages cause no action here.
 */
package kr.cylevia.bizcardrecognition;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

    }
}
