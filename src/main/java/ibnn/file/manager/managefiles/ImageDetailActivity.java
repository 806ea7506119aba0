/*
 * Shows one image file full screen and lets the user pan, pinch-zoom, swipe between images of the
 * same folder, and share, open, inspect, copy or delete it from an overlay menu. The file shown is
 * always the one named by AppState.currentPath; each navigation step rewrites that path and starts
 * a new LoadImageTask, which decodes a downsampled bitmap off the UI thread, rescales it to the
 * view and fits it with a centering matrix. onTouch then edits that same matrix for panning and
 * zooming. Raw touches go to TouchTracker first, which reports swipes back through onSwipe.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.FileDeleter;
import app.file.manager.R;
import app.file.manager.TouchTracker;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "NewApi", "ClickableViewAccessibility" }) 
public class ImageDetailActivity extends Activity implements View.OnTouchListener, TouchTracker.NavigationListener 
{
	// Static, so shared by every instance: each catch tests and then increments it, so only the
	// first reported exception per process reaches FirebaseCrash (0 passes the test, 1 and above
	// do not).
	public static int crashReportCount=0;
	
	private ImageView imageView;
	private ProgressBar loadingBar;
	private Bitmap bitmap;
	// Upper bounds in pixels used only to choose the decode sample size; the final on-screen size
	// comes from the view size in onProgressUpdate.
	private int maxWidth=1000,
				maxHeight=1000;
	private Animation fadeInAnimation;
	private String dateFormatPattern;
	// Non-null exactly while the overlay menu is attached; onBackPressed and onCreateOptionsMenu
	// use this to decide between closing and opening it.
	private RelativeLayout menuView;
	
	//touchtracker
	private TouchTracker touchTracker;
	
	//next/prev
	private ArrayList< String > imagePaths,
			folderImagePaths;
	// Set once from the launching intent; when true the menu button is hidden and the menu key
	// does nothing.
	private boolean hideMenu;
	
	//for zoom etc
	private Matrix imageMatrix = new Matrix(),
					savedMatrix = new Matrix();
	// Gesture state for onTouch: 0 means no gesture, 1 a one-finger drag, 2 a two-finger zoom.
	int touchMode=0;
	// startPoint is where the drag began and midPoint the pinch centre; both stay fixed for the
	// rest of the gesture.
	PointF startPoint = new PointF(), midPoint = new PointF();
	// Finger distance at the start of a pinch; each zoom step scales by current distance divided
	// by this value.
	float startSpacing = 1.0f;

	// Reads the date pattern used under the image, wires TouchTracker to this activity as its
	// NavigationListener, applies the hideMenu extra, then starts the first image load.
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//setContentView
		setContentView(R.layout.image_details);

		//variables etc
		dateFormatPattern = AppHelper.getStringPreference(this, "list_date_preference", "MMM dd, yyyy kk:mm:ss");
		imageView = (ImageView) findViewById(R.id.imageView1);

		//touch tracking
		touchTracker = new TouchTracker(this, this);

		//check bundle-params
		try
		{
			// Missing extras or a failing lookup leave hideMenu false, so the menu button stays
			// visible.
			Bundle bundleExtras=getIntent().getExtras();
			if(bundleExtras!=null)
			{
				//hidemenu?
				hideMenu=bundleExtras.getBoolean("hideMenu", false);
				if(hideMenu)
				{
					ImageButton menuButton=(ImageButton) findViewById(R.id.imageButton1);
					menuButton.setVisibility(View.INVISIBLE);
				}
			}
		}
		catch(Exception e)
		{}

		//load image
		new LoadImageTask().execute();
	}
	
	//-----------------------------------------------------------------------------------------------------
	public void goBack(View view) 
	{
		// overridePendingTransition must come right after finish() for the exit animation to
		// replace the default one.
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500); 
	}

	//-----------------------------------------------------------------------------------------------------	
	private void openFile(final String filePath) 
	{
		// Chooses a viewer by file extension. endsWith is case-sensitive, so "IMG.JPG" matches
		// none of the branches and ends in the chooser dialog; a null path does nothing.
		try
		{	
			if(filePath!=null)
			{
				if(filePath.endsWith(".apk"))
				{
					//install apk
					AppHelper.installApk(this, filePath);
				}
				else
				{
					if(filePath.endsWith(".txt"))
					{
						//open text-file
						AppHelper.openTextFile(this, filePath);
					}
					else
					{
						if(filePath.endsWith(".png") || filePath.endsWith(".jpg"))
						{
							//image
							AppHelper.openImageFile(this, filePath);
						}
						else
						{
							if(filePath.endsWith(".mp3")|| filePath.endsWith(".wav"))
							{
								AppHelper.openAudioFile(this, filePath);
							}
							else
							{
								if(filePath.endsWith(".avi")|| filePath.endsWith(".mp4")|| filePath.endsWith(".3gp"))
								{
									AppHelper.openVideoFile(this, filePath);
								}
								else
								{
									if(filePath.endsWith(".zip"))
									{
										AppHelper.openZipFile(this, filePath);
									}
									else
									{
										// No known extension: a dialog lets the user pick how to
										// open the file, and each choice opens it and then
										// dismisses the dialog.
										final Dialog dialog=AppHelper.createDialog(this, R.layout.custom_dialog_9, true);

										try
										{	((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);
											AppHelper.applyFont((TextView) dialog.findViewById(R.id.text), this);
											AppHelper.applyFont((TextView) dialog.findViewById(R.id.image), this);
											AppHelper.applyFont((TextView) dialog.findViewById(R.id.audio), this);
											AppHelper.applyFont((TextView) dialog.findViewById(R.id.video), this);
											AppHelper.applyFont((TextView) dialog.findViewById(R.id.general), this);
											AppHelper.applyFont((TextView) dialog.findViewById(R.id.app_name), this);

											((TextView) dialog.findViewById(R.id.text)).setOnClickListener(new View.OnClickListener() 
											{public void onClick(View view2) 
											  	   {//open text-file
													AppHelper.openTextFile(ImageDetailActivity.this, filePath);
													dialog.dismiss();
											  	   }
											});

											((TextView) dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() 
											{public void onClick(View view2) 
											   {//open image-file
												AppHelper.openImageFile(ImageDetailActivity.this, filePath);
												dialog.dismiss();		
											   }
											});

											((TextView) dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener() 
											{public void onClick(View view2) 
											   {//open audio-file
												AppHelper.openAudioFile(ImageDetailActivity.this, filePath);
												dialog.dismiss();		
											   }
											});

											((TextView) dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() 
											{public void onClick(View view2) 
											   {//open video-file
												AppHelper.openVideoFile(ImageDetailActivity.this, filePath);
												dialog.dismiss();		
											   }
											});

											((TextView) dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener() 
											{public void onClick(View view2) 
											   {//open file
												AppHelper.openAnyFile(ImageDetailActivity.this, filePath);
												dialog.dismiss();		
											   }
											});

											dialog.show();
										}
										catch(Exception e) 
										{if(ImageDetailActivity.crashReportCount++ < 1) FirebaseCrash.report(e);}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{if(ImageDetailActivity.crashReportCount++ < 1) FirebaseCrash.report(e);}
	}

	//--------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() 
	{
		// Back first closes an open overlay menu and only leaves the activity when none is shown.
		if (menuView != null) 
		{
			OnClickHideMenu(null);
		} 
		else 
		{
			super.onBackPressed();
		}
	}

	//------------------------------------------------------------------------------------------------
	public void OnClickPrefs(View view) 
	{
		try 
		{
			// Every action works on AppState.currentPath, the image on screen; the menu is closed
			// after any click, even one that matches no case.
			switch (view.getId()) 
			{
			case R.id.menu_share:
				AppHelper.shareFile(this, AppState.currentPath);
				break;

			case R.id.menu_openwith:
				openFile(AppState.currentPath);	
				break;

			case R.id.menu_details:
				showFileDetails();
				break;

			case R.id.menu_delete:
				confirmDelete();
				break;

			case R.id.menu_copy_to_1:
				// Only storage type 0 has an action here; for the other types this entry does
				// nothing but close the menu.
				if(AppState.storageType == 0) AppHelper.showCopyToDialog(this, null, this, null, null);
				break;
			}

			OnClickHideMenu(null);
		} 
		catch (Exception e) {}
	}

	//------------------------------------------------------------------------------------------------
	public void OnClickShowMenu(View view) 
	{
		try 
		{
			//show menu layout
			FrameLayout frame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

			// The menu is inflated fresh on every opening and added over the whole content
			// FrameLayout, so it covers the image until removed.
			menuView=(RelativeLayout) View.inflate(this, R.layout.menu_7, null);

			//copy-to entries
			TextView menuCopyTo1=(TextView)menuView.findViewById(R.id.menu_copy_to_1);
			TextView menuCopyTo2=(TextView)menuView.findViewById(R.id.menu_copy_to_2);

			// Storage type 0 offers one copy target and hides the second entry and its divider;
			// types 1 and 2 fill both labels; any other value keeps the layout's own texts.
			if(AppState.storageType == 0)
			{
				menuCopyTo1.setText(getString(R.string.copy_to)+" "+getString(R.string.cloud));
				menuView.findViewById(R.id.line_menu_copy_to_2).setVisibility(View.GONE);	
				menuCopyTo2.setVisibility(View.GONE);
			}

			if(AppState.storageType == 1)
			{
				menuCopyTo1.setText(getString(R.string.copy_to)+" "+getString(R.string.sd_card));
				menuCopyTo2.setText(getString(R.string.copy_to)+" "+getString(R.string.onedrive));
			}

			if(AppState.storageType == 2)
			{
				menuCopyTo1.setText(getString(R.string.copy_to)+" "+getString(R.string.sd_card));
				menuCopyTo2.setText(getString(R.string.copy_to)+" "+getString(R.string.google_drive));
			}

			AppHelper.applyFont(menuCopyTo1, this);	
			AppHelper.applyFont(menuCopyTo2, this);	

			AppHelper.applyFont((TextView)menuView.findViewById(R.id.menu_delete), this);
			AppHelper.applyFont((TextView)menuView.findViewById(R.id.menu_share), this);
			AppHelper.applyFont((TextView)menuView.findViewById(R.id.menu_openwith), this);
			AppHelper.applyFont((TextView)menuView.findViewById(R.id.menu_details), this);

			// Top padding equal to the menu button's height leaves the title bar row uncovered.
			menuView.setPadding(0, ((ImageButton) findViewById(R.id.imageButton1)).getHeight(), 0, 0);
			frame.addView(menuView, params);
			Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			menuView.startAnimation(a);
		} 
		catch (Exception e) 
		{}
	}

	//------------------------------------------------------------------------------------------------
	public void OnClickHideMenu(View view) 
	{
		try 
		{
			if (menuView != null) 
			{
				// The view is removed from its parent right after the fade-out starts, so the
				// animation may not be visible; hiding it first avoids a flash before removal.
				menuView.setVisibility(View.INVISIBLE);

				Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				menuView.startAnimation(a);
				((ViewManager) menuView.getParent()).removeView(menuView);

				// Clearing the field marks the menu closed for onBackPressed, onCreateOptionsMenu
				// and the next OnClickShowMenu.
				menuView = null;
			}
		} 
		catch (Exception e) 
		{}
	}

	//------------------------------------------------------------------------------------------------
	private void showFileDetails() 
	{		
		try 
		{
			// Reads the same preference key as onCreate but with a different fallback pattern, so
			// the two screens match only when the user has set the preference.
			String listDatePattern = AppHelper.getStringPreference(this, "list_date_preference", "yyyy-MM-dd kk:mm");
			final Dialog dialog = AppHelper.createDialog(this, R.layout.custom_dialog_22, true);

			TextView title = (TextView) dialog.findViewById(R.id.app_name);
			Button yesBut = (Button) dialog.findViewById(R.id.button1);
			TextView msgTxt = (TextView) dialog.findViewById(R.id.dMessage);

			File file = new File(AppState.currentPath);
			// Builds the details as HTML so the labels can be bold; the size goes through
			// AppHelper with the pattern "#,##0.#".
			msgTxt.setText(Html.fromHtml("<br><b>" + getString(R.string.name) + ":</b>&nbsp;" 
					+ file.getName() + "<br><b>" + getString(R.string.created) + ":</b>&nbsp;" 
					+ DateFormat.format(listDatePattern, file.lastModified()) 
					+ "<br><b>" + getString(R.string.size) + ":</b>&nbsp;" 
					+ AppHelper.formatSizeWithPattern(file.length(), "#,##0.#") 
					+ "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" 
					+ file.getPath() + "<br>"));

			AppHelper.applyFont(title, this);
			AppHelper.applyFont(msgTxt, this);
			AppHelper.applyFont(yesBut, this);

			yesBut.setOnClickListener(new View.OnClickListener() 
			{public void onClick(View view2) 
				{dialog.dismiss();}
			});

			dialog.show();
		} 
		catch (Exception e) 
		{}
	}

	//------------------------------------------------------------------------------------------------
	private void confirmDelete() 
	{
		// Deletes the shown file after confirmation, then closes the viewer so the list screen can
		// reload.
		final Dialog dialogConfirm = new Dialog(this);

		try 
		{
			dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} 
		catch (Exception e) 
		{}

		try 
		{
			dialogConfirm.setContentView(R.layout.custom_dialog_2);
			dialogConfirm.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);


			TextView title = (TextView) dialogConfirm.findViewById(R.id.app_name);
			TextView messageTxt = (TextView) dialogConfirm.findViewById(R.id.dMessage);
			final File file = new File(AppState.currentPath);

			title.setText(R.string.delete);
			Button yesBut = (Button) dialogConfirm.findViewById(R.id.button1);
			Button noBut = (Button) dialogConfirm.findViewById(R.id.button2);
			messageTxt.setText(getString(R.string.delete) + " " + file.getName() + " ?");
			yesBut.setText(R.string.ok);
			noBut.setText(R.string.cancel);

			yesBut.setOnClickListener(new View.OnClickListener() 
			{public void onClick(View view2) 
			{try 
				{							
					// A direct File.delete is tried first; only if it fails does FileDeleter try
					// again through the ContentResolver, and if that also fails a toast is shown
					// and the viewer stays open.
					if (!file.delete()) 
					{
						FileDeleter cr = new FileDeleter(getContentResolver());
						if (!cr.delete(file))
						{
							Toast.makeText(ImageDetailActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
							dialogConfirm.dismiss();
							return;
						}
					}
					
					// The stored image list holds entries of the form "parent||path", the same
					// format that showNextImage splits, so the deleted file's entry is rebuilt
					// that way to remove it.
					ArrayList< String > imagesList = AppHelper.loadStringList(ImageDetailActivity.this, "images_list");
					if (imagesList != null) 
					{
						imagesList.remove(file.getParent() + "||" + file.getPath());
						AppHelper.saveStringList(imagesList, ImageDetailActivity.this, "images_list");
						imagesList.clear();
					}

					// These AppState fields tell other screens to refresh and which path
					// disappeared.
					AppState.refreshNeeded = AppState.reloadList = true;
					AppState.deletedPath = file.getPath();

					// finish() is called inside the try, so if saving the list throws, the viewer
					// stays open on the deleted file and only the dialog is dismissed.
					finish();
					overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500); 
				} 
				catch (Exception e) {} 

				dialogConfirm.dismiss();
			}
			});

			noBut.setOnClickListener(new View.OnClickListener() 
			{public void onClick(View view2) 
				{dialogConfirm.dismiss();}
			});

			AppHelper.applyFont(yesBut, this);
			AppHelper.applyFont(noBut, this);
			AppHelper.applyFont(title, this);
			AppHelper.applyFont(messageTxt, this);

			dialogConfirm.show();
		} 
		catch (Exception e) 
		{}
	}

	//------------------------------------------------------------------------------------------------
	private void showNextImage() 
	{
		try
		{
			// The folder's path list is built only once per activity and then reused by both
			// showNextImage and showPreviousImage.
			if(folderImagePaths == null) 
			{
				folderImagePaths = new ArrayList< String >();

				imagePaths = AppHelper.loadStringList(this, "images_list");	
				if(imagePaths != null)
				{
					String[] pathParts;
					for(String s : imagePaths)
					{
						// split takes a regex, so each pipe is escaped; "/a||/a/b.jpg" yields
						// ["/a", "/a/b.jpg"]. An entry without the separator makes pathParts[1]
						// throw, which jumps to the outer catch and leaves the list as filled so
						// far.
						pathParts=s.split("\\|\\|");
						if(pathParts[0].contentEquals(ImagesListActivity.folderPath))
						{
							folderImagePaths.add(pathParts[1]);
						}
					}
				}
			}

			// If the current path is not in the list, nothing changes and the same image is
			// reloaded.
			for(int i=0; i<folderImagePaths.size(); i++)
			{
				try
				{
					if(folderImagePaths.get(i).contentEquals(AppState.currentPath)) 
					{
						// For the last index, get(i+1) throws IndexOutOfBoundsException and the
						// catch below wraps to the first image; with three paths, index 2 moves to
						// index 0.
						AppState.currentPath = folderImagePaths.get(i+1);
						break;
					}
				}
				catch(Exception e) 
				{
					//past the last elem, wrap to index=0
					if(folderImagePaths.size() > 0) AppState.currentPath = folderImagePaths.get(0);
					break;
				}
			}

			// The reload happens both on success and in the outer catch, so a swipe always redraws
			// something.
			new LoadImageTask().execute();
		}
		catch (Exception e) 
		{
			new LoadImageTask().execute();
		}
	}

	//------------------------------------------------------------------------------------------------
	private void showPreviousImage() 
	{
		try 
		{	
			// Same lazy build as in showNextImage; whichever runs first fills the shared list.
			if(folderImagePaths == null) 
			{
				folderImagePaths = new ArrayList< String >();

				imagePaths = AppHelper.loadStringList(this, "images_list");	
				if(imagePaths != null)
				{
					String[] pathParts;
					for(String s : imagePaths)
					{
						pathParts=s.split("\\|\\|");
						if(pathParts[0].contentEquals(ImagesListActivity.folderPath))
						{
							folderImagePaths.add(pathParts[1]);
						}
					}
				}
			}

			for(int i=0; i<folderImagePaths.size(); i++)
			{
				try
				{
					if(folderImagePaths.get(i).contentEquals(AppState.currentPath)) 
					{
						// At index 0, get(-1) throws and the catch below wraps to the last image,
						// so with three paths, index 0 moves to index 2.
						AppState.currentPath = folderImagePaths.get(i-1);
						break;
					}
				}
				catch(Exception e) 
				{
					//for first elem, index=0
					if(folderImagePaths.size() > 0) AppState.currentPath = folderImagePaths.get(folderImagePaths.size()-1);
					break;
				}
			}

			new LoadImageTask().execute();
		}
		catch (Exception e) 
		{
			new LoadImageTask().execute();
		}
	}

	//-----------------------------------------------------------------------------------------------------
	class LoadImageTask extends AsyncTask<String, Void, Void> 
	{
		/**
		 * Set in onPostExecute; they show the file name and modification date under the image.
		 */
		TextView nameView,
				dateView;

		@Override
		protected void onPreExecute() 
		{
			try
			{
				// Skips UI work when the activity is already closing, since a new load can start
				// during a swipe or rotation.
				if(!isFinishing())
				{
					try 
					{
						fadeInAnimation = AnimationUtils.loadAnimation(ImageDetailActivity.this, R.anim.fade_in_2);
					} 
					catch (Exception e) {}

					loadingBar = (ProgressBar) findViewById(R.id.barloading);
					if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception e) {}
		}

		//------------------------------------------------------------------------------------------------
		@Override
		protected Void doInBackground(String... params) 
		{
			try
			{
				BitmapFactory.Options options=new BitmapFactory.Options();
				// The first pass only reads the image dimensions into options, without allocating
				// pixels, so the sample size can be chosen before the real decode.
				options.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(AppState.currentPath, options);

				int height = options.outHeight,
						width  = options.outWidth,
						inSampleSize = 1;

				// Worked example: a 4000x3000 image exceeds both bounds, width 4000 > 1000 takes
				// the first branch, and inSampleSize = round(3000/1000) = 3, so the decode is
				// about 1333x1000.
				if(height>maxHeight || width>maxWidth) 
				{
					if(width > maxHeight) inSampleSize = Math.round((float)height / (float)maxHeight);
					else inSampleSize = Math.round((float)width / (float)maxWidth);
				}

				options.inSampleSize=inSampleSize;
				options.inJustDecodeBounds=false;
				// Writes the shared bitmap field from the background thread; onProgressUpdate and
				// onPostExecute then read and replace it on the UI thread.
				bitmap = BitmapFactory.decodeFile(AppState.currentPath, options);

				// Runs onProgressUpdate on the UI thread, where the view's measured size can be
				// read. It is queued ahead of onPostExecute, so the rescale is done before
				// display. A failed decode skips this call.
				publishProgress();
			}
			catch(OutOfMemoryError e) 
			{
				// A decode that runs out of memory closes the viewer instead of showing a partial
				// result.
				finish();
			}
			catch(Exception e) 
			{
				if(ImageDetailActivity.crashReportCount++ < 1) FirebaseCrash.report(e);
			}

			return null;
		}

		//------------------------------------------------------------------------------------------------
		@Override
		protected void onProgressUpdate(Void... values) 
		{
			try
			{
				// First scales the bitmap to the view's measured width, then, in landscape or when
				// it is still taller than the view, scales it again to the view height.
				int newWidth=500, 
						newHeight=500;
				float scaleFactor = 0;

				//scale image to the view width
				scaleFactor = (float) imageView.getMeasuredWidth() / (float) bitmap.getWidth();
				// Example: view width 1080 and a 1333x1000 bitmap give a factor of about 0.81 and
				// a size of about 1080x810.
				newWidth = (int) (bitmap.getWidth() * scaleFactor);
				newHeight = (int) (bitmap.getHeight() * scaleFactor);

				//error-prevention
				if(newWidth < 0) newWidth = 500;
				// Negative sizes are replaced with 500. A zero view width gives a zero size, which
				// createScaledBitmap rejects, and that lands in the catch below.
				if(newHeight < 0) newHeight = 500;

				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

				//in landscape or if still too tall, scale to the view height
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
						|| bitmap.getHeight() > imageView.getMeasuredHeight())
				{
					// Second pass: if the view is 700 high and the bitmap 1080x810, the factor is
					// about 0.864 and the result about 933x700.
					scaleFactor = (float) imageView.getMeasuredHeight() / (float) bitmap.getHeight();
					newWidth = (int) (bitmap.getWidth() * scaleFactor);
					newHeight = (int) (bitmap.getHeight() * scaleFactor);

					//error-prevention
					if(newWidth < 0) newWidth = 500;
					if(newHeight < 0) newHeight = 500;					

					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				}
			}
			catch(Exception e) 
			{
				if(ImageDetailActivity.crashReportCount++ < 1) FirebaseCrash.report(e);
			}
		}

		//------------------------------------------------------------------------------------------------
		protected void onPostExecute(Void result) 
		{	
			// The whole display step is posted as one Runnable; any exception inside it is
			// swallowed, so a null bitmap leaves whatever was set before the failure.
			runOnUiThread(new Runnable()  
			{public void run() 
				{
					try
					{
						if(!isFinishing()) 
						{
							if(loadingBar != null) loadingBar.setVisibility(View.GONE);

							//show bitmap
							imageView.setImageBitmap(bitmap);
							// The same Animation object also fades in the name and date below, so
							// all three start together.
							imageView.startAnimation(fadeInAnimation);

							//adapt image size
							ImageView targetView=(ImageView) findViewById(R.id.imageView1);

							int screenWidth=0, 
									viewHeight=0;

							//get display props
							Display display = getWindowManager().getDefaultDisplay();
							Point size = new Point();
							// getSize is tried first; NoSuchMethodError covers platforms without
							// it, which fall back to the older width and height getters.
							try
							{
								display.getSize(size);
							}
							catch (NoSuchMethodError e) 
							{
								size.x = display.getWidth();
								size.y = display.getHeight();
							}

							screenWidth = (int)size.x;					

							//compute scaling
							RectF drawableRect=new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
							// The target rectangle is the screen width by a height that depends on
							// orientation: the full display height in landscape, the view height
							// in portrait.
							RectF viewRect;

							//landscape
							if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								// Landscape turns on full screen, so the full display size is the
								// area available to the image.
								getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

								//rendering pattern
								drawableRect=new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
								//screen dims
								try
								{
									display.getSize(size);
								}
								catch (NoSuchMethodError e) 
								{
									size.x = display.getWidth();
									size.y = display.getHeight();
								}	

								screenWidth=(int)size.x;
								viewHeight=(int)size.y;
							}
							else
							{
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
								// Portrait leaves the title bar visible, so the image's own
								// measured height is the limit.
								viewHeight=targetView.getMeasuredHeight();
							}


							viewRect=new RectF(0, 0, screenWidth, viewHeight);

							//PictureFitout
							imageMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
							// CENTER keeps the aspect ratio, so a 933x700 bitmap in a 1080x1500
							// area is scaled to about 1080x810 and centred vertically. onTouch
							// then edits this same matrix.
							imageView.setImageMatrix(imageMatrix);
							imageView.setOnTouchListener(ImageDetailActivity.this);

							//name
							nameView = (TextView) findViewById(R.id.textView1);
							dateView = (TextView) findViewById(R.id.textView2);

							nameView.setSelected(true);
							AppHelper.applyFont(nameView, ImageDetailActivity.this);
							AppHelper.applyFont(dateView, ImageDetailActivity.this);

							//Datum formatieren
							File file = new File(AppState.currentPath);
							nameView.setText(file.getName());
							nameView.startAnimation(fadeInAnimation);
							// The date shown is the file's last-modified time, in the pattern read
							// in onCreate.
							dateView.setText(getString(R.string.modified) + " " + DateFormat.format(dateFormatPattern, file.lastModified()));							
							dateView.startAnimation(fadeInAnimation);
						}
					}
					catch(Exception e) {}
				}
			});
		}
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		try 
		{
			// Only the image view is registered as the touch target in onPostExecute, so the cast
			// matches.
			ImageView imageView = (ImageView) view;

			// ACTION_MASK strips the pointer index bits, so a second finger arrives as
			// ACTION_POINTER_DOWN whichever pointer it is.
			switch (event.getAction() & MotionEvent.ACTION_MASK) 
			{
			case MotionEvent.ACTION_DOWN:
				// Each gesture starts from a snapshot of the current matrix; later moves rebuild
				// the matrix from this snapshot, so offsets do not pile up between events.
				savedMatrix.set(imageMatrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = 1;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				startSpacing = spacing(event);
				// Fingers closer than 5 pixels do not start a zoom, which keeps a near-zero start
				// spacing out of the scale division below.
				if (startSpacing > 5f) 
				{
					savedMatrix.set(imageMatrix);
					computeMidPoint(midPoint, event);
					touchMode = 2;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture; moves after a pinch do not fall back to
				// dragging until a new ACTION_DOWN.
				touchMode = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchMode == 1) 
				{
					// The translation is the total offset from the start point, e.g. a finger
					// moved from (100,200) to (160,170) shifts the saved matrix by (60,-30).
					imageMatrix.set(savedMatrix);
					//let the picture be shifted slightly all around
					if (imageView.getLeft() >= -392) 
					{
						imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
					}
				} 
				else if (touchMode == 2) 
				{
					float scale;
					float[] matrixValues = new float[9];

					// Pinch distances of 10 pixels or less leave the matrix as it was after the
					// last step.
					float currentSpacing = spacing(event);
					if (currentSpacing > 10f) 
					{
						imageMatrix.set(savedMatrix);
						// Example: fingers starting 100 apart and now 250 apart give a scale of
						// 2.5 relative to the snapshot, centred on the original midpoint.
						scale = currentSpacing / startSpacing;
						imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}

					//check scaling
					imageMatrix.getValues(matrixValues);
					// The scale is read back from the matrix so the overall zoom can be held
					// between 0.1 and 4.0, whatever the snapshot's own scale was.
					float currentScaleX = matrixValues[Matrix.MSCALE_X]; 
					float currentScaleY = matrixValues[Matrix.MSCALE_Y];

					//test for minimum and maximum scale
					if(currentScaleX <= 0.1f) imageMatrix.postScale(0.1f / currentScaleX, 0.1f / currentScaleY, midPoint.x, midPoint.y);
					else if(currentScaleX >=4.0f) imageMatrix.postScale(4.0f / currentScaleX, 4.0f / currentScaleY, midPoint.x, midPoint.y);				
				}
				break;
			}

			imageView.setImageMatrix(imageMatrix);
		} 
		catch (Exception e) {}

		// Returning true consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

	//-----------------------------------------------------------------------------------------------------
	private float spacing(MotionEvent event) 
	{
		// Straight-line distance between the first two pointers; it needs at least two, which
		// holds in POINTER_DOWN and in zoom mode. Points (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	//-----------------------------------------------------------------------------------------------------
	private void computeMidPoint(PointF point, MotionEvent event) 
	{
		// Stores the average of the first two pointer positions in the given point, so the
		// caller's object is reused and no new one is allocated.
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration configuration) 
	{
		super.onConfigurationChanged(configuration);

		try 
		{
			// Landscape hides the title bar and its shadow; portrait shows them again; other
			// orientations leave them as they are.
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				((RelativeLayout) findViewById(R.id.maintitlebar)).setVisibility(View.GONE);
				findViewById(R.id.shadow).setVisibility(View.GONE);
			} 
			else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				((RelativeLayout) findViewById(R.id.maintitlebar)).setVisibility(View.VISIBLE);
				findViewById(R.id.shadow).setVisibility(View.VISIBLE);
			}

			// Reloading recomputes the scaling and fullscreen flag for the new orientation from
			// the file on disk.
			new LoadImageTask().execute();
		} 
		catch (Exception e) {}
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu key toggles the custom overlay instead of a system menu; returning false means
		// no system options menu is ever shown.
		if(!hideMenu)
		{
			try 
			{
				if (menuView == null) 
					OnClickShowMenu(null);
				else 
					OnClickHideMenu(null);
			} 
			catch (Exception e) {}
		}

		return false;
	}

	//-----------------------------------------------------------------------------------------------------
	@Override 
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		// Every touch is passed to the tracker before normal dispatch, so swipes are seen even
		// while onTouch consumes the same events for panning.
		touchTracker.handleTouch(event);
		return super.dispatchTouchEvent(event);
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	public void onSwipe(int direction)
	{
		// The tracker reports direction codes; 3 moves forward, 4 moves back, and any other code
		// is ignored.
		switch(direction)
		{
		case 3:
			showNextImage();
			break;

		case 4:
			showPreviousImage();
			break;
		}
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	public void onDoubleTapped() {}

	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void onStart()
	{
		super.onStart();

		// Analytics start and stop are both reported only when the "analytics" preference is on,
		// which it is by default.
		if(AppHelper.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	public void onStop()
	{
		super.onStop();

		// Reads the preference again instead of caching it, so toggling it between start and stop
		// can leave the two reports unpaired.
		if(AppHelper.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);	
	}
}
