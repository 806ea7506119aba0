/*
 * Posts a notification that opens UploadDownloadActivity when tapped, cancels itself on tap and
 * blinks a green LED. From Honeycomb on it builds with Notification.Builder, and before that with
 * the old constructor plus setLatestEventInfo called by reflection.
 */
package app.file.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import ibnn.file.manager.managefiles.UploadDownloadActivity;

public class NotificationHelper {

	private Context context;

	public NotificationHelper(Context context) {
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public void show(CharSequence ticker, CharSequence title,CharSequence text,int id) {

		NotificationManager n = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

	// The timestamp and ticker are only used on the pre-Honeycomb path.
	long time=System.currentTimeMillis();
		Intent notificationIntent = new Intent(context,
				UploadDownloadActivity.class);
		// CLEAR_TOP finishes any activities above an existing UploadDownloadActivity instead of
		// stacking a new copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification from here shares one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder b = new Notification.Builder(context);
			b.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
					.setContentTitle(title).setContentText(text)
					.setContentIntent(contentIntent);
			
			NotificationManager not=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// getNotification is the build call available from API 11, before build existed.
			Notification not1=b.getNotification();
			not1.ledARGB=Color.GREEN;
			not1.ledOnMS=800;
			not1.ledOffMS=2000;
			// FLAG_SHOW_LIGHTS is what makes the colour and the 800 ms on, 2000 ms off timings
			// apply.
			not1.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
			// Reusing an id replaces the notification posted earlier under that id.
			not.notify(id, not1);
		} else {
			Notification n2=new Notification(R.drawable.ic_launcher, ticker,
					time);
			n2.ledARGB=Color.GREEN;
			n2.ledOnMS=800;
			n2.ledOffMS=2000;
			n2.flags|=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
			n2.icon = R.drawable.ic_launcher;
			// If the reflective call fails, the notification is still posted without title or
			// text.
			try {
				// called by reflection since the method is gone from newer SDKs
				n2.getClass()
						.getMethod("setLatestEventInfo", Context.class,
								CharSequence.class, CharSequence.class,
								PendingIntent.class)
						.invoke(n2, context, title, text, contentIntent);
			} catch (Exception e) {}
			n.notify(id, n2);
		}
	}
}
