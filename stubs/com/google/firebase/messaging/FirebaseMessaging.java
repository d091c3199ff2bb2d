// Stand-in for the Firebase Cloud Messaging client, whose tokens need Google's servers, which these
// machines can't reach. It hands out one random device token until deleteToken drops it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            StringBuilder fresh = new StringBuilder("local:");
            for (int i = 0; i < 96; i++) fresh.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            token = fresh.toString();
        }
        return Task.done(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Task.done(null);
    }

    public void setAutoInitEnabled(boolean enabled) {
        // Tokens are made only when asked for here, so there is no background start to switch.
    }
}
