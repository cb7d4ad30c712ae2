package com.zenrovo.kiterms.approvals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

/**
 * The app's single screen: a WebView showing the bundled page at
 * assets/www/index.html, opened on the request a notification points to.
 */
public class MainActivity extends Activity {

  WebView web;
  boolean pageReady = false;
  String pendingOpen = null;            // request id waiting for the page
  final Handler ui = new Handler(Looper.getMainLooper());
  static final String START = "file:///android_asset/www/index.html";

  // The live instance, so the FCM service can poke the page the instant a
  // push arrives.
  static java.lang.ref.WeakReference<MainActivity> live = new java.lang.ref.WeakReference<>(null);

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override protected void onCreate(Bundle save) {
    super.onCreate(save);
    live = new java.lang.ref.WeakReference<>(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
    getWindow().setStatusBarColor(Color.rgb(11, 54, 64));
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(11, 54, 64));
    setPage(web);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowUniversalAccessFromFileURLs(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    s.setUserAgentString(s.getUserAgentString() + " KiteApprovals/" + BuildConfig.VERSION_NAME);

    web.addJavascriptInterface(new Bridge(), "KiteNative");
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        if ("file".equals(u.getScheme())) return false;       // stay in this screen
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException e) {}
        return true;                                          // any other link → browser
      }
      @Override public void onPageFinished(WebView v, String url) {
        pageReady = true;
        if (pendingOpen != null) { String id = pendingOpen; pendingOpen = null; openRequest(id); }
      }
    });
    web.loadUrl(START);
    deliver(getIntent());
  }

  // A notification tap while this screen is alive lands here; the page is
  // already loaded, so the request opens at once.
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); deliver(intent); }

  @Override protected void onDestroy() {
    if (live.get() == this) live = new java.lang.ref.WeakReference<>(null);
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    // Back closes an open request card; otherwise the app goes to the background.
    web.evaluateJavascript("(function(){var f=document.getElementById('full');"
      + "if(f&&f.classList.contains('on')){f.classList.remove('on');if(window.home)home();return 1}return 0})()",
      r -> { if (!"1".equals(r)) moveTaskToBack(true); });
  }

  void deliver(Intent intent) {
    if (intent == null) return;
    String id = intent.getStringExtra("approval");
    if (id == null || id.isEmpty()) return;
    intent.removeExtra("approval");             // one delivery per tap
    openRequest(id);
  }

  void openRequest(String id) {
    id = id.replaceAll("[^A-Za-z0-9_-]", "");   // it lands in a JS string literal
    if (id.isEmpty()) return;
    if (!pageReady) { pendingOpen = id; return; }
    final String go = id;
    // Short delay before the card is opened.
    ui.postDelayed(() ->
        web.evaluateJavascript("window.kiteOpen ? kiteOpen('" + go + "') : (window.__kiteOpen = " +
            "'" + go + "')", null), 300);
  }

  /** Called from the FCM service thread; opens the request on the UI thread. */
  static void pushArrived(String id) {
    MainActivity a = live.get();
    if (a == null || a.isFinishing()) return;
    a.ui.post(() -> a.openRequest(id));
  }
  static void tokenChanged(String t) {
    MainActivity a = live.get();
    if (a != null) a.ui.post(() -> a.sendToken(t));
  }
  void sendToken(String t) {
    if (t == null || t.isEmpty()) return;
    web.evaluateJavascript("window.kiteToken && kiteToken(" + org.json.JSONObject.quote(t) + ")", null);
  }

  /** Call a window.* JS handler with one string argument. */
  void js(String fn, String arg) {
    ui.post(() -> web.evaluateJavascript("window." + fn + " && " + fn + "(" +
        org.json.JSONObject.quote(arg == null ? "" : arg) + ")", null));
  }

  /** The one Google Play page for this package — market:// opens the Play app, https:// falls back to the browser. */
  private void openPlayPage() {
    String pkg = getPackageName();
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception ignored) { }
    }
  }

  /** On Android 14+, opens the system page for the full-screen-intent grant, once. */
  void askFullScreen() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
    if (nm == null || nm.canUseFullScreenIntent()) return;
    if (getSharedPreferences("kite", MODE_PRIVATE).getBoolean("fsAsked", false)) return;
    getSharedPreferences("kite", MODE_PRIVATE).edit().putBoolean("fsAsked", true).apply();
    try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        android.net.Uri.parse("package:" + getPackageName()))); }
    catch (Exception ignored) {}
  }
  @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
    super.onRequestPermissionsResult(rc, p, g);
    if (rc == 7) askFullScreen();
  }

  // Native calls for the page, exposed as window.KiteNative.
  class Bridge {

    @JavascriptInterface
    public String deviceName() { return (Build.MANUFACTURER + " " + Build.MODEL).trim(); }

    /** Ask for the permission to post notifications, then for the full-screen grant. */
    @JavascriptInterface
    public void askPermissions() {
      ui.post(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED)
          requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
        else askFullScreen();
      });
    }

    /** FCM registration token → window.kiteToken(t). Served from our own
     *  cache first and fetched fresh in the background too. */
    @JavascriptInterface
    public void getToken() {
      ui.post(() -> {
        String cached = getSharedPreferences("kite", MODE_PRIVATE).getString("fcm", "");
        if (!cached.isEmpty()) sendToken(cached);
        try {
          FirebaseMessaging.getInstance().getToken()
              .addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                  String t = task.getResult();
                  getSharedPreferences("kite", MODE_PRIVATE).edit().putString("fcm", t).apply();
                  sendToken(t);
                } else js("kitePushError",
                    task.getException() != null ? String.valueOf(task.getException().getMessage()) : "no token");
              });
        } catch (Exception e) { js("kitePushError", e.getMessage()); }
      });
    }

    /** Launch the camera (Google Code Scanner) for a QR code — result via js(). */
    @JavascriptInterface
    public void scan() {                       // window.kiteScanned(code) | window.kiteScanFailed(msg)
      ui.post(() -> {
        try {
          GmsBarcodeScannerOptions opts = new GmsBarcodeScannerOptions.Builder()
              .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
          GmsBarcodeScanning.getClient(MainActivity.this, opts).startScan()
              .addOnSuccessListener(bc -> js("kiteScanned", bc.getRawValue()))
              .addOnCanceledListener(() -> js("kiteScanFailed", ""))
              .addOnFailureListener(e -> js("kiteScanFailed", e.getMessage()));
        } catch (Exception e) { js("kiteScanFailed", e.getMessage()); }
      });
    }

    @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }

    /** Shows a short notice, then opens the Google Play page. */
    private void openPlayStore() {
      Toast.makeText(MainActivity.this, "Opening Google Play…", Toast.LENGTH_SHORT).show();
      MainActivity.this.openPlayPage();
    }

    /** Download the update APK with the Android system downloader, then hand
     *  the saved APK to the system installer as soon as it lands. */
    @JavascriptInterface
    public void update(String fullUrl) {
      ui.post(() -> {
        if (BuildConfig.PLAY) { openPlayStore(); return; }
        try {
          DownloadManager dm = (DownloadManager) MainActivity.this.getSystemService(DOWNLOAD_SERVICE);
          DownloadManager.Request req = new DownloadManager.Request(Uri.parse(fullUrl));
          req.setTitle("Kite Approvals update");
          req.setMimeType("application/vnd.android.package-archive");
          req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          final String apkName = "KiteApprovals-update-" + System.currentTimeMillis() + ".apk";
          req.setDestinationInExternalFilesDir(MainActivity.this, null, apkName);
          final java.io.File apkFile = new java.io.File(MainActivity.this.getExternalFilesDir(null), apkName);
          final long id = dm.enqueue(req);
          Toast.makeText(MainActivity.this, "Downloading the update…", Toast.LENGTH_LONG).show();
          BroadcastReceiver rx = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {
              if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
              try { unregisterReceiver(this); } catch (Exception ignored) {}
              Uri apk = dm.getUriForDownloadedFile(id);
              if (apk == null || !isOwnUpdate(apkFile.getPath())) { Toast.makeText(MainActivity.this, "The update could not be downloaded.", Toast.LENGTH_LONG).show(); return; }
              Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive")
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
              try { MainActivity.this.startActivity(install); }
              catch (Exception e) {
                Toast.makeText(MainActivity.this, "Allow Kite Approvals to install apps (Settings), then press Update again.", Toast.LENGTH_LONG).show();
              }
            }
          };
          IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(rx, f, Context.RECEIVER_EXPORTED); else registerReceiver(rx, f);
        } catch (Exception e) { Toast.makeText(MainActivity.this, "The update could not start: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
      });
    }

    @JavascriptInterface
    public void toast(String msg) { ui.post(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show()); }
  }

  /** True when the APK at path is this app, signed with this app's own certificates. */
  private boolean isOwnUpdate(String path) {
    try {
      android.content.pm.PackageManager pm = getPackageManager();
      String pkg = getPackageName();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        int fl = android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES;
        android.content.pm.PackageInfo a = pm.getPackageArchiveInfo(path, fl);
        android.content.pm.PackageInfo me = pm.getPackageInfo(pkg, fl);
        return a != null && pkg.equals(a.packageName) && a.signingInfo != null && me.signingInfo != null
            && java.util.Arrays.equals(a.signingInfo.getApkContentsSigners(), me.signingInfo.getApkContentsSigners());
      }
      int fl = android.content.pm.PackageManager.GET_SIGNATURES;
      android.content.pm.PackageInfo a = pm.getPackageArchiveInfo(path, fl);
      android.content.pm.PackageInfo me = pm.getPackageInfo(pkg, fl);
      return a != null && pkg.equals(a.packageName) && a.signatures != null && a.signatures.length > 0
          && java.util.Arrays.equals(a.signatures, me.signatures);
    } catch (Exception e) {
      return false;
    }
  }

  /** Hosts the page in a frame; on Android 15+ pads it clear of the system
   *  bars, the display cutout and the keyboard. */
  private void setPage(WebView v) {
    android.widget.FrameLayout box = new android.widget.FrameLayout(this);
    box.setBackgroundColor(Color.rgb(11, 54, 64));
    box.addView(v, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(box);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      box.setOnApplyWindowInsetsListener((view, insets) -> {
        int mask = android.view.WindowInsets.Type.systemBars()
            | android.view.WindowInsets.Type.displayCutout()
            | android.view.WindowInsets.Type.ime();
        android.graphics.Insets ib = insets.getInsets(mask);
        view.setPadding(ib.left, ib.top, ib.right, ib.bottom);
        return android.view.WindowInsets.CONSUMED;
      });
    }
  }
}
