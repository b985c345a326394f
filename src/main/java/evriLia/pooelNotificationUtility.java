/*
 * Shows one download notification under a fixed id, so each call replaces the previous one.
 * createNotification builds it at 0% and stores the Builder. progressUpdate, completed and cancel
 * reuse that Builder or id, so createNotification must run first.
 */
package evriLia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The progress notification of a download.
 */
public class pooelNotificationUtility {

	static final String CHANNEL_ID = "pooel_download";
	static final int NOTIFICATION_ID = 1;

	Context mContext;
	NotificationManager mNotificationManager;
	Notification.Builder mBuilder;

	public pooelNotificationUtility(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	public void createNotification(String ticker, String title) {
		// From API 26 a notification must name a channel, so the channel exists before the Builder
		// that uses it.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW));
			mBuilder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			mBuilder = new Notification.Builder(mContext);
		}
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker(ticker)
			.setContentTitle(title)
			.setContentText("0%")
			.setOngoing(true)
			.setProgress(100, 0, false);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public void progressUpdate(int percentageComplete) {
		// The bar's maximum is fixed at 100. For example, 42 shows "42%" and a bar filled to 42.
		mBuilder.setContentText(percentageComplete + "%").setProgress(100, percentageComplete, false);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public void completed() {
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setContentText("Download completato")
			.setOngoing(false)
			.setProgress(0, 0, false);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public void cancel() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

}
