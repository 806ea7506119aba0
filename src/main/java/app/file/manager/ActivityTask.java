/*
 * Reads a pipe-separated parameter string over HTTP and uses it to show an optional, pulsing
 * gift-box button. loadParams starts ParamsFetchTask, which downloads on a background thread;
 * applyParams then runs on the UI thread and writes the shared fields (enabled, giftType,
 * imageUrl, title, message, actionUrl, threshold). When enabled, it starts GiftBoxImageTask, which
 * reads those fields, fetches the image, and wires the button to a download dialog. The pulse
 * animator is static, so a click cancels whichever pulse was started last.
 */
package app.file.manager;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

import ibnn.file.manager.addons.animation.PulseAnimator;

@SuppressLint({"NewApi", "InflateParams"})
public class ActivityTask {
	private Activity activity;
	private ArrayList<String> skippedApps;
	private boolean enabled;
	// Starts at 1, and GiftBoxImageTask only acts on types 0 and 5, so the button stays hidden
	// unless the parameters choose one of those.
	private int giftType = 1;
	private static ObjectAnimator pulseAnimator;
	private String imageUrl;
	private String title;
	private String message;
	private String actionUrl;
	// Replaced by parts[13] when that field parses as a float; otherwise it keeps 0.64.
	private float threshold=0.64f;
	
	ActivityTask(Activity activity){
		this.activity=activity;
	}

	protected void loadParams() {
		new ParamsFetchTask().execute();

	}

	protected class AppItem {
		protected String title;

	}

	class ParamsFetchTask extends AsyncTask<Void, Void, Void> {
		boolean online;
		String response = "";
		String[] parts;
		/**
		 * Starts at 3 and only ever changes to -1 on failure; applyParams only checks for -1.
		 */
		int status = 3;

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				// When offline this returns early with online false, so applyParams does nothing.
				online = AppHelper.isNetworkAvailable(activity);
				if (!online)
					return null;
				try {
					URL url = new URL(
							"https://params.example/filemanager/appnext/params.txt");
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					// Only connecting is bounded at 3000 ms; reading uses the connection's
					// defaults.
					connection.setConnectTimeout(3000);
					connection.setRequestMethod("GET");
					connection.connect();
					InputStream iStream = connection.getInputStream();
					StringBuilder builder = new StringBuilder();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(iStream));
					String line;
					try {
						// readLine drops line breaks, so "a|b" followed by a line "c" joins into
						// "a|bc".
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					} catch (Exception e) {
						status = -1;
					}
					// Text from a failed read is still split below, but status -1 makes
					// applyParams ignore it.
					connection.disconnect();

