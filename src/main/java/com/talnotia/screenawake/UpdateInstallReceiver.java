/*
 * Handles the package installer's status broadcasts for this app's install action and stores a
 * short result word in the "screen_awake_updates" preferences. When the installer needs the user
 * to confirm, it posts a notification carrying the confirmation intent and also tries to open that
 * intent directly. For every other status it clears that notification, then records and uploads
 * the result through Observability. In every handled case ScreenAwakeController is notified
 * afterwards.
 */
package com.talnotia.screenawake;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  static final String ACTION = "com.talnotia.screenawake.action.INSTALL_STATUS";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts with any other action return before preferences are touched.
    if (intent == null || !ACTION.equals(intent.getAction())) return;
    // A missing status counts as failure, so it ends up as "failed".
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    // Worked example: STATUS_FAILURE_ABORTED maps to "cancelled", while any other failure code
    // maps to "failed".
    String result = status == PackageInstaller.STATUS_SUCCESS ? "success"
        : status == PackageInstaller.STATUS_PENDING_USER_ACTION ? "confirmation"
        : status == PackageInstaller.STATUS_FAILURE_ABORTED ? "cancelled" : "failed";
    // Each broadcast overwrites the stored result, so "confirmation" is later replaced by the
    // final outcome.
    context.getSharedPreferences("screen_awake_updates", Context.MODE_PRIVATE)
        .edit().putString("install_result", result).apply();
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      if (confirm != null) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            "screen_awake_updates", context.getString(R.string.updates_title), NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed request code and FLAG_UPDATE_CURRENT make a later confirmation reuse this
        // PendingIntent with the new intent's extras.
        PendingIntent pending = PendingIntent.getActivity(context, 901, confirm,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Without this permission no notification is posted, and the direct launch below is the
        // only route to the confirmation screen.
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
          manager.notify(1002, new Notification.Builder(context, "screen_awake_updates")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.updates_install))
            .setContentText(context.getString(R.string.updates_confirmation))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build());
        }
        // Try to open the install confirmation directly; failures are ignored.
        try { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(confirm); }
        catch (RuntimeException suppressed) {}
      }
    } else {
      // Id 1002 is the confirmation notification's id, so a finished install removes any leftover
      // prompt.
      context.getSystemService(NotificationManager.class).cancel(1002);
      // Only "failed" carries a reason code, for example "installer_status_1" for status 1.
      Observability.recordUpdate(context, "update.install_result", result, null, "failed".equals(result) ? "installer_status_" + status : null, "install", -1L);
      Observability.scheduleUpload(context);
    }
    ScreenAwakeController.notifyStateChanged(context);
  }
}
