/*
 * Passes Firebase message data and new tokens on to the native push code, but only while
 * NativePushRegistration reports push as enabled; otherwise both callbacks do nothing.
 */
package app.jalrivik.beta;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class BetaFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (NativePushRegistration.enabled(this)) {
            NativePushDisplay.receive(this, message.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        if (NativePushRegistration.enabled(this)) {
            NativePushRegistration.refreshToken(this, token);
        }
    }
}