					try {
						// The pipe is escaped because a bare | is regex alternation, and split
						// drops trailing empty fields, so a short response makes the later
						// parts[n] lookups throw and fall into their catches.
						response = builder.toString();
						// parameters are separated by '|'
						parts = response.split("\\|");
					} catch (Exception e) {
						status = -1;
					}
				} catch (Exception e) {
					status = -1;
				}
			} catch (Exception e) {
				status = -1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			applyParams(result);
		}

		protected void applyParams(Void result) {
			if(!(online&&status!=-1))
				return;
			// The finally below starts GiftBoxImageTask whenever enabled is true, even after the
			// early return in the parts[10] block.
			try {
			try {
			try{
				// Any first field other than exactly "false" enables the gift box.
				if(parts[0].contentEquals("false"))
					enabled=false;
				else
					enabled=true;
			}catch(Exception e){}
			
			try{
				giftType=AppHelper.parseInt(parts[1], 1);
				// "E" means no content and leaves fields 2 to 5 unchanged; with only four fields,
				// imageUrl and title get set before parts[4] throws.
				if(!parts[2].contentEquals("E")){
					imageUrl=parts[2];
					title=parts[3];
					message=parts[4];
					actionUrl=parts[5];
				}
			}catch(Exception e){}
			
			try{
				if(parts[6].contentEquals("false")){
					
				}
			}catch(Exception e){}
			try{
				if(!parts[8].contentEquals("E")){
					
				}
			}catch(Exception e){}
			
			try{
				if(!parts[10].contentEquals("E")){
						// parts[10] is a comma list, for example "a,b" gives two entries, saved
						// under "native_apps_to_skipp" in the finally even if splitting fails.
						skippedApps=new ArrayList<String>();
					try{					
				String[]	sApps=parts[10].split(",");
				for(String r:sApps)
					skippedApps.add(r);
					}catch(Exception e){					
					}finally{
						AppHelper.saveStringList(skippedApps, activity, "native_apps_to_skipp");
					}
				}
			}catch(Exception e){
				// Returning here still runs the outer finally.
				return;
			}
			
			try{
				if(!parts[11].contentEquals("default")){}
					
				// A missing or non-numeric parts[13] throws, and threshold keeps its previous
				// value.
				threshold=Float.valueOf(parts[13]);
			}catch(Exception e){}
			}finally{
				if(enabled)
				new GiftBoxImageTask().execute();
			}
			}catch(Exception e){
			}
		}
	}

	class GiftBoxImageTask extends AsyncTask<Void, Void, Void> {
		Drawable image;
		String dialogTitle = null;
		String subtitle = null;
		String buttonUrl = null;
		String tag = null;
		String extra = null;
		String extraTwo = null;

		@Override
		protected Void doInBackground(Void... nothing) {
			// Other gift types skip the download and leave the dialog fields null, so showGiftBox
			// returns early.
			if (giftType == 0 || giftType == 5) {
				try {
					URL url = new URL(imageUrl);
					Bitmap bitmap = BitmapFactory
							.decodeStream(url
									.openConnection().getInputStream());
					// Scaled to 200 by 200 without filtering, whatever the source aspect ratio.
					Bitmap img = Bitmap.createScaledBitmap(bitmap, 200, 200,
							false);
					image = new BitmapDrawable(activity.getResources(), img);
				} catch (Exception e) {
					image = null;
				}finally{						
						dialogTitle = title;
						subtitle = message;
						buttonUrl = actionUrl;						
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showGiftBox(result);
		}

		protected void showGiftBox(Void result) {
			try{
				// All three texts must be present, or nothing is shown.
				if(!(dialogTitle!=null&&subtitle!=null&&buttonUrl!=null))
					return;
			// Needs R.id.gift_box in the activity layout; if it is absent, the call on null is
			// caught and nothing shows.
			ImageButton gBox = (ImageButton) activity
					.findViewById(R.id.gift_box);
			if (giftType == 0 || giftType == 5) {
				gBox.setVisibility(View.VISIBLE);
				gBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pulseAnimator != null)
							pulseAnimator.cancel();
						AppHelper.showAppDownloadDialog(activity, image,
								dialogTitle, subtitle, buttonUrl, ActivityTask.this, tag,
								extra, extraTwo);
					}
				});
			}
			// REVERSE with 11 repeats gives 12 passes of 500 ms, about 6 s, ending on the starting
			// state.
			pulseAnimator = PulseAnimator.create().setView(gBox).setDuration(500)
					.setRepeatMode(ObjectAnimator.REVERSE)
					.setRepeatCount(11).start();}catch(Exception e){}
		}
	};

	// Orders items by title read as a float, highest first, so "3.5" comes before "2"; ties and
	// errors return -1.
	private static Comparator<AppItem> appComparator = new Comparator<AppItem>() {

		@Override
		public int compare(AppItem lhs, AppItem rhs) {
			try {
				int result = Float.compare(
						AppHelper.parseFloat(rhs.title, 0f),
						AppHelper.parseFloat(lhs.title, 0f));
				if (result == 0) {
					return -1;
				}
				return result;
			} catch (Exception e) {
				return -1;
			}
		}

	};








}
