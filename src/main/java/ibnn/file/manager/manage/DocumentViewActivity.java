/*
 * Shows a local document, whose path is taken from the shared AppState.documentPath, inside a
 * WebView, with the file's name as the title. A progress bar stays visible until the first page
 * finishes loading. onCreate turns on the analytics opt-out when the "analytics" preference is
 * false, then sets up the WebView and loads a file URI. onStart and onStop report the activity to
 * Google Analytics only while that preference is true, which is its default. The inner client
 * keeps every link navigation inside the same WebView.
 */
package ibnn.file.manager.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.file.manager.AppFileManager;
import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;

import java.io.File;

@SuppressLint({ "UseSparseArrays", "SetJavaScriptEnabled", "NewApi" })
public class DocumentViewActivity extends Activity {

	private WebView webView;
	
	private ProgressBar barLoading;

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_view_layout);
		
		try{
			// Get the tracker object
			AppFileManager application = (AppFileManager) getApplication();
			// The returned tracker is discarded.
			application.getTracker(AppFileManager.TrackerId.APP_TRACKER);
			
			// The preference defaults to true, so opting out happens only when false has been
			// stored, and the getAppOptOut check skips setting a flag that is already on.
			if(!AppHelper.getBooleanPreference(DocumentViewActivity.this, "analytics", true)){
				// We disable GoogleAnalytics for app if the user chose so
				if(!GoogleAnalytics.getInstance(DocumentViewActivity.this).getAppOptOut()){
					GoogleAnalytics.getInstance(DocumentViewActivity.this).setAppOptOut(true);
				}
			}
		}
		catch(Exception e){
		}
		
		barLoading = (ProgressBar) findViewById(R.id.barloading);

		webView = (WebView) findViewById(R.id.webView);
		
		// Any failure here, such as a null documentPath making new File throw, is swallowed, which
		// leaves an empty page with the progress bar still showing.
		try{
			webView.setWebViewClient(new AppWebViewClients());
			webView.getSettings().setJavaScriptEnabled(true);
			// JavaScript is enabled, but pages loaded from file URLs may not read other files or
			// cross-origin content.
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			// documentPath is read only once, so a change made to it after onCreate is not picked
			// up.
			webView.loadUrl(Uri.fromFile(new File(AppState.documentPath)).toString());
			
			TextView titletext = (TextView) findViewById(R.id.titletext);
			// If the layout gives this view marquee ellipsizing, being selected is what makes a
			// long file name scroll.
			titletext.setSelected(true);
			
			File f = new File(AppState.documentPath);
			titletext.setText(f.getName());
		}
		catch(Exception e){
		}
	}

	/*
	 * Go Back Button Click
	 */
	public void goBack(View v) {
		// We show the animation for going back
		DocumentViewActivity.this.finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(AppHelper.getBooleanPreference(DocumentViewActivity.this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(AppHelper.getBooleanPreference(DocumentViewActivity.this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
	
	public class AppWebViewClients extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Loading the URL here and returning true keeps each link inside this WebView instead
	        // of handing it to another app.
	        view.loadUrl(url);
	        return true;
	    }
	    
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The bar is hidden after the first finished page and is never shown again for later
			// navigations.
			barLoading.setVisibility(View.GONE);
		}
	}
}
