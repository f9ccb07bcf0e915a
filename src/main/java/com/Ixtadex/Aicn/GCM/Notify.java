/*
 * Posts a notification drawn with a custom layout that shows a title and a message; tapping it
 * opens WelcomeActivity. It uses GCM.NotificationIconDrawable for both the small icon and the
 * layout image, so that resource id must be set first. Every call posts under notification id 0,
 * which replaces any earlier notification instead of adding another.
 */
package com.Ixtadex.Aicn.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.Ixtadex.Aicn.WelcomeActivity;
import com.Ixtadex.aicnlib.R;

public class Notify
{
    @SuppressWarnings("deprecation")
	public static void Show(Context ctx, String title, String message)
    {
        // Get a reference to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Instantiate the Notification
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, WelcomeActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // The notify layout must contain notify_image, notify_title and notify_message, or these
        // setters fail when the view is applied.
        RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.notify);
        remoteViews.setImageViewResource(R.id.notify_image, GCM.NotificationIconDrawable);
        remoteViews.setTextViewText(R.id.notify_title, title);
        remoteViews.setTextViewText(R.id.notify_message, message);
        // With setAutoCancel the notification is removed when tapped. DEFAULT_ALL asks for the
        // default sound, vibration and lights.
        Notification notification = new NotificationCompat.Builder(ctx)
                .setSmallIcon(GCM.NotificationIconDrawable)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(title).build();
        // Assigning contentView after build replaces the builder's standard layout with the custom
        // one.
        notification.contentView = remoteViews;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        	// From API 16 the expanded view uses the same layout, so the text still shows when the
        	// notification is expanded.
        	notification.bigContentView = remoteViews;
        }
        // Send the notification.
        notificationManager.notify(0, notification);
    }
}
