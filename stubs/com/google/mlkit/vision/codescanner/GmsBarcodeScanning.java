// Stand-in for the Google code scanner (a camera flow in Google Play services).
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {

  public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
    return new GmsBarcodeScanner(options);
  }
}
