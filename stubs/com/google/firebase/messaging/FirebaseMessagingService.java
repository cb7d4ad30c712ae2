// Stand-in for the Firebase Cloud Messaging client's service (it needs Google Play services and
// Google's servers). The host hands a push to onMessageReceived and a new token to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override public IBinder onBind(Intent intent) { return null; }
}
