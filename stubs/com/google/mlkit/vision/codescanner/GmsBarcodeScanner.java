// Stand-in for the Google code scanner (a camera flow in Google Play services). The camera is
// played by show(): a scan returns the code in front of it when its format was asked for, and is
// cancelled when there is none, as when the user backs out of the camera.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner {

  private static Barcode inFrontOfCamera;
  private final GmsBarcodeScannerOptions options;

  GmsBarcodeScanner(GmsBarcodeScannerOptions options) { this.options = options; }

  /** Puts a code in front of the camera, or takes it away (null). */
  public static void show(Barcode code) { inFrontOfCamera = code; }

  public Task<Barcode> startScan() {
    Barcode code = inFrontOfCamera;
    boolean wanted = code != null && (options.formats == 0 || (options.formats & code.getFormat()) != 0);
    return wanted ? Tasks.forResult(code) : Tasks.forCanceled();
  }
}
