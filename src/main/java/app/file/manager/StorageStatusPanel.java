/*
 * Fills a storage summary screen with used and total space for up to two local volumes and for
 * four cloud accounts: Google Drive, OneDrive, Dropbox and Box. refreshStorageViews writes the
 * local rows directly, then handles each cloud row: it hides the row, greys it out when no account
 * name is stored, or starts a quota task. Each task fetches numbers in doInBackground and writes
 * its row's text and progress bar in onPostExecute, showing a no-connection message when its total
 * stays zero. OneDrive first signs in through connectOneDrive, whose callback stores the token in
 * a shared field and only then starts the OneDrive task. All views are found by id on the hosting
 * activity, so that activity's layout must already hold them.
 */
package app.file.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.box.sdk.BoxUser;
import com.dropbox.core.v2.users.SpaceUsage;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import ibnn.file.manager.managefiles.DriveHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Holds the activity whose views get updated, plus the Google account name and OneDrive token that
 * the inner quota tasks read.
 */
public class StorageStatusPanel {

	private Activity activity;

	/**
	 * Set by refreshStorageViews just before the Google Drive task starts; that task builds its
	 * credential from it.
	 */
	private String googleDriveUser = null;
	/**
	 * Written by the OneDrive auth callback and sent as a query parameter by OneDriveQuotaTask, so
	 * that task must start only after sign-in succeeds.
	 */
	private String oneDriveToken = null;

	/**
	 * Replaced with a new client on every connectOneDrive call.
	 */
	private LiveAuthClient oneDriveAuthClient = null;
	/**
	 * Assigned on the Google Drive task's background thread and used only there.
	 */
	private Drive driveService = null;

