/*
 * Receives Firebase Cloud Messaging messages and turns them into notifications or in-app
 * deliveries. onMessageReceived sends data-only messages that carry both survey_title and
 * survey_location to handleSurveyMessage, and every other message to handleProfileMessage. The
 * survey path checks the inbox preference and the profile: for an inactive profile it asks the
 * profile's server in the background to unregister, and otherwise it posts a survey notification.
 * The profile path hands a JSON form of the message to the registered MessageReceiver when it
 * targets the current profile, or else posts a custom notification. Both notifications use the
 * same channel but fixed, separate ids, so each kind replaces its own earlier notification.
 */
package com.cylara.mobiaudit.fcm;

import messaging.MessageReceiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import localization.Localizer;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import util.HttpClient;
import util.HtmlText;

import com.google.gson.JsonObject;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService  extends FirebaseMessagingService {
	
	/**
	 * Held weakly so registering does not keep the receiver alive; when null or cleared, messages
	 * fall back to notifications.
	 */
	public static WeakReference<MessageReceiver> messageReceiver;
	/**
	 * Static, so it is shared by all service instances; null until the first survey notification,
	 * then used to limit how often notifications play a sound.
	 */
	private static Long lastNotificationTime = null; // In uptime milliseconds
	
	
	/**
	 * Throws when profile_id is null. The image is downloaded on the calling thread before the
	 * notification is built, and the payload string reaches the main activity through the tap
	 * intent.
	 */
	public static void showCustomNotification(Context ctx, String profile_id, String title, String body, String imgUrl, String payloadString) {
		if( profile_id == null) {
			throw new RuntimeException("Missing profile_id!");
		}
				
		final String channelId = "MA_INBOX_NOTIFICATIONS";
		createInboxNotificationChannel(ctx, channelId, "title_settings_inbox_notification", "title_sub_settings_inbox_notification");
		
		if(title==null)
			title = "";
		
		Bitmap bmp = null;
		// Any failure, including the empty string passed when there is no image (new URL("")
		// throws MalformedURLException), leaves bmp null, and the notification is posted without a
		// big picture.
		try {
			URL url = new URL(imgUrl);
			try (java.io.InputStream in = url.openStream()) {
				bmp = BitmapFactory.decodeStream(in);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, channelId)
		        .setSmallIcon(R.drawable.status_bar_icon);
		if(bmp != null) {
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
		}
		mBuilder.setContentTitle(title)
        .setContentText(body)
		.setAutoCancel(true);
		// A fixed id, so each custom notification replaces the previous one.
		int notificationId = 5322;
		
		Intent intent = new Intent(ctx, AppConfig.MAIN_ACTIVITY);
		Bundle newBundle = new Bundle();
		newBundle.putBoolean("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", true);
		newBundle.putString("profile_id", profile_id);
		newBundle.putString("EXTRA_KEY_NOTIFICATION_PAYLOAD", payloadString);
		
		
		intent.putExtras(newBundle);
		
		// The request code is the notification id, so survey notifications keep their own pending
		// intent; with FLAG_UPDATE_CURRENT the newest custom extras overwrite those of the last
		// custom one. API 31+ requires an explicit mutability flag.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			flags = flags | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = 
		    PendingIntent.getActivity(ctx, notificationId, intent, flags);
		
		mBuilder.setContentIntent(pendingIntent);
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.build());
		
	}
	
	/**
	 * Only called when getNotification() is non-null; a missing image becomes "", which makes the
	 * image download fail and be skipped.
	 */
	private void showNotificationFromMessage(RemoteMessage message) {
		showCustomNotification(this, 
				message.getData().get("profile_id"),
				message.getNotification().getTitle(),
				message.getNotification().getBody(),
				(message.getNotification().getImageUrl() != null ? message.getNotification().getImageUrl().toString() : ""), buildMessageData(message).toString());
	}
	
	
	
	private void showSurveyNotification(String title, String message) {
		final String channelId = "MA_INBOX_NOTIFICATIONS";
		createInboxNotificationChannel(this, channelId, "title_settings_inbox_notification", "title_sub_settings_inbox_notification");
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
		        .setSmallIcon(R.drawable.status_bar_icon)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setAutoCancel(true);
		
		// Uptime does not advance during deep sleep, so the 60 s gap is measured in awake time.
		long curTime = SystemClock.uptimeMillis();
		// Sound plays only on the first notification or when at least 60 s passed since the last
		// one; the time is updated on every call, so notifications at 0 s, 30 s and 80 s give
		// sound only at 0 s, because 80 is 50 s after 30.
		if(lastNotificationTime == null || curTime - lastNotificationTime >= 60 * 1000) {
			mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
		}
		lastNotificationTime = curTime;
		
		// Differs from the custom id 5322, so a survey notification and a custom notification can
		// be shown together.
		int notificationId = 5321;
		
		// Creates an Intent for the Activity
		
		Intent notifyIntent = new Intent(this, AppConfig.MAIN_ACTIVITY);
		Bundle newBundle = new Bundle();
		newBundle.putBoolean("EXTRAKEY_BACK_FROM_NOTIFICATION", true);
		notifyIntent.putExtras(newBundle);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			flags = flags | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notifyIntent, flags);

		mBuilder.setContentIntent(pendingIntent);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
	
	 /**
	  * Channel names and descriptions are localization keys resolved through Localizer; creating a
	  * channel whose id already exists only updates its name and description, so calling this
	  * before each notification is harmless.
	  */
	 private static void createInboxNotificationChannel(Context ctx, String channelId,String name, String description) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel channel = new NotificationChannel(channelId, localize(name), importance);
				channel.setDescription(localize(description));
				NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}
	 }
	
	private static String localize(String s) {
		return Localizer.getInstance().getString(s);
	}
	/**
	 * When inbox notifications are turned off, the stored registration id is cleared and nothing
	 * is shown.
	 */
	private void handleSurveyMessage(RemoteMessage message) {
		Context ctx = AppContext.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean enablePref = prefs.getBoolean("pref_inbox_notifications", true);
		if(!enablePref) {
			MobiAudit.clearRegistrationId();
			return;
		}
		
		String profileId = message.getData().get("profile_id");
		ProfileManager pm = ProfileManager.getInstance();
		// Profiles are reloaded before the lookup so that profiles saved elsewhere since the last
		// load are found; an unknown profile id ends handling silently.
		pm.load();
		final Profile p = pm.getProfile(profileId);
		new StringBuilder().append("GCM: onMessage p - ").append(p);
		
		if(p == null) {
			return;
		}
		if(!p.getActive()) {
			// For an inactive profile, the unregister request runs on the thread pool executor so
			// it does not queue behind serial AsyncTasks, and no notification is shown.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... unused) {
					/* Background task that asks the profile's server
					   to unregister notifications for this profile.
					*/
					
					HttpClient client = new HttpClient();
					// The request goes to the profile's base URL, with the username and password
					// form-encoded by HtmlText.encode.
					client.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", p.getUrl()));
					client.setBody(String.format(
							Locale.US,
							"username=%s&password=%s&application=1001",
							HtmlText.encode(p.getUsername()),
							HtmlText.encode(p.getPassword())
						));
					String content = client.execute();
					new StringBuilder().append("GCM: unregister result- ").append(content);
					return null;
				}
				
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}
		
		// A null title or location becomes an empty string, e.g. a title "Audit" alone gives
		// "Audit - ".
		String surveyTitle = message.getData().get("survey_title");
		String surveyLocation = message.getData().get("survey_location");
		
		showSurveyNotification(
				getString(R.string.app_name)+ ": " + localize("R.string.message_gcm_new_surveys"),
				(surveyTitle != null ? surveyTitle : "") + " - " + (surveyLocation != null ? surveyLocation : ""));
		
			
	}
	
	/**
	 * The message is ignored when its profile_id matches no stored profile.
	 */
	private void handleProfileMessage(RemoteMessage message) {
		ProfileManager pm = ProfileManager.getInstance();
		pm.load();
		
		String profileId = message.getData().get("profile_id");
		
		Profile p = pm.getProfile(profileId);
		if(p == null) {
			return;
		}
		
		boolean messageForCurrentProfile = false;
		Profile currentProfile = pm.getCurrentProfile();
		if(currentProfile != null && profileId.equals(currentProfile.getId())) {
			messageForCurrentProfile = true;
		}
		// Read once into a local so the null check and the call use the same referent even if the
		// static field changes.
		Reference<MessageReceiver> receiverRef = messageReceiver;
		MessageReceiver receiver = receiverRef != null ? receiverRef.get() : null;
		
		// In-app delivery needs both a message for the current profile and a live receiver;
		// otherwise a notification is posted only if the message has a notification part, so
		// data-only messages in that case are dropped.
		if(messageForCurrentProfile && receiver != null) {
			receiver.receiveMessage(buildMessageData(message));
			
		}
		
		else if(message.getNotification() != null){
			showNotificationFromMessage(message);
		}
	}
	
	/**
	 * Builds {title, body, image?, message_id, from, collapse_key, priority, data:{...}}, copying
	 * every data pair as a string, e.g. data profile_id "7" becomes "data":{"profile_id":"7"}; the
	 * notification fields are absent when there is no notification part.
	 */
	public JsonObject buildMessageData(RemoteMessage message) {
		JsonObject messageData = new JsonObject();
		RemoteMessage.Notification notification = message.getNotification();
		if(notification != null) {
			messageData.addProperty("title",  notification.getTitle());
			messageData.addProperty("body", notification.getBody());
			if(notification.getImageUrl() != null) {
				messageData.addProperty("image", notification.getImageUrl().toString());
			}
		}
		messageData.addProperty("message_id", message.getMessageId());
		messageData.addProperty("from", message.getFrom());
		messageData.addProperty("collapse_key", message.getCollapseKey());
		messageData.addProperty("priority", message.getPriority());
		JsonObject payload = new JsonObject();
		messageData.add("data", payload);
		for(Map.Entry<String, String> dataEntry : message.getData().entrySet()) {
			payload.addProperty(dataEntry.getKey(), dataEntry.getValue());
		}
		
		return messageData;
	}
	
	/** The push id of this install; sync registers it with each profile's server. */
	@Override
	public void onNewToken(String token) {
		// Stores the new token through MobiAudit.setRegistrationId.
		MobiAudit.setRegistrationId(this, token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		RemoteMessage.Notification notification = message.getNotification();
		// Survey routing needs no notification part and both survey keys; a message that has a
		// notification part, or lacks either key, goes to the profile path.
		if(notification == null && message.getData().containsKey("survey_title") && message.getData().containsKey("survey_location")) {
			handleSurveyMessage(message);
		}
		
		else {
			handleProfileMessage(message);
		}
	}
	
	
}
