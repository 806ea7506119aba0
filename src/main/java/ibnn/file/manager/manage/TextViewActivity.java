/*
 * Opens the file at AppState.currentFilePath as plain text in an EditText. On the first edit it
 * marks the title with "* " and shows a save button. Saving writes the text to a backup in private
 * storage and copies it over the original. readFromFile runs in onCreate and again after any
 * failed save, so the editor falls back to what is on disk. Analytics starts and stops are
 * reported only while the "analytics" preference is on.
 */
package ibnn.file.manager.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.file.manager.AppFileManager;
import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

@SuppressLint({"UseSparseArrays", "SetJavaScriptEnabled", "NewApi"})
public class TextViewActivity extends Activity {
    private ProgressBar barLoading;
    private String _fileName;
    private EditText editText;
    private ImageButton imageButton1;
    private TextView titletext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view_layout);

        try {
            AppFileManager application = (AppFileManager) getApplication();
            application.getTracker(AppFileManager.TrackerId.APP_TRACKER);
            // When the user has turned analytics off, the Google Analytics opt-out flag is set; it
            // is checked first so it is written only when not already set.
            if (!AppHelper.getBooleanPreference(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()) {
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        } catch (Exception e) {
        }
        barLoading = (ProgressBar) this.findViewById(R.id.barloading);
        editText = (EditText) this.findViewById(R.id.editText1);
        titletext = (TextView) this.findViewById(R.id.textView1);
        imageButton1 = (ImageButton) this.findViewById(R.id.imageButton);
        AppHelper.applyFont(editText, TextViewActivity.this);

        try {
            // On a read failure readFromFile finishes the activity and returns an empty string.
            // The text watcher is attached after this setText, so loading the file does not count
            // as an edit.
            editText.setText(readFromFile(AppState.currentFilePath));

            titletext.setSelected(true);
            _fileName = new File(AppState.currentFilePath).getName();
            titletext.setText(_fileName);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The invisible save button serves as the unsaved-changes flag, so the title
                    // and button are updated only on the first change after loading or saving.
                    if (imageButton1.getVisibility() == View.INVISIBLE) {
                        titletext.setText("* " + _fileName);
                        imageButton1.setVisibility(View.VISIBLE);
                    }
                }
            });

            imageButton1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    imageButton1.setVisibility(View.INVISIBLE);
                    titletext.setText(_fileName);
                    writeToFile();
                }
            });
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
        } finally {
            // The progress bar is hidden whether loading succeeded or not.
            barLoading.setVisibility(View.GONE);
        }
    }

    private String readFromFile(String pathOfFile) {

        String ret = "";
        InputStreamReader inputStreamReader = null;

        try {
            FileInputStream inputStream = new FileInputStream(new File(pathOfFile));
            inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            // readLine strips line endings and each line gets "\n" added, so "\r\n" files come
            // back with "\n" only, and a file without a final newline gains one.
            while ((receiveString = bufferedReader.readLine()) != null) {
                try {
                    ret += receiveString + "\n";
                } catch (Exception ee) {
                }
            }

            if (inputStreamReader != null) {
                inputStreamReader.close();
            }

        } catch (Exception e) {
            ret = "";
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (Exception ee) {
            }
            // an editor over text that could not be read would save it over the file
            Toast.makeText(TextViewActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
            finish();
        }

        return ret;
    }

    private void writeToFile() {
        try {
            String data = editText.getText().toString();

            // The text goes to "<name>.bak.txt" in the app's private "store" directory first, so
            // the original is overwritten only after the full text has been written out.
            File folder = new File(this.getDir("store", Context.MODE_PRIVATE) + "");
            File backupFile = new File(folder, _fileName + ".bak.txt");

            FileOutputStream fOut = new FileOutputStream(backupFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut);

            try {
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
            } finally {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }

                // If the plain copy fails, API 21 and later try copyFileToDocument into the file's
                // parent folder. When that also fails, or on older devices, the editor is reloaded
                // from disk so it shows what is actually stored.
                if (!AppHelper.copyFile(backupFile, new File(AppState.currentFilePath))) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (!AppHelper.copyFileToDocument(backupFile, new File(AppState.currentFilePath).getParent(), TextViewActivity.this)) {
                            Toast.makeText(TextViewActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                            editText.setText(readFromFile(AppState.currentFilePath));
                        }
                    } else {
                        Toast.makeText(TextViewActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                        editText.setText(readFromFile(AppState.currentFilePath));
                    }
                }
            }
            // The backup is removed after the copy attempt, and AppState.contentChanged is set to
            // true after every save attempt that reaches this point.
            backupFile.delete();
            AppState.contentChanged = true;
        } catch (final Exception e) {
            Toast.makeText(TextViewActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
            editText.setText(readFromFile(AppState.currentFilePath));
        }
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppHelper.getBooleanPreference(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppHelper.getBooleanPreference(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }

    }

    // Loads every link in the same WebView instead of handing it to another app, and hides the
    // progress bar once a page has finished loading.
    public class AppWebViewClients extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            barLoading.setVisibility(View.GONE);
        }
    }
}
