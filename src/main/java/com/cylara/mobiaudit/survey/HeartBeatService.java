/*
 * A started service that runs in the foreground with a silent notification on the
 * MA_SURVEY_HEARTBEAT_SILENT channel. onCreate first registers that channel on API 26+, then
 * builds the notification and passes it to startForeground. A tap on the notification opens
 * SurveyActivity with EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT set to true. onBind returns null, so no
 * binder is offered, while onStartCommand and onDestroy keep the base behaviour.
 */
package com.cylara.mobiaudit.survey;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.cylara.mobiaudit.R;

import localization.Localizer;

import androidx.core.app.NotificationCompat;

public class HeartBeatService extends Service {

    public HeartBeatService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on each onCreate; creating a channel that already exists with the same id is allowed
     * and does not change its importance or sound.
     */
    private void createChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = translate("title_survey_completing_service");
            String description = translate("title_survey_completing_service_sub");

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must match the one given to the builder in onCreate, and setting the sound to
            // null keeps posts on this channel silent.
            NotificationChannel channel = new NotificationChannel("MA_SURVEY_HEARTBEAT_SILENT", name, importance);
            channel.setSound(null, null);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private String translate(String key)
    {
        return Localizer.getInstance().getString(key);
    }

    @Override
    public void onCreate() {

        createChannel();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "MA_SURVEY_HEARTBEAT_SILENT")
                .setSmallIcon(R.drawable.ic_stat_misc)
                .setWhen(0L)
                .setSound(null)
                .setContentTitle(getString(R.string.app_name) + ": " + translate("R.string.title_survey_completing_service"))
                .setContentText(translate("R.string.title_survey_completing_service_sub"));

        Intent intent = new Intent(this, SurveyActivity.class);
        intent.putExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", true);
        // On API 31+ a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there;
        // FLAG_UPDATE_CURRENT lets a later intent with request code 0 replace the extras of the
        // existing one.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        // On API 34+ the three-argument form also names the foreground service type, here special
        // use; older versions use the two-argument form with the same notification id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(8465, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else {
            startForeground(8465, notificationBuilder.build());
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
