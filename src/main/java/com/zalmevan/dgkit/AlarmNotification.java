/*
 * Builds and posts the notification for a fired local-notification alarm: its title and text come
 * from the alarm intent's "theappname" and "themessage" extras, and tapping it starts
 * DGKitActivity.
 */
package com.zalmevan.dgkit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//////////////////////////////////////////////////////////////////////////
// Fired by the alarm that LocalNotification_Set schedules: shows the
// notification; tapping it opens the game.
//////////////////////////////////////////////////////////////////////////
public class AlarmNotification extends BroadcastReceiver
{
        @Override
        public void onReceive( Context context, Intent intent )
        {
                Intent gameIntent = new Intent( context, DGKitActivity.class );
                // Request code 0 and no flags; the intent carries no extras, so every notification
                // opens the activity in the same way.
                PendingIntent contentIntent = PendingIntent.getActivity( context, 0, gameIntent, 0 );

                // A missing extra gives a null title or text; auto-cancel removes the notification
                // once it is tapped.
                Notification notification = new Notification.Builder( context )
                        .setSmallIcon( context.getApplicationInfo().icon )
                        .setContentTitle( intent.getStringExtra("theappname") )
                        .setContentText( intent.getStringExtra("themessage") )
                        .setContentIntent( contentIntent )
                        .setAutoCancel( true )
                        .build();

                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id comes from the "theid" extra, 0 when absent; a later notify with the same
                // id replaces the notification already shown.
                nm.notify( intent.getIntExtra("theid", 0), notification );
        }
}
