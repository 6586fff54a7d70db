/*
 * Hosts the Cordova web view inside a layout that also holds a barcode scanner view, and registers
 * a ScannerPlugin under the service name "QRCode". onCreate asks for runtime permissions on API 23
 * and above, then calls startApp, which sets the layout, loads the launch URL and creates the
 * plugin, only once. createViews sets the camera focus options, wires the close button and places
 * the web view in the layout. Lifecycle callbacks stop the plugin and pause the barcode view,
 * except that onPause skips this while a permission request is pending. Runnables queued through
 * runRequestPermissionResult run when the permission result arrives.
 */
package com.bradebex.app;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;

  public class MainActivity extends CordovaActivity
  {
    private ScannerPlugin scannerPlugin;
      /**
       * Set once startApp has finished, so later calls return at once.
       */
      private boolean started = false;
      private CompoundBarcodeView barcodeView;
      /**
       * Request code sent with every permission request made by requestPerms.
       */
      private static int CHECK_PERMISSIONS = 1;
      /**
       * True only from a requestPerms call that issued a request until onRequestPermissionsResult;
       * onPause reads it.
       */
      private boolean requestingPermissions = false;
      /**
       * Filled by runRequestPermissionResult and emptied after each permission result, so each
       * queued action runs at most once.
       */
      private ArrayList<Runnable> permissionRunnables = new ArrayList<>();

      public MainActivity() {
      }

      public CordovaWebView getAppView() {
          return this.appView;
      }

      /**
       * Below API 23, permissions are granted at install time, so this is always true there. A
       * null or empty array also counts as granted.
       */
      public boolean hasPermissions(String... permissions) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              if (permissions != null) {
                  for(String perm : permissions) {
                      if (this.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                          LOG.d("Permission", "Failed: " + perm);
                          return false;
                      }
                  }
              }

              return true;
          } else {
              return true;
          }
      }

      public void startApp() {
          if(started) return;

          // The layout is set before loading so that the scanner view, close button and container
          // that createViews looks up by id exist.
          setContentView(R.layout.continuous_scan);

          loadUrl(this.launchUrl);
          this.scannerPlugin = new ScannerPlugin(this);

          // JavaScript calls to the "QRCode" service reach scannerPlugin.execute; this uses the
          // plugin manager of appView, so it follows loadUrl.
          appView.getPluginManager().addService(new PluginEntry("QRCode", this.scannerPlugin));
          started = true;
      }

      public void runRequestPermissionResult(Runnable runnable) {
          this.permissionRunnables.add(runnable);
      }

      public boolean requestPerms(String[] perms) {
          // Reset on every call, so a call that needs no request clears any earlier flag: with all
          // four permissions already granted it returns false and the flag stays false.
          this.requestingPermissions = false;
          if (this.hasPermissions(perms)) {
              return false;
          } else {
              this.requestingPermissions = true;
              this.requestPermissions(perms, CHECK_PERMISSIONS);
              return true;
          }
      }

      public void onCreate(Bundle savedInstanceState)
      {
          super.onCreate(savedInstanceState);
          setVolumeControlStream(AudioManager.STREAM_MUSIC);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              // The return value is ignored; startApp runs straight after, whether or not a dialog
              // is shown.
              this.requestPerms(new String[]{"android.permission.VIBRATE", "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"});
          }

          this.startApp();
      }

      public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
          // Each queued runnable runs whatever the request code or grant results are.
          for(Runnable runnable : this.permissionRunnables) {
              runnable.run();
          }

          this.permissionRunnables.clear();
          this.requestingPermissions = false;
      }

      protected void onPause() {
          super.onPause();
          // Keep the scanner running while the permission dialog is shown
          if (!this.requestingPermissions) {
              this.scannerPlugin.stop();
              this.barcodeView.pause();
          }

      }

      protected void onStop() {
          super.onStop();
          // Unlike onPause, this stops the plugin and pauses the camera view with no check of
          // requestingPermissions.
          this.scannerPlugin.stop();
          this.barcodeView.pause();
      }

      public void onDestroy() {
          super.onDestroy();
          this.scannerPlugin.stop();
          this.barcodeView.pause();
      }

      protected void createViews() {
          this.barcodeView = this.findViewById(R.id.barcode_scanner);
          // Both continuous and automatic focus are turned on for the scanner's camera.
          this.barcodeView.getBarcodeView().getCameraSettings().setContinuousFocusEnabled(true);
          this.barcodeView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(true);
          ImageButton btnClose = this.findViewById(R.id.button);
          // Pressing close stops every scanner, and a pending JavaScript scan then gets a
          // cancelled error from ScannerPlugin.stop.
          btnClose.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  runOnUiThread(new Runnable() {
                      public void run() {
                          scannerPlugin.stop();
                      }
                  });
              }
          });
          // The web view fills the layout.
          this.appView.getView().setId(100);
          this.appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          RelativeLayout scanLayout = this.findViewById(R.id.layout);
          // Added last, the web view is drawn above the children already in this layout.
          scanLayout.addView(this.appView.getView());

          // Without the key the web view keeps its own background.
          if (this.preferences.contains("BackgroundColor")) {
              // The default, opaque black, only applies when the key exists but cannot be read as a
              // number.
              int bgColor = this.preferences.getInteger("BackgroundColor", Color.BLACK);
              this.appView.getView().setBackgroundColor(bgColor);
          }

      }

      public CompoundBarcodeView getBarcodeView() {
          return this.barcodeView;
      }

      public ScannerPlugin getScannerPlugin() {
          return this.scannerPlugin;
      }
  }
