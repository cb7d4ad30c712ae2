/*
 * Runs MainActivity under Robolectric: a WebView page from app assets, a Bridge exposed to it as
 * "KiteNative", and JavaScript evaluated back into that page. The tests cover opening requests,
 * tokens, scans, back, links, permissions and self-updates. Robolectric's WebView loads nothing,
 * so started() fakes the load by calling the client's onPageFinished. Most effects are posted to
 * the main looper, so tests idle it before reading lastJs or started activities. The static
 * helpers started, idle, idlePastOpenDelay and lastJs are also used by
 * ApprovalMessagingServiceTest through a static import.
 */
package com.zenrovo.kiterms.approvals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Context app = RuntimeEnvironment.getApplication();

  private static MainActivity start(Intent intent) {
    // setup() takes the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** Starts the app from the launcher and finishes loading its page. */
  static MainActivity started() {
    Context app = RuntimeEnvironment.getApplication();
    // The launcher intent carries no "approval" extra, so nothing is queued to open.
    MainActivity a = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    pageLoaded(a);
    return a;
  }

  private static void pageLoaded(MainActivity a) {
    // Passing the last loaded URL makes this look like the real load finishing; without it, work
    // that waits for the page never runs.
    shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl());
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs what is posted, including the short delay before MainActivity opens a request. */
  static void idlePastOpenDelay() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

  /**
   * Gives only the most recent script, or null if none has been evaluated.
   */
  static String lastJs(MainActivity a) { return shadowOf(a.web).getLastEvaluatedJavascript(); }

  private static MainActivity.Bridge bridge(MainActivity a) {
    // The cast fails if the object registered under "KiteNative" is not a Bridge.
    return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("KiteNative");
  }

  @Test public void launcherStartsThePageWithBridgeAndInsets() {
    MainActivity a = started();
    assertEquals("file:///android_asset/www/index.html", shadowOf(a.web).getLastLoadedUrl());
    assertNotNull(bridge(a));
    assertTrue(a.web.getSettings().getUserAgentString().endsWith(" KiteApprovals/8.0"));
    // The WebView's parent carries the colored background and takes the system bar insets as
    // padding: 40 top and 20 bottom become paddingTop 40 and paddingBottom 20.
    View box = (View) a.web.getParent();
    assertEquals(Color.rgb(11, 54, 64), ((ColorDrawable) box.getBackground()).getColor());
    box.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20)).build());
    assertEquals(40, box.getPaddingTop());
    assertEquals(20, box.getPaddingBottom());
  }

  @Test public void notificationTapAtColdStartWaitsForThePage() {
    MainActivity a = start(new Intent(app, MainActivity.class).putExtra("approval", "r-7"));
    // Before the page finishes, no script is evaluated, even though the intent asks to open r-7.
    assertNull(lastJs(a));
    pageLoaded(a);
    idlePastOpenDelay();
    // If the page has not defined kiteOpen yet, the script parks the id in window.__kiteOpen
    // instead.
    assertEquals("window.kiteOpen ? kiteOpen('r-7') : (window.__kiteOpen = 'r-7')", lastJs(a));
  }

  @Test public void newIntentKeepsOnlySafeCharactersAndSkipsEmptyIds() {
    MainActivity a = started();
    a.onNewIntent(new Intent().putExtra("approval", "');x"));
    a.onNewIntent(new Intent().putExtra("approval", ""));
    // idle() runs only tasks that are already due and does not advance the clock, so nothing has
    // been evaluated at this point.
    idle();
    assertNull(lastJs(a));
    a.onNewIntent(new Intent().putExtra("approval", "ab/1'2_-"));
    idlePastOpenDelay();
    // Slash and quote are dropped while letters, digits, underscore and hyphen are kept:
    // "ab/1'2_-" becomes "ab12_-".
    assertTrue(lastJs(a).contains("kiteOpen('ab12_-')"));
  }

  @Test public void backClosesTheCardElseMovesToBack() {
    MainActivity a = started();
    a.onBackPressed();
    // Back asks the page through a script. The callback value "1" keeps the task in front, and "0"
    // moves it to the back.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(shadowOf(a).isTaskMovedToBack());
    a.onBackPressed();
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(shadowOf(a).isTaskMovedToBack());
  }

  private static WebResourceRequest request(String url) {
    // Every call on the proxy returns the parsed Uri, so only getUrl may be called on it.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
  }

  @Test public void fileLinksStayAndOthersOpenOutside() {
    MainActivity a = started();
    // false lets the WebView load the asset URL itself. For https, true is returned and an
    // ACTION_VIEW intent for that URL is started instead.
    assertFalse(shadowOf(a.web).getWebViewClient()
        .shouldOverrideUrlLoading(a.web, request("file:///android_asset/www/index.html")));
    assertTrue(shadowOf(a.web).getWebViewClient()
        .shouldOverrideUrlLoading(a.web, request("https://example.com/x")));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/x", view.getDataString());
  }

  @Test public void getTokenSendsTheKeptTokenThenAFreshOne() {
    // Stored before start, so the bridge can find a kept token.
    app.getSharedPreferences("kite", Context.MODE_PRIVATE).edit().putString("fcm", "kept").apply();
    MainActivity a = started();
    bridge(a).getToken();
    // runOneTask runs just the first queued task, which shows that the kept token reaches the page
    // before the fresh one.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals("window.kiteToken && kiteToken(\"kept\")", lastJs(a));
    idle();
    String fresh = app.getSharedPreferences("kite", Context.MODE_PRIVATE).getString("fcm", "");
    // The fresh token must differ from the kept one and replace it in preferences.
    assertNotEquals("kept", fresh);
    assertEquals("window.kiteToken && kiteToken(\"" + fresh + "\")", lastJs(a));
  }

  @Test public void permissionsAskNotificationsThenTheFullScreenPageOnce() {
    MainActivity a = started();
    bridge(a).askPermissions();
    idle();
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    // A grant for notifications leads next to the full-screen intent settings screen.
    a.onRequestPermissionsResult(7, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a).getNextStartedActivity().getAction());
    shadowOf(a).getNextStartedActivity();     // the permission dialog
    // A second grant starts nothing, so the settings screen is offered only once.
    a.onRequestPermissionsResult(7, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void scanHandsTheCodeOrACancelToThePage() {
    MainActivity a = started();
    // show() sets what the next scan returns. A code gives kiteScanned with it, and null cancels
    // the scan, giving kiteScanFailed with an empty string.
    GmsBarcodeScanner.show(new Barcode(Barcode.FORMAT_QR_CODE, "T-12"));
    bridge(a).scan();
    idle();
    assertEquals("window.kiteScanned && kiteScanned(\"T-12\")", lastJs(a));
    GmsBarcodeScanner.show(null);
    bridge(a).scan();
    idle();
    assertEquals("window.kiteScanFailed && kiteScanFailed(\"\")", lastJs(a));
  }

  /** Starts an update, declares the downloaded archive as the given package and signature, completes it. */
  private MainActivity update(String pkg, String signature) {
    MainActivity a = started();
    bridge(a).update("https://example.com/kite.apk");
    idle();
    DownloadManager dm = a.getSystemService(DownloadManager.class);
    // Takes the latest enqueued request as count minus one; for example, one request gives id 0.
    long id = shadowOf(dm).getRequestCount() - 1;
    DownloadManager.Request req = shadowOf(dm).getRequest(id);
    shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    Signature own = new Signature("0a0b");
    PackageInfo me = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    me.signingInfo = new SigningInfo();
    // Gives the installed app the signature "0a0b" for the downloaded archive to be compared
    // against.
    shadowOf(me.signingInfo).setSignatures(new Signature[]{own});
    PackageInfo apk = new PackageInfo();
    apk.packageName = pkg;
    apk.signingInfo = new SigningInfo();
    shadowOf(apk.signingInfo).setSignatures(new Signature[]{new Signature(signature)});
    // Declares the archive at the request's destination path as the given package and signature.
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(shadowOf(req).getDestination().getPath(), apk);
    // The completion broadcast carries the same id, and idle() lets the receiver's work run.
    a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    idle();
    return a;
  }

  @Test public void updateInstallsTheOwnSignedDownload() {
    // Same package and the same signature lead to an install intent for the downloaded APK.
    Intent install = shadowOf(update(app.getPackageName(), "0a0b")).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test public void updateRefusesAnotherSignatureOrPackage() {
    // A different signature, or later a different package, starts nothing and shows the failure
    // toast instead. Each update() call starts a new activity.
    assertNull(shadowOf(update(app.getPackageName(), "0c0d")).getNextStartedActivity());
    assertEquals("The update could not be downloaded.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(update("com.example.other", "0a0b")).getNextStartedActivity());
    assertEquals("The update could not be downloaded.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void smallBridgeCalls() {
    MainActivity.Bridge b = bridge(started());
    assertEquals("8.0", b.version());
    ShadowBuild.setManufacturer("Kite");
    ShadowBuild.setModel("P1");
    // The device name is the manufacturer and model joined by a space.
    assertEquals("Kite P1", b.deviceName());
    b.toast("Saved");
    // The toast is shown through the main looper, so it appears only after idling.
    idle();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
  }
}
