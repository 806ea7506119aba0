/*
 * Lists the paths saved under the "favorites" string-list preference, showing each file's name and
 * full path, and lets the user remove entries after a confirming dialog. Loading reads the list on
 * a background thread and queues each row onto the UI thread through setInfos. When it completes,
 * it builds an InfoAdapter over the shared m_folder_file list and fades the ListView in. Tapping a
 * row opens the remove dialog; on confirmation the row animates out, is then dropped from
 * m_folder_file and from the saved list, and AppState.favoritesChanged is set. onClickAdd opens
 * FavoritesSelectListActivity and sets refresh, so onResume reloads the list once on return.
 */
package ibnn.file.manager.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.file.manager.AppFileManager;
import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "UseSparseArrays", "SetJavaScriptEnabled", "NewApi" })
public class FavoritesListActivity extends Activity {

	private ProgressBar barLoading;
	private WebView webView;
	private InfoAdapter m_adapter;
	// This same ArrayList object is handed to InfoAdapter, so clearing or removing items here
	// changes what the list shows after notifyDataSetChanged.
	private ArrayList<FileInfo> m_folder_file;
	private ListView list;
	// Set by onClickAdd and cleared in onResume right after a reload is started.
	private boolean refresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_list_activity);

		try{
			// Get the tracker object
			AppFileManager application = (AppFileManager) getApplication();
			application.getTracker(AppFileManager.TrackerId.APP_TRACKER);
		}
		catch(Exception e){
		}

		AppHelper.applyFont((TextView) findViewById(R.id.titletext), FavoritesListActivity.this);
		AppHelper.applyFont((Button) findViewById(R.id.button1), FavoritesListActivity.this);
		

		m_folder_file = new ArrayList<FileInfo>();

		// The first load happens here, because refresh starts false and onResume does not reload.
		new Loading().execute();

	}

	public void onClickAdd(View v){
		Intent intent = new Intent(FavoritesListActivity.this, FavoritesSelectListActivity.class);
		
		startActivity(intent);
		overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
		// This activity's onResume runs on return from the add screen and sees this flag.
		refresh=true;
	}
	
	private void setInfos(final String fName, final String desc) {
		// Rows are added only on the UI thread. Runnables posted during doInBackground are queued
		// ahead of onPostExecute, so the adapter is built over the complete list.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileInfo f = new FileInfo();
				f.folderFileName = fName;
				f.description = desc;

				m_folder_file.add(f);
			}
		});
	}

	// folderFileName is the display name, and description holds the full path, which is also the
	// key used when removing the entry from the saved list.
	protected class FileInfo {
		protected String folderFileName;
		protected Drawable icon;
		protected String description;
		protected int fileFlags;
	}

	class Loading extends AsyncTask<String, Void, Void> {

		ArrayList<String> folders;

		@Override
		protected void onPostExecute(Void result) {
			FavoritesListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Skips building the adapter when the activity is already closing.
					if(!isFinishing()){
						m_adapter = new InfoAdapter(FavoritesListActivity.this, R.layout.favorites_list_row, 
								m_folder_file);

						// list is found in onPreExecute, and each load replaces the previous
						// adapter with a new one.
						if(list != null && m_adapter != null){
							list.setCacheColorHint(0);
							list.setAdapter(m_adapter);

							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									Holder holder = (Holder)view.getTag();
									if(holder != null){
										// The row's FileInfo is recovered from the tag set in
										// getView, and its full path is passed as the entry to
										// remove.
										askToRemoveFromList(((FileInfo)holder.fName.getTag()).description, holder, view);
									}
								}
							});

							try {
								list.setVisibility(View.VISIBLE);
								// Start fade in animation on the list
								Animation animFadeIn = AnimationUtils.loadAnimation(FavoritesListActivity.this, R.anim.fade_in_2);
								list.startAnimation(animFadeIn);
								ProgressBar bar = (ProgressBar) findViewById(R.id.barloading);
								if(bar != null) bar.setVisibility(View.GONE);
							} 
							catch (Exception e) {
							}
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			FavoritesListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						// Without this clear, a reload from onResume would append every favorite
						// again to the shared list and show duplicates.
						if( m_folder_file != null && !m_folder_file.isEmpty())
							m_folder_file.clear();

						if( m_adapter != null && !m_adapter.isEmpty())
							m_adapter.clear();
					}
					catch(Exception e){
					}

					list = (ListView) findViewById(R.id.listView1);
					if(list != null)
						list.setVisibility(View.GONE);

					ProgressBar bar = (ProgressBar) findViewById(R.id.barloading);
					if(bar != null)
						bar.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		protected Void doInBackground(String... dirs) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try {
				// A null result becomes an empty list, so the loop runs zero times and an empty
				// ListView is shown.
				folders = AppHelper.loadStringList(FavoritesListActivity.this, "favorites");
				if(folders == null) folders = new ArrayList<String>();

				for (String f : folders) {
					File file = new File(f);
					
					// For "/sdcard/Docs/a.pdf" the row title is "a.pdf" and the description is
					// "/sdcard/Docs/a.pdf".
					setInfos(file.getName(), file.getPath());
				}
			} catch (Exception e) {
			}

			return null;
		}
	}
	
	private class InfoAdapter extends ArrayAdapter<FileInfo> {

		private ArrayList<FileInfo> items;
		/**
		 * One holder field is shared by all getView calls and is reassigned on each call before
		 * use.
		 */
		private Holder holder;
		
		
		/*
		 * Constructor
		 */
		public InfoAdapter(Context context, int textViewResourceId,
				ArrayList<FileInfo> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				
				// A recycled row brings its Holder in its tag, while a new row is inflated and
				// tagged once, so the findViewById lookups happen only for new rows.
				if (v != null) {
					holder = (Holder) v.getTag();
				} 
				else {
					LayoutInflater vi = (LayoutInflater)FavoritesListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.favorites_list_row, parent, false);
					holder = new Holder();
					holder.fName = (TextView) v.findViewById(R.id.textview1);
					holder.desc = (TextView) v.findViewById(R.id.textview2);

					v.setTag(holder);
				}

				FileInfo ff = items.get(position);
				if (ff != null) {
					holder.fName.setText(ff.folderFileName);
					holder.desc.setText(ff.description);
					// Tagging the name view with its FileInfo lets the click handler and the
					// removal code find the item from the row view alone.
					holder.fName.setTag(ff);
				}
			} 
			catch (Exception ex) {
			}

			return v;
		}
	}

	class Holder {
		TextView fName;
		TextView desc;
		ImageView icon;
		int rowIndex;
	}
	
	// path is the saved-list entry to delete, holder finds the FileInfo to drop from the adapter,
	// and view is the row that gets animated.
	private void askToRemoveFromList(final String path, final Holder holder, final View view){
		// custom dialog
		final Dialog dialog = new Dialog(FavoritesListActivity.this);
		try{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}catch(Exception e){
		}
		
		dialog.setContentView(R.layout.custom_dialog_30);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		try{
			((TextView) dialog.findViewById(R.id.dMessage)).setText(R.string.remove_from_list);
			Button button1 = (Button) dialog.findViewById(R.id.button1);
			button1.setText(R.string.yes);
			button1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try{
						// The saved list is read again when the user confirms, so the removal
						// edits what is stored at that moment rather than Loading's earlier copy.
						final ArrayList<String> folders = AppHelper.loadStringList(FavoritesListActivity.this, "favorites");
						
						final Animation animToRight = AppHelper.createRandomAnimation(FavoritesListActivity.this);
						animToRight.setAnimationListener(new Animation.AnimationListener(){
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								// We remove the item after finish animation
								FavoritesListActivity.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										try{
											FileInfo f = (FileInfo) holder.fName.getTag();
											// Items are removed only after the animation ends, so
											// the row view is not recycled while it is still
											// moving.
											m_folder_file.remove(f);
											m_adapter.notifyDataSetChanged();
											
											// ArrayList.remove drops only the first equal string,
											// so a path stored twice keeps one copy.
											folders.remove(path);
											AppHelper.saveStringList(folders, FavoritesListActivity.this, "favorites");
											
											// The shared AppState flag records that the favorites
											// changed, and nothing in this class clears it.
											AppState.favoritesChanged = true;
										}catch(Exception e){ }
									}
								});
							}});
						
						view.startAnimation(animToRight);
					}catch(Exception e){ }
				}});
			
			Button button2 = (Button) dialog.findViewById(R.id.button2);
			button2.setText(R.string.no);
			button2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}});
			
			AppHelper.applyFont(button1, FavoritesListActivity.this);
			AppHelper.applyFont(button2, FavoritesListActivity.this);
			
			AppHelper.applyFont((TextView) dialog.findViewById(R.id.textView1), FavoritesListActivity.this);
			AppHelper.applyFont((TextView) dialog.findViewById(R.id.dMessage), FavoritesListActivity.this);
			
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					boolean back = false;
					// Only a completed, uncancelled release of the back key cancels the dialog and
					// is consumed, while other keys pass through unhandled.
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						back = true;
						dialogInterface.cancel();
					}
					return back;
				}
			});

			dialog.show();
		} catch(Exception e){
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded once after returning from the add screen, and resetting the flag
		// stops later resumes from reloading.
		if(refresh){
			new Loading().execute();
			refresh=false;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(AppHelper.getBooleanPreference(FavoritesListActivity.this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(AppHelper.getBooleanPreference(FavoritesListActivity.this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
	
	/*
	 * Go Back Button Click
	 */
	public void goBack(View v) {
		// We show the animation for going back
		FavoritesListActivity.this.finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onBackPressed() {
		// We show the animation for going back
		FavoritesListActivity.this.finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
	
	
}
