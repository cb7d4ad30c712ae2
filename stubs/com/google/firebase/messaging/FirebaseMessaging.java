// Stand-in for the Firebase Cloud Messaging client (it needs Google Play services and Google's
// servers): the registration token is made once for this app instance.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public Task<String> getToken() { return Tasks.forResult(token); }
}