	public StorageStatusPanel(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Counts volumes with i: the first fills the primary row, the second fills the secondary row,
	 * and any later ones are counted but not shown. Any exception in the chain stops the rest of
	 * the refresh silently, so later cloud rows keep their layout defaults.
	 */
	public void refreshStorageViews() {
		try {
			int i = 0;
			ArrayList<String> storageVolumes = AppHelper.getStorageVolumes(activity);
			if (storageVolumes != null) {
				for (String volume : storageVolumes) {
					File volPath = new File(volume);
					if (volPath != null) {
						// When File reports zero for either figure, the AppHelper lookups by path
						// are tried instead.
						long currentQuota = Math.abs(volPath.getTotalSpace());
						long freeQuota = Math.abs(volPath.getFreeSpace());
						if (currentQuota == 0)
							currentQuota = AppHelper.getVolumeTotalSpace(activity, volPath.getPath());
						if (freeQuota == 0)
							freeQuota = AppHelper.getVolumeFreeSpace(activity, volPath.getPath());
						long usedSpace = (currentQuota - freeQuota);

						// The label shows only the last path segment, while the tag keeps the full
						// path for whoever reads the row later.
						if (i == 0) {
							TextView sdcard_1 = (TextView) activity.findViewById(R.id.sdcard_1);
							sdcard_1.setText(volPath.getName());
							sdcard_1.setTag(volPath.getPath());

							TextView sdcard_1_space = (TextView) activity.findViewById(R.id.sdcard_1_space);
							sdcard_1_space.setText(AppHelper.formatSizeWithPattern(usedSpace, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(currentQuota, "#,##0.##"));

							// The percentage is derived from free space, not used space: with a
							// total of 64 GB and 16 GB free, 16/64 = 0.25 rounds to 25, so the bar
							// shows 100 - 25 = 75.
							int percents = 100 - Math.round(((float) freeQuota / currentQuota) * 100);
							ProgressBar device = (ProgressBar) activity.findViewById(R.id.progressBar1);
							device.setProgress(percents);

							AppHelper.applyFont(sdcard_1, activity);
							AppHelper.applyFont(sdcard_1_space, activity);
						}
						if (i == 1) {
							TextView sdcard_2 = (TextView) activity.findViewById(R.id.sdcard_2);
							sdcard_2.setText(volPath.getName());
							sdcard_2.setTag(volPath.getPath());

							TextView sdcard_2_space = (TextView) activity.findViewById(R.id.sdcard_2_space);
							sdcard_2_space.setText(AppHelper.formatSizeWithPattern(usedSpace, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(currentQuota, "#,##0.##"));

							int percents = 100 - Math.round(((float) freeQuota / currentQuota) * 100);
							ProgressBar device = (ProgressBar) activity.findViewById(R.id.progressBar2);
							device.setProgress(percents);

							AppHelper.applyFont(sdcard_2, activity);
							AppHelper.applyFont(sdcard_2_space, activity);
						}
						i++;
					}
				}
			}
			// With zero volumes or only one, the secondary storage row is removed from the layout.
			if (i < 2)
				((LinearLayout) activity.findViewById(R.id.secondary_storage)).setVisibility(View.GONE);

			// Each cloud row follows the same three-way pattern: a preference that is off hides
			// the row, a missing account name greys it with the two colours, and otherwise the
			// quota is fetched. Each preference defaults to true, so rows show unless turned off.
			if (AppHelper.getBooleanPreference(activity, "enable_showm_google_drive", true)) {
				googleDriveUser = AppHelper.getStringPreference(activity, "google_drive_username", null);
				if (googleDriveUser != null) {
					// Offline, the no-connection text is set at once and no task starts.
					if (AppHelper.isNetworkAvailable(activity)) {
						new GoogleDriveQuotaTask().execute();
					} else
						((TextView) activity.findViewById(R.id.google_drive_text_space)).setText(R.string.no_connection);
				} else {
					((LinearLayout) activity.findViewById(R.id.google_drive)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
					((TextView) activity.findViewById(R.id.google_drive_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14));
				}
			} else
				((LinearLayout) activity.findViewById(R.id.google_drive)).setVisibility(View.GONE);

			if (AppHelper.getBooleanPreference(activity, "enable_showm_onedrive", true)) {
				// No network check here, because connectOneDrive does its own before signing in.
				if ((AppHelper.getStringPreference(activity, "onedrive_owner_name", null)) != null) {
					connectOneDrive();
				} else {
					((LinearLayout) activity.findViewById(R.id.onedrive)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
					((TextView) activity.findViewById(R.id.onedrive_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14));
				}
			} else
				((LinearLayout) activity.findViewById(R.id.onedrive)).setVisibility(View.GONE);

			if (AppHelper.getBooleanPreference(activity, "enable_showm_dropbox", true)) {
				if ((AppHelper.getStringPreference(activity, "dropbox_connected_name", null)) != null) {
					// Dropbox and Box tasks start without a network check here; each task checks
					// itself and leaves its total at zero when offline, which yields the
					// no-connection text.
					new DropboxQuotaTask().execute();
				} else {
					((LinearLayout) activity.findViewById(R.id.dropbox)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
					((TextView) activity.findViewById(R.id.dropbox_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14));
				}
			} else
				((LinearLayout) activity.findViewById(R.id.dropbox)).setVisibility(View.GONE);

			if (AppHelper.getBooleanPreference(activity, "enable_showm_box", true)) {
				if ((AppHelper.getStringPreference(activity, "box_owner_name", null)) != null) {
					new BoxQuotaTask().execute();
				} else {
					((LinearLayout) activity.findViewById(R.id.box)).setBackgroundColor(activity.getResources().getColor(R.color.f_color_24));
					((TextView) activity.findViewById(R.id.box_text)).setTextColor(activity.getResources().getColor(R.color.f_color_14));
				}
			} else
				((LinearLayout) activity.findViewById(R.id.box)).setVisibility(View.GONE);

		} catch (Exception e) {
		}
	}

	/**
	 * Signs in with the configured scopes; the quota task is started from the callback, so it
	 * never runs before a token exists. An auth error does nothing, leaving the row's text as it
	 * was.
	 */
	private void connectOneDrive() {
		try {
			if (AppHelper.isNetworkAvailable(activity)) {
				oneDriveAuthClient = new LiveAuthClient(activity, "YOUR_ONEDRIVE_CLIENT_ID");
				oneDriveAuthClient.initialize(Arrays.asList(AppState.oneDriveScopes), new LiveAuthListener() {
					@Override
					public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
						// Any status other than CONNECTED starts no task and stores no token.
						if (status == LiveStatus.CONNECTED) {
							oneDriveToken = session.getAccessToken();
							new OneDriveQuotaTask().execute();
						}
					}

					@Override
					public void onAuthError(LiveAuthException exception, Object userState) {
					}
				});
			} else
				((TextView) activity.findViewById(R.id.onedrive_text_space)).setText(R.string.no_connection);
		} catch (Exception e) {
		}
	}

	/**
	 * Cloud codes are 1 Google Drive, 2 OneDrive, 3 Dropbox and 4 Box. Any other value leaves the
	 * layout's default message and opens preferences without a cloud extra. The first button opens
	 * PrefsActivity with the same code; the second only closes the dialog.
	 */
	public static void showNotConnectedDialog(final int cloud, final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);

			TextView dMessage = (TextView) dialog.findViewById(R.id.dMessage);
			if (cloud == 1)
				dMessage.setText(activity.getString(R.string.google_drive) + " " + activity.getString(R.string.not_connected) + ". " + activity.getString(R.string.connect_now));

			if (cloud == 2)
				dMessage.setText(activity.getString(R.string.onedrive) + " " + activity.getString(R.string.not_connected) + ". " + activity.getString(R.string.connect_now));

			if (cloud == 3)
				dMessage.setText(activity.getString(R.string.dropbox) + " " + activity.getString(R.string.not_connected) + ". " + activity.getString(R.string.connect_now));

			if (cloud == 4)
				dMessage.setText(activity.getString(R.string.box) + " " + activity.getString(R.string.not_connected) + ". " + activity.getString(R.string.connect_now));

			Button button1 = (Button) dialog.findViewById(R.id.button1);
			button1.setText(R.string.ok);
			button1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, PrefsActivity.class);
					if (cloud == 1)
						intent.putExtra("cloud", 1);
					if (cloud == 2)
						intent.putExtra("cloud", 2);
					if (cloud == 3)
						intent.putExtra("cloud", 3);
					if (cloud == 4)
						intent.putExtra("cloud", 4);
					activity.startActivity(intent);
					// Called right after startActivity so the custom slide and fade replace the
					// default transition for that launch.
					activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
					dialog.dismiss();
				}
			});
			Button button2 = (Button) dialog.findViewById(R.id.button2);
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			AppHelper.applyFont(button1, activity);
			AppHelper.applyFont(button2, activity);
			AppHelper.applyFont((TextView) dialog.findViewById(R.id.app_name), activity);
			AppHelper.applyFont((TextView) dialog.findViewById(R.id.dMessage), activity);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Each task's fields carry results from the background thread to onPostExecute; a totalBytes
	 * of zero is the failure signal that updateView checks.
	 */
	class GoogleDriveQuotaTask extends AsyncTask<Void, Long, Void> {
		long totalBytes = 0;
		long freeBytes = 0;
		long usedBytes = 0;
		float usedPercent = 0;

		@Override
		protected Void doInBackground(Void... params) {
			return fetchQuota(params);
		}

		protected Void fetchQuota(Void... params) {
			try {
				if (AppHelper.isNetworkAvailable(activity)) {
					if (totalBytes == 0) {
						DriveHelper helper = new DriveHelper();
						// The credential is built from the stored Google account name held in
						// googleDriveUser.
						driveService = helper.buildDriveService(helper.getCredential(activity, googleDriveUser));

						// setFields limits the response to the storageQuota part of the About
						// resource.
						About about = driveService.about().get().setFields("storageQuota").execute();

						totalBytes = Math.abs(about.getStorageQuota().getLimit());
						// Free space is the limit minus Drive usage: a 15 GB limit with 5 GB used
						// gives 10 GB free, 5 GB used and about 33.3 percent.
						freeBytes = Math.abs(about.getStorageQuota().getLimit() - about.getStorageQuota().getUsageInDrive());
						usedBytes = totalBytes - freeBytes;
						usedPercent = (float) (totalBytes - freeBytes) / totalBytes * 100;
					}
				}
			} catch (Exception e) {
				// Resetting to zero makes updateView show the no-connection text instead of
				// partial numbers.
				totalBytes = 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateView(result);
		}

		protected void updateView(Void result) {
			try {
				TextView google_drive_text_space = (TextView) activity.findViewById(R.id.google_drive_text_space);
				if (totalBytes > 0) {
					TextView google_drive_text = (TextView) activity.findViewById(R.id.google_drive_text);

					google_drive_text_space.setText(AppHelper.formatSizeWithPattern(usedBytes, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(totalBytes, "#,##0.##"));
					ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar3);
					// The cast truncates, so 33.3 becomes 33.
					pb.setProgress((int) usedPercent);

					AppHelper.applyFont(google_drive_text, activity);
					AppHelper.applyFont(google_drive_text_space, activity);
				} else
					google_drive_text_space.setText(R.string.no_connection);
			} catch (Exception e) {
			}
		}
	}

	class OneDriveQuotaTask extends AsyncTask<Void, Long, Void> {
		long totalBytes = 0;
		long freeBytes = 0;
		long usedBytes = 0;
		float usedPercent = 0;

		@Override
		protected Void doInBackground(Void... params) {
			return fetchQuota(params);
		}

		protected Void fetchQuota(Void... params) {
			try {
				if (AppHelper.isNetworkAvailable(activity)) {
					InputStream is = null;
					StringBuilder resultString = new StringBuilder();
					// The API base comes from a preference with a built-in default, and the token
					// travels as a query parameter.
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(AppHelper.getStringPreference(activity, "onedrive_api_url", "https://apis.live.net/v5.0/") + "me/skydrive/quota?access_token=" + oneDriveToken).openConnection();
					// Connection setup gives up after 8 seconds and throws, which the outer catch
					// turns into a zero total.
					urlConnection.setConnectTimeout(8000);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					is = urlConnection.getInputStream();

					String line;
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					try {
						while ((line = br.readLine()) != null) {
							resultString.append(line);
						}
					} catch (Exception e) {
						// a failed read still parses whatever was received
					} finally {
						// An empty or cut-off body makes the JSONObject constructor throw; that
						// exception reaches the outer catch and zeroes the total.
						urlConnection.disconnect();
						JSONObject resultJson = new JSONObject(resultString.toString());
						// optString gives an empty string for a missing key, and Long.valueOf then
						// throws, again ending in a zero total. For example, a quota of
						// 26843545600 with 21474836480 available gives 5368709120 used and 20
						// percent.
						totalBytes = Long.valueOf(resultJson.optString("quota"));
						freeBytes = Long.valueOf(resultJson.optString("available"));

						usedBytes = totalBytes - freeBytes;
						usedPercent = (float) (totalBytes - freeBytes) / totalBytes * 100;
					}
				} else
					totalBytes = 0;
			} catch (Exception e) {
				totalBytes = 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateView(result);
		}

		protected void updateView(Void result) {
			try {
				TextView onedrive_text_space = (TextView) activity.findViewById(R.id.onedrive_text_space);
				// Any positive total counts as success; zero from any failure path shows the
				// no-connection string.
				if (totalBytes > 0) {
					TextView onedrive_text = (TextView) activity.findViewById(R.id.onedrive_text);

					onedrive_text_space.setText(AppHelper.formatSizeWithPattern(usedBytes, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(totalBytes, "#,##0.##"));
					ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar4);
					pb.setProgress((int) usedPercent);

					AppHelper.applyFont(onedrive_text, activity);
					AppHelper.applyFont(onedrive_text_space, activity);
				} else
					onedrive_text_space.setText(R.string.no_connection);
			} catch (Exception e) {
			}
		}
	}

	class DropboxQuotaTask extends AsyncTask<Void, Long, Void> {
		long totalBytes = 0;
		long freeBytes = 0;
		long usedBytes = 0;
		float usedPercent = 0;

		@Override
		protected Void doInBackground(Void... params) {
			return fetchQuota(params);
		}

		protected Void fetchQuota(Void... params) {
			try {
				// The request runs only when online; offline, the total stays zero and the row
				// reports no connection.
				if (AppHelper.isNetworkAvailable(activity) && (totalBytes == 0)) {
					SpaceUsage spaceUsage = AppHelper.createDropboxClient(activity).users().getSpaceUsage();

					// Only the individual allocation is read; if that accessor throws, the catch
					// zeroes the total.
					totalBytes = Math.abs(spaceUsage.getAllocation().getIndividualValue().getAllocated());
					// Free space is the allocation minus the used bytes, so used ends up equal to
					// the reported usage when usage is below the allocation.
					freeBytes = Math.abs(spaceUsage.getAllocation().getIndividualValue().getAllocated() - spaceUsage.getUsed());
					usedBytes = totalBytes - freeBytes;
					usedPercent = (float) (totalBytes - freeBytes) / totalBytes * 100;
				}
			} catch (Exception e) {
				totalBytes = 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateView(result);
		}

		protected void updateView(Void result) {
			try {
				TextView dropbox_text_space = (TextView) activity.findViewById(R.id.dropbox_text_space);
				if (totalBytes > 0) {
					TextView dropbox_text = (TextView) activity.findViewById(R.id.dropbox_text);

					dropbox_text_space.setText(AppHelper.formatSizeWithPattern(usedBytes, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(totalBytes, "#,##0.##"));
					// Each cloud row has its own bar: progressBar5 for Dropbox, progressBar6 for
					// Box.
					ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar5);
					pb.setProgress((int) usedPercent);

					AppHelper.applyFont(dropbox_text, activity);
					AppHelper.applyFont(dropbox_text_space, activity);
				} else
					dropbox_text_space.setText(R.string.no_connection);
			} catch (Exception e) {
			}
		}
	}

	class BoxQuotaTask extends AsyncTask<Void, Long, Void> {
		long totalBytes = 0;
		long freeBytes = 0;
		long usedBytes = 0;
		float usedPercent = 0;

		@Override
		protected Void doInBackground(Void... params) {
			return fetchQuota(params);
		}

		protected Void fetchQuota(Void... params) {
			try {
				if (AppHelper.isNetworkAvailable(activity)) {
					// The Box client comes from ManagerBoxActivity, and getInfo performs the
					// network call for the current user.
					BoxUser.Info quota = BoxUser.getCurrentUser(ibnn.file.manager.managefiles.ManagerBoxActivity.createBoxClient(activity)).getInfo();

					// The space amount is the account total and space used is subtracted to get
					// free space, mirroring the other providers.
					totalBytes = Math.abs(quota.getSpaceAmount());
					freeBytes = Math.abs(quota.getSpaceAmount() - quota.getSpaceUsed());
					usedBytes = totalBytes - freeBytes;
					usedPercent = (float) (totalBytes - freeBytes) / totalBytes * 100;
				}
			} catch (Exception e) {
				totalBytes = 0;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateView(result);
		}

		protected void updateView(Void result) {
			try {
				TextView box_text_space = (TextView) activity.findViewById(R.id.box_text_space);
				// The same zero-means-failure rule as the other tasks decides between quota text
				// and the no-connection message.
				if (totalBytes > 0) {
					TextView box_text = (TextView) activity.findViewById(R.id.box_text);

					box_text_space.setText(AppHelper.formatSizeWithPattern(usedBytes, "#,##0.##") + " / " + AppHelper.formatSizeWithPattern(totalBytes, "#,##0.##"));
					ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar6);
					pb.setProgress((int) usedPercent);

					AppHelper.applyFont(box_text, activity);
					AppHelper.applyFont(box_text_space, activity);
				} else
					box_text_space.setText(R.string.no_connection);
			} catch (Exception e) {
			}
		}
	}
}
