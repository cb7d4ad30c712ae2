/*
 * Drives the messaging service with push data and checks what it posts to the notification manager
 * and what JavaScript reaches a started MainActivity's page. push() builds a Bundle from
 * alternating keys and values, wraps it in a RemoteMessage and hands it to onMessageReceived. It
 * then returns every notification posted so far, so later pushes in one test see earlier ones.
 * Tests that check the page call MainActivityTest.started() first, so the page counts as loaded
 * before the push arrives.
 */
package com.zenrovo.kiterms.approvals;

import static com.zenrovo.kiterms.approvals.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApprovalMessagingServiceTest {

  /**
   * Robolectric runs the service's creation lifecycle, and JUnit makes a new test instance, and so
   * a new service, for each test method.
   */
  private final ApprovalMessagingService service = Robolectric.setupService(ApprovalMessagingService.class);

  /** Delivers a push with the given data keys and values, as the host does. */
  private List<Notification> push(String... keysAndValues) {
    Bundle data = new Bundle();
    // Arguments must come in pairs: an odd count makes keysAndValues[i + 1] throw. For example,
    // ("id", "r-1") stores id = r-1.
    for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
    service.onMessageReceived(new RemoteMessage(data));
    return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /**
   * Throws if the notification has no entry for the key, because getCharSequence then gives null.
   */
  private static String text(Notification n, String key) { return n.extras.getCharSequence(key).toString(); }

  @Test public void approvalPushPostsAHeadsUpAndOpensTheLivePage() {
    MainActivity a = started();
    // The kinds value "foc,credit" must come out in the title as "FOC + credit", and the text
    // joins by, table, currency with total, and customer with " · ".
    Notification n = push("type", "approval", "id", "r-9", "kinds", "foc,credit", "br", "Downtown",
        "by", "Sara", "table", "T4", "cur", "SAR", "tot", "120.50", "cust", "Ali").get(0);
    assertEquals("kite_approvals", n.getChannelId());
    assertEquals("Approve FOC + credit · Downtown", text(n, Notification.EXTRA_TITLE));
    assertEquals("Sara · T4 · SAR 120.50 · Ali", text(n, Notification.EXTRA_TEXT));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("r-9", tap.getStringExtra("approval"));
    // The heads-up full-screen intent must be the same PendingIntent as the tap, so both open the
    // request.
    assertSame(n.contentIntent, n.fullScreenIntent);
    idlePastOpenDelay();
    assertTrue(lastJs(a).contains("kiteOpen('r-9')"));
  }

  /**
   * This push has no type key, yet it is still shown as an approval, and "lang" = "ar" switches
   * the title. With no cust key, the text ends at the total.
   */
  @Test public void arabicTitleAndNoCustomer() {
    Notification n = push("id", "r-1", "kinds", "discount", "br", "Mall", "by", "Omar", "table", "2",
        "cur", "SAR", "tot", "9", "lang", "ar").get(0);
    assertEquals("موافقة على خصم · Mall", text(n, Notification.EXTRA_TITLE));
    assertEquals("Omar · 2 · SAR 9", text(n, Notification.EXTRA_TEXT));
  }

  @Test public void testPushShowsItsOwnTextAndOpensNothing() {
    MainActivity a = started();
    Notification n = push("type", "test", "id", "t1", "title", "Hello", "body", "Pushes work").get(0);
    assertEquals("Hello", text(n, Notification.EXTRA_TITLE));
    assertEquals("Pushes work", text(n, Notification.EXTRA_TEXT));
    idlePastOpenDelay();
    // A null here means no script was evaluated at all after the test push, not even after the
    // open delay.
    assertNull(lastJs(a));
  }

  @Test public void dismissPushCancelsThatRequestOnly() {
    push("id", "r-1");
    push("id", "r-2");
    // The returned list is everything still posted, so it shows that r-2 survives the dismiss of
    // r-1.
    List<Notification> left = push("type", "dismiss", "id", "r-1");
    assertEquals(1, left.size());
    assertEquals("r-2", shadowOf(left.get(0).contentIntent).getSavedIntent().getStringExtra("approval"));
  }

  @Test public void newTokenIsKeptAndHandedToThePage() {
    MainActivity a = started();
    service.onNewToken("tok-2");
    // The token reaches the page through the main looper, so it must be idled before lastJs shows
    // it.
    idle();
    assertEquals("tok-2", RuntimeEnvironment.getApplication()
        .getSharedPreferences("kite", Context.MODE_PRIVATE).getString("fcm", ""));
    assertEquals("window.kiteToken && kiteToken(\"tok-2\")", lastJs(a));
  }
}
