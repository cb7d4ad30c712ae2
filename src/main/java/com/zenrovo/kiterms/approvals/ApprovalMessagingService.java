package com.zenrovo.kiterms.approvals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives approval pushes and shows them as high-priority notifications;
 * a tap opens that exact request in MainActivity.
 */
public class ApprovalMessagingService extends FirebaseMessagingService {

  static final String CH = "kite_approvals";

  @Override public void onNewToken(String token) {
    // Keep the token so the page can ask for it again, and hand it to the open page.
    getSharedPreferences("kite", MODE_PRIVATE).edit().putString("fcm", token).apply();
    MainActivity.tokenChanged(token);
  }

  static String s(Map<String, String> m, String k) { String v = m.get(k); return v == null ? "" : v; }

  static String kindsAr(String k) {
    String[] parts = k.split(",");
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      if (p.isEmpty()) continue;
      if (sb.length() > 0) sb.append(" + ");
      sb.append(p.equals("foc") ? "مجاني" : p.equals("credit") ? "آجل" : p.equals("discount") ? "خصم" : p);
    }
    return sb.length() == 0 ? "طلب" : sb.toString();
  }
  static String kinds(String k) {
    String[] parts = k.split(",");
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      if (p.isEmpty()) continue;
      if (sb.length() > 0) sb.append(" + ");
      sb.append(p.equals("foc") ? "FOC" : p.equals("credit") ? "credit" : p.equals("discount") ? "discount" : p);
    }
    return sb.length() == 0 ? "request" : sb.toString();
  }

  @Override public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    String type = s(d, "type"), id = s(d, "id");
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // A dismiss push clears that request's notification.
    if ("dismiss".equals(type)) {
      if (!id.isEmpty()) nm.cancel(Math.abs(id.hashCode()));
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CH, "Approval requests",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Credit, FOC and discount requests from the cashiers");
      ch.enableVibration(true);
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }

    int notifId = id.isEmpty() ? 1 : Math.abs(id.hashCode());
    Intent open = new Intent(this, MainActivity.class);
    // Bring the already-open screen up with the request selected rather than a new one.
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.putExtra("approval", id);
    PendingIntent pi = PendingIntent.getActivity(this, notifId, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    boolean test = "test".equals(type);
    boolean ar = "ar".equals(s(d, "lang"));
    String title = test ? s(d, "title")
        : (ar ? "موافقة على " + kindsAr(s(d, "kinds")) : "Approve " + kinds(s(d, "kinds"))) + " · " + s(d, "br");
    String body = test ? s(d, "body")
        : s(d, "by") + " · " + s(d, "table") + " · " + s(d, "cur") + " " + s(d, "tot")
          + (s(d, "cust").isEmpty() ? "" : " · " + s(d, "cust"));

    Notification n = new NotificationCompat.Builder(this, CH)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_MAX)        // heads-up
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // show on the lock screen
        .setAutoCancel(true)
        .setContentIntent(pi)
        // A full-screen intent makes the request take over the screen.
        .setFullScreenIntent(pi, true)
        .build();
    nm.notify(notifId, n);

    // While the page is live, also open the request there directly.
    if (!test && !id.isEmpty()) MainActivity.pushArrived(id);
  }
}
