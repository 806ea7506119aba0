/*
 * Runs as an Android foreground service that copies files between local storage and four cloud
 * stores: Google Drive, OneDrive, Dropbox and Box. onStartCommand promotes the service to
 * foreground, and a worker thread in startCopyTasks reads the copy_from and copy_to preferences.
 * That choice starts one AsyncTask per source, and the task walks the selected items recursively:
 * it downloads to a local folder, uploads local files, or downloads to a cache file and uploads
 * that file to a second cloud. Each step broadcasts its status, and the run ends by saving a
 * summary or a failure marker in preferences and calling stopSelf, which runs finishTransfer. The
 * threads share the volatile running flag, the failedFiles and tempFiles lists, and cloud clients
 * that are built lazily.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.ProgressListener;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.firebase.crash.FirebaseCrash;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveStatus;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.FileDeleter;
import app.file.manager.KitkatFolderCreator;
import app.file.manager.NotificationHelper;
import app.file.manager.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint's NewApi check is silenced for the whole class. Newer calls such as getExternalFilesDirs,
 * Notification.Builder and the document-tree routes are guarded instead by Build.VERSION.SDK_INT
 * tests at each call site.
 */
@SuppressLint("NewApi")
public class UploadDownloadService extends Service {

    private NotificationManager notificationManager;
    /**
     * Set after askToChangePath broadcasts its request. While it is true, a repeat onStartCommand
     * on the running service reruns startCopyTasks with the updated path instead of being ignored.
     */
    private boolean askToChangePath;
    /**
     * The stop flag shared by all threads. onStartCommand and finishTransfer write it, and every
     * copy loop on a worker thread reads it before each item. volatile makes the main-thread write
     * visible to those loops without locking, so a stop takes effect at the next item boundary.
     */
    private volatile boolean running;
    /**
     * Holds the summary lines that showSummaryAndStop saves under show_sumary. It receives only
     * the completion text and, when anything failed, one HTML block listing the failed names.
     */
    private ArrayList<String> completedFiles;
    /**
     * Holds the names, not the paths, of items that failed, shared by every task and helper. Each
     * writer checks contains first, so a name appears only once even when two items with that name
     * fail. It is cleared when a task or connectAndStartCopy begins and again after the summary is
     * saved.
     */
    private ArrayList<String> failedFiles;
    /**
     * Cache-folder paths of temp copies from cross-cloud transfers. Each cross-cloud file copy
     * first deletes every path listed here, clears the list, and adds its own path at the end, so
     * between copies the list holds only the file left by the previous item.
     */
    private ArrayList<String> tempFiles;
    /**
     * Target code taken from the copy_to preference: 0 local storage, 1 Google Drive, 2 OneDrive,
     * 3 Dropbox, 4 Box, matching the labels SdCardCopyTask broadcasts for each value. An unset
     * preference gives -1, which matches no branch in startCopyTasks.
     */
    private int copyTo;
    /**
     * Source code taken from the copy_from preference, using the same numbering as copyTo. 0 is
     * the list of local paths stored in sd_card_files.
     */
    private int copyFrom;
    private String appName;
    /**
     * Text shown in the foreground notification, loaded in startForegroundCopy together with
     * appName instead of in onCreate.
     */
    private String copyingText;
    /**
     * Localized labels cached in onCreate and joined into the textView1 status extra, for example
     * uploadingToText + " " + dropboxLabel + " ..." while a Dropbox upload runs.
     */
    private String downloadingFromText;
    private String uploadingToText;
    private String googleDriveLabel;
    private String oneDriveLabel;
    private String dropboxLabel;
    private String boxLabel;
    /**
     * Opens UploadDownloadActivity when the user taps the foreground notification.
     */
    private PendingIntent contentIntent;
    /**
     * Built lazily by whichever task first needs Google Drive. It is kept with driveService for
     * the rest of the service's life, so later tasks reuse the same authorized service.
     */
    private DriveHelper driveHelper;
    /**
     * Counts exceptions at the sites that use it. The test errorCount++ < 5 reports only the first
     * five (counter values 0 to 4) to FirebaseCrash; later errors are still caught but not
     * reported.
     */
    private int errorCount;
    /**
     * Throttle counter for progressListener; it only counts callbacks and is shared by every Box
     * transfer.
     */
    private int progressCounter;
    private Notification notification;
    private Drive driveService;
    /**
     * The Drive item GoogleDriveCopyTask is working on, resolved from one id in files_to_copy
     * before it is dispatched as a folder or a file.
     */
    private File currentDriveFile;
    /**
     * Set only inside connectAndStartCopy's onAuthComplete after a CONNECTED login. Every OneDrive
     * read, upload and folder creation depends on that callback having run first.
     */
    private LiveConnectClient oneDriveClient;
    private DbxClientV2 dropboxClient;
    /**
     * Box connection, rebuilt by ManagerBoxActivity.createBoxClient at the start of each task that
     * touches Box.
     */
    private BoxAPIConnection boxClient;
    /**
     * One Box SDK progress listener shared by all Box uploads and downloads. It turns byte counts
     * into a progressInt broadcast.
     */
    ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgressChanged(long processed, long volume) {
            // only report every few callbacks
            if (progressCounter++ > 10) {
                // The counter starts at 0. Calls one to eleven only raise it, since the test sees
                // 0 to 10; the twelfth call sees 11 > 10, resets the counter and broadcasts. That
                // gives one update per twelve callbacks.
                progressCounter = 0;
                // The multiplication happens in long arithmetic before the int cast, for example
                // 100*512/2048 = 25. volume must be non-zero, because this division sits outside
                // the try below.
                int progress = (int)(100*processed/volume);
                try {
                    // Every status update in this service uses this action with setPackage, so
                    // only receivers in this app package get it. The extras used are textView1 for
                    // the status text, textView2 for the item name, progressInt for the
                    // percentage, and finished or askToChangePathKitKat for state changes.
                    Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                    notificationIntent.putExtra("progressInt", progress);
                    notificationIntent.setPackage("ibnn.file.manager");
                    sendBroadcast(notificationIntent);
                } catch (Exception e) {}
            }
        }
    };

    /**
     * Allocates the three shared lists and caches the label strings before any onStartCommand, so
     * tasks started later never find these fields null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        completedFiles = new ArrayList<String>();
        failedFiles = new ArrayList<String>();
        tempFiles = new ArrayList<String>();
        downloadingFromText = getString(R.string.downloading_from);
        uploadingToText = getString(R.string.uploading_to);
        googleDriveLabel = getString(R.string.google_drive);
        oneDriveLabel = getString(R.string.onedrive);
        dropboxLabel = getString(R.string.dropbox);
        boxLabel = getString(R.string.box);
    }

    /**
     * The first start promotes the service and begins dispatch. A repeat start while running
     * reruns dispatch only if a KitKat path change was requested; otherwise it just rewrites the
     * running preference. Exceptions are dropped so the method still returns START_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            AppHelper.setBooleanPreference(this, "upldown_service_running", true);

            // running stops a second start from creating another foreground notification and copy
            // thread while a session is active.
            if(!running){
                running = true;
                startForegroundCopy();
            }
            else if (askToChangePath) startCopyTasks();

        } catch (Exception e) {
        }
	/*
	 * we return START_STICKY so that if this service is killed by android, it
	 * will be recreated again.
	 */
        return START_STICKY;
    }

    /**
     * finishTransfer clears running before the superclass teardown, so loops still working on
     * background threads stop at their next check instead of continuing after the service is gone.
     */
    @Override
    public void onDestroy() {
        finishTransfer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the ongoing notification, moves the service to the foreground and then starts
     * dispatch on a new thread. Dispatch can do storage probing and network login setup, and this
     * keeps that work off the thread that delivered onStartCommand.
     */
    private void startForegroundCopy() {
        appName = getString(R.string.app_name);
        copyingText = getString(R.string.copying);

	/* start an intent for the notification; Also add this intent as the
	 * pending action
	 */
        Intent notificationIntent = new Intent(this, UploadDownloadActivity.class);

        notification = new Notification();
        notification.tickerText = appName;
        notification.icon = R.drawable.ic_launcher;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras, instead of stacking new ones each session.
        contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // FLAG_FOREGROUND_SERVICE marks the notification as belonging to a foreground service, so
        // it stays ongoing while the copy runs.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // Notification.Builder arrived in API 11, so older devices reach setLatestEventInfo by
        // reflection to set the title, text and tap intent. If reflection fails, the notification
        // keeps only the ticker text and icon set above.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            try {
                notification
                        .getClass()
                        .getMethod(
                                "setLatestEventInfo", Context.class, CharSequence.class,
                                CharSequence.class, PendingIntent.class
                        )
                        .invoke(notification, this, appName, copyingText,
                                contentIntent);
            } catch (Exception e) {
            }
        } else {
            // From API 11 the builder sets the same icon, title, text and tap intent. It replaces
            // the notification object built above, so the flag set earlier is not carried into
            // this one.
            Notification.Builder mBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(appName)
                    .setContentText(copyingText)
                    .setContentIntent(contentIntent);


            // getNotification is used because build() only exists from API 16, and this branch
            // starts at API 11.
            notification = mBuilder.getNotification();
        }

        // The fixed id ties this notification to the session. stopForeground(true) in
        // showSummaryAndStop removes it again.
        startForeground(131001, notification); // start the service in foreground
        // The thread only calls startCopyTasks. The AsyncTasks started from there run their
        // doInBackground on AsyncTask's own executor, not on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startCopyTasks();
            }
        }).start();
    }

    /**
     * Ends the session state. It clears the running preference and flag, and resets copy_to to -1
     * so a later restart with stale preferences matches no dispatch branch. It then tells either
     * the activity or the system tray that the run ended.
     */
    private void finishTransfer() {
        try {
            AppHelper.setBooleanPreference(this, "upldown_service_running", false);
            running = false;
            AppHelper.setIntPreference(this, "copy_to", -1);
            // The default is true, so if the activity never wrote this preference the broadcast
            // path is taken rather than the system notification.
            boolean activityRunning = AppHelper.getBooleanPreference(this, "upldown_activity_running", true);
            if(activityRunning) {
                Intent notificationIntent = new Intent(
                        "exampledev.UPLOAD_DOWNLOAD");
                // Empty text, zero progress and finished=true reset the status display.
                // AppState.transferFinished records the end in shared static state as well.
                notificationIntent.putExtra("textView2", "");
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.putExtra("finished", true);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
                AppState.transferFinished = true;
            }
            else{
                // With no activity showing, a system notification reports the end. It always uses
                // the success text, whatever failedFiles contained.
                NotificationHelper nh = new NotificationHelper(this);
                nh.show(getString(R.string.completed_successfully), getString(R.string.app_name),
                        getString(R.string.completed_successfully),		1);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Removes the foreground notification first, then saves the summary only if the session is
     * still marked running, and finally calls stopSelf. stopSelf leads to onDestroy, and onDestroy
     * calls finishTransfer.
     */
    private void showSummaryAndStop() {
        try {
            stopForeground(true);
            // running is already false after a cancel, since finishTransfer cleared it. A stopped
            // session therefore saves no summary and just stops.
            if(completedFiles != null && running) {
                completedFiles.add(getString(R.string.completed_successfully));
                if (failedFiles.size() > 0) {
                    Iterator<String> i = failedFiles.iterator();
                    // Names are joined with <br>, for example failed names a.jpg and b.pdf give
                    // "a.jpg<br>b.pdf<br>". That string is appended after a bold heading built
                    // from the failed string resource.
                    String files = "";
                    while (i.hasNext()) {
                        files += i.next() + "<br>";
                    }
                    completedFiles.add("<br><br><b>" + getString(R.string.failed) + ":</b><br>" + files);
                }
                // Stored under this exact key, the same one used throughout this service for the
                // success summary.
                AppHelper.saveStringList(completedFiles, this, "show_sumary");
                // Clearing after saving keeps this session's failures out of any later run in the
                // same service instance.
                failedFiles.clear();
            }
            stopSelf();
        } catch (Exception e) {
        }
    }

    /**
     * Reached only on API 19 and 20 when the chosen folder is not writable. It asks the activity,
     * via askToChangePathKitKat, to confirm a new path, and sets the flag so the next
     * onStartCommand reruns dispatch. Nothing is sent when the session has stopped or no activity
     * is showing.
     */
    private void askToChangePath() {
        try {
            if (running && AppHelper.getBooleanPreference(this, "upldown_activity_running", true)) {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("askToChangePathKitKat", true);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);

                askToChangePath = true;
            }
        } catch (Exception e) {}
    }

    /**
     * Dispatch over the pair (copyFrom, copyTo), read fresh from preferences so a rerun after a
     * path change sees new values. Any route that involves OneDrive goes through
     * connectAndStartCopy, which logs in first. Routes that write locally (copyTo 0) first call
     * prepareExternalStorage and start nothing when it returns false. Pairs without a branch,
     * including -1, start no task.
     */
    private void startCopyTasks() {
        copyTo = AppHelper.getIntPreference(this, "copy_to", -1);
        copyFrom = AppHelper.getIntPreference(this, "copy_from", -1);
        // A local source uploads the paths in sd_card_files. The OneDrive target needs the login,
        // so it uses mode 0; Drive, Dropbox and Box go straight to SdCardCopyTask.
        if (copyFrom == 0) {
            if (copyTo == 2)
                connectAndStartCopy(0);
            if (copyTo == 1 || copyTo == 3 || copyTo == 4) {
                new SdCardCopyTask().execute();
            }

        }
        // Google Drive as source. For example, copy_from 1 with copy_to 3 starts
        // GoogleDriveCopyTask at once, while copy_to 2 first logs into OneDrive and passes mode 2,
        // so the same task starts only after oneDriveClient exists.
        if (copyFrom == 1) {
            if (copyTo == 0) {
                boolean canWrite = prepareExternalStorage();
                if(canWrite)
                    new GoogleDriveCopyTask().execute();
            }
            if (copyTo == 3 || copyTo == 4)
                new GoogleDriveCopyTask().execute();
            if (copyTo == 2)
                connectAndStartCopy(2);
        }
        // A OneDrive source always needs the login, because OneDriveCopyTask reads through
        // oneDriveClient. Only the local target adds the writability check first.
        if (copyFrom == 2) {
            if (copyTo == 0) {
                boolean canWrite = prepareExternalStorage();
                if(canWrite)
                    connectAndStartCopy(1);
            }
            else connectAndStartCopy(1);
        }
        // Dropbox as source: Drive and Box targets start directly, OneDrive goes through the login
        // with mode 3, and the local target is checked for writability first.
        if (copyFrom == 3) {
            if (copyTo == 0) {
                boolean canWrite = prepareExternalStorage();
                if(canWrite)
                    new DropboxCopyTask().execute();
            }
            if (copyTo == 1 || copyTo == 4)
                new DropboxCopyTask().execute();
            if (copyTo == 2)
                connectAndStartCopy(3);
        }
        // Box as source follows the same pattern: the login uses mode 4, and Dropbox and Drive
        // targets start BoxCopyTask directly.
        if (copyFrom == 4) {
            if (copyTo == 0) {
                boolean canWrite = prepareExternalStorage();
                if(canWrite)
                    new BoxCopyTask().execute();
            }
            if (copyTo == 3 || copyTo == 1)
                new BoxCopyTask().execute();
            if (copyTo == 2)
                connectAndStartCopy(4);
        }
    }

    /**
     * Mirrors a local folder tree into Drive depth first. It creates a Drive folder with the local
     * folder's name under parentFolderId, then uploads each file and recurses into each subfolder
     * with the new id as parent. A null id from folder creation skips the whole subtree. If
     * listFiles returns null, the loop throws and the outer catch ends this folder.
     */
    private void uploadLocalFolderToGoogleDrive(String folderPath, String parentFolderId) {
        try {
            java.io.File folder = new java.io.File(folderPath);
            String id = createGoogleDriveFolder(folder.getName(), parentFolderId);
            if(id == null)
                return;
            java.io.File[] children = folder.listFiles();
            for(java.io.File child : children){
                try {
                    // Checked once per child, so a stop request takes effect between files. A file
                    // that is already uploading runs to the end.
                    if(!running)
                        break;
                    if(child != null) {
                        if(child.isDirectory())
                            uploadLocalFolderToGoogleDrive(child.getPath(), id);
                        else
                            uploadLocalFileToGoogleDrive(child.getName(), id, child.getPath());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uploads one local file into a Drive folder with chunked media upload. It returns true when
     * Drive hands back the created file. On an exception it reports the error (first five only),
     * records the name in failedFiles and returns false. A null folderId leaves parents unset, so
     * Drive places the file in the account's root.
     */
    private boolean uploadLocalFileToGoogleDrive(String fileName, String folderId, String filePath){
        try {
            // Shows the upload label and file name and resets the bar to 0 before the transfer
            // begins.
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    uploadingToText + " " + googleDriveLabel + " ...");
            notificationIntent.putExtra("textView2", fileName);
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        java.io.File filecontent;
        try {
            filecontent = new java.io.File(filePath);
            InputStreamContent mediaContent = new InputStreamContent(null,
                    new BufferedInputStream(new FileInputStream(filecontent)));
            // The uploader needs the total length to turn sent bytes into the fraction that
            // UploadProgressListener reads.
            mediaContent.setLength(filecontent.length());
            File file = new File();
            file.setName(fileName);
            // Drive v3 takes parents as a list of ids; here it is always a one-item list.
            if (folderId != null)
                file.setParents(Arrays.asList(folderId));

            com.google.api.services.drive.Drive.Files.Create request = this.driveService.files().create(file, mediaContent);
            request.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
            // Chunks are 262144 bytes, so a 1,000,000-byte file goes in four requests: three full
            // chunks of 786432 bytes in total, then 213568 bytes.
            request.getMediaHttpUploader().setChunkSize(262144);
            File nfile = request.execute();
            if(nfile != null) return true;
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
            // filecontent is assigned again here because the assignment in the try may not have
            // run. Java needs the variable definitely assigned before the failure block below
            // reads it.
            filecontent = new java.io.File(filePath);
        }

        try {
            // Failure is recorded under the file's name only, so two failed files with the same
            // name in different folders show once in the summary.
            if(!this.failedFiles.contains(filecontent.getName()))
                this.failedFiles.add(filecontent.getName());
            return false;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Same depth-first mirroring as the Drive variant, but with OneDrive ids. The local folder's
     * name is posted under parentFolderId, and the id that comes back becomes the parent for its
     * children. A null id stops that subtree.
     */
    private void uploadLocalFolderToOneDrive(String folderPath, String parentFolderId){
        try {
            java.io.File folder = new java.io.File(folderPath);
            String id = createOneDriveFolder(folder.getName(), parentFolderId);
            if(id == null)
                return;
            java.io.File[] children = folder.listFiles();
            for(java.io.File child : children){
                try {
                    if(!running)
                        break;
                    if(child != null) {
                        if(child.isDirectory())
                            uploadLocalFolderToOneDrive(child.getPath(), id);
                        else
                            uploadLocalFileToOneDrive(child.getName(), id, child.getPath());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uploads synchronously with the Live SDK upload call and attaches no progress listener. The
     * bar is therefore set to 100 while the call runs and reset to 0 after it. An exception
     * records the name and returns false; a null result records the name but still returns true.
     */
    private boolean uploadLocalFileToOneDrive(String fileName, String folderId, String filePath){
        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    uploadingToText + " " + oneDriveLabel + " ...");
            notificationIntent.putExtra("textView2", fileName);
            notificationIntent.putExtra("progressInt", 100);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        java.io.File filecontent;
        try {
            // Only a null filePath makes the File constructor throw. That case is reported and
            // returns true without adding anything to failedFiles.
            filecontent = new java.io.File(filePath);
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
            return true;
        }
        LiveOperation item;
        try {
            // folderId is the OneDrive id of the target folder and fileName the name the upload
            // gets there.
            item = oneDriveClient.upload(folderId, fileName, filecontent);
        } catch (Exception e) {
            try {
                if(!this.failedFiles.contains(filecontent.getName()))
                    this.failedFiles.add(filecontent.getName());
            } catch (Exception e1) {}
            return false;
        }
        try {
            // A null operation without an exception still counts as failed, but only in the
            // summary; the return value stays true.
            if(item == null && !this.failedFiles.contains(filecontent.getName()))
                this.failedFiles.add(filecontent.getName());
        } catch (Exception e) {}

        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    uploadingToText + " " + oneDriveLabel + " ...");
            notificationIntent.putExtra("textView2", fileName);
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}
        return true;
    }

    /**
     * Dropbox addresses folders by path, so the "id" carried down here is the display path
     * returned by createDropboxFolder. For example, parent /Backup with local folder Photos gives
     * /Backup/Photos as the parent for Photos' children.
     */
    private void uploadLocalFolderToDropbox(String folderPath, String parentFolderId){
        try {
            java.io.File folder = new java.io.File(folderPath);
            String id = createDropboxFolder(folder.getName(), parentFolderId);
            if(id == null)
                return;
            java.io.File[] children = folder.listFiles();
            for(java.io.File child : children){
                try {
                    if(!running)
                        break;
                    if(child != null) {
                        if(child.isDirectory())
                            uploadLocalFolderToDropbox(child.getPath(), id);
                        else
                            uploadLocalFileToDropbox(child.getName(), id, child.getPath());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the target path as folderId + "/" + fileName, for example /Backup/Photos + "/" +
     * a.jpg = /Backup/Photos/a.jpg, and uploads the whole stream in one call. It returns true only
     * when metadata comes back. Any upload exception is swallowed, and the method falls through to
     * record the name and return false.
     */
    private boolean uploadLocalFileToDropbox(String fileName, String folderId, String filePath){
        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    uploadingToText + " " + dropboxLabel + " ...");
            notificationIntent.putExtra("textView2", fileName);
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        java.io.File filecontent;
        try {
            filecontent = new java.io.File(filePath);
            try {
                FileInputStream stream = new FileInputStream(filecontent);
                FileMetadata metadata = dropboxClient.files()
                        .uploadBuilder(folderId + "/" + fileName)
                        .uploadAndFinish(stream);
                // A non-null FileMetadata means Dropbox accepted the file, so nothing is recorded.
                if(metadata != null)
                    return true;
            } catch (Exception e) {
            }
            if(!this.failedFiles.contains(filecontent.getName()))
                this.failedFiles.add(filecontent.getName());
            return false;
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }

        return true;
    }

    /**
     * Same recursive pattern with Box. The new Box folder's id parents its children, and a null
     * parentFolderId means the account root (see createBoxFolder).
     */
    private void uploadLocalFolderToBox(String folderPath, String parentFolderId){
        try {
            java.io.File folder = new java.io.File(folderPath);
            String id = createBoxFolder(folder.getName(), parentFolderId);
            if(id == null)
                return;
            java.io.File[] children = folder.listFiles();
            for(java.io.File child : children){
                try {
                    if(!running)
                        break;
                    if(child != null) {
                        if(child.isDirectory())
                            uploadLocalFolderToBox(child.getPath(), id);
                        else
                            uploadLocalFileToBox(child.getName(), id, child.getPath());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uploads one local file to a Box folder, or to the root when folderId is null, with the
     * shared progressListener. The stream is closed in finally whether or not the upload succeeds.
     * A thrown upload becomes a null result, which records the name and returns false.
     */
    private boolean uploadLocalFileToBox(String fileName, String folderId, String filePath){
        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    uploadingToText + " " + boxLabel + " ...");
            notificationIntent.putExtra("textView2", fileName);
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        java.io.File filecontent;

        try {
            filecontent = new java.io.File(filePath);
            // A null id selects the Box root folder, so top-level items can be placed without
            // knowing the root's id.
            BoxFolder folderApi = folderId != null ? new BoxFolder(boxClient, folderId) : BoxFolder.getRootFolder(boxClient);
            FileInputStream stream = new FileInputStream(filecontent);
            BoxFile.Info uploadedFile;
            try {
                // The file's name and exact length are sent, so Box and the progress listener know
                // the total size in advance.
                uploadedFile = folderApi.uploadFile(stream, filecontent.getName(), filecontent.length(), progressListener);
            } catch (Exception e) {
                uploadedFile = null;
            } finally {
                if(stream!=null) stream.close();
            }
            if(uploadedFile == null){
                if(!this.failedFiles.contains(filecontent.getName()))
                    this.failedFiles.add(filecontent.getName());
                return false;
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }

        return true;
    }

    /**
     * Recreates one Drive folder under folderPath. It makes the local folder, or gets a document
     * for it, lists the folder's non-trashed children with a parents query, and recurses into
     * child folders at childPath(folderPath, name). Child files get folderDocument as their write
     * fallback; it is null whenever plain file operations created the folder.
     */
    private void downloadDriveFolder(String folderPath, File folder){
        DocumentFile folderDocument = null;
        try {
            folderDocument = getOrCreateDocumentFile(folderPath);
            // For a folder id abc this builds the query 'abc' in parents and trashed=false, which
            // returns only items directly inside that folder and skips trashed ones.
            String query = "'" + folder.getId() + "' in parents and trashed=false";
            List<File> files = this.driveHelper.queryFiles(this.driveService, query,"nextPageToken, files");
            for(File file : files){
                try {
                    if(!running)
                        break;
                    if(file != null) {
                        // Drive folders are recognized only by the Google folder mime type. Every
                        // other item, including one with a null type, is downloaded as a file.
                        if(file.getMimeType() != null
                                && file.getMimeType().contentEquals("application/vnd.google-apps.folder"))
                            downloadDriveFolder(childPath(folderPath, file.getName()), file);
                        else downloadDriveFile(folderPath, file, folderDocument);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }

    }

    /**
     * Downloads one Drive file to folderPath/name. It first tries a plain FileOutputStream. On API
     * 19 and 20 it falls back to FileDeleter's stream; on API 21 and up it creates the file in
     * documentFolder and opens its content URI. A download exception records the name in
     * failedFiles.
     */
    private void downloadDriveFile(String folderPath, File file, DocumentFile documentFolder){
        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    downloadingFromText + " " + googleDriveLabel + " ...");
            notificationIntent.putExtra("textView2", file.getName());
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        java.io.File filecontent = null;
        OutputStream out;
        try {
            // childPath rejects names that resolve outside folderPath, such as ../x. A rejected
            // name makes the fallback childPath call throw as well, so the outer catch skips the
            // item without recording it.
            filecontent = new java.io.File(childPath(folderPath, file.getName()));
            out = new FileOutputStream(filecontent);
        } catch (Exception e) {
            out = null;
        }
        try {
            // fall back to the storage access paths when a plain stream can't be opened
            if(out==null){
                // The two fallback ranges do not overlap. Below API 19 neither applies, so out
                // stays null, the download throws, and the name is recorded as failed.
                if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                    FileDeleter deleter = new FileDeleter(getContentResolver());
                    out = deleter.openOutputStream(new java.io.File(childPath(folderPath, file.getName())));
                }
                if(Build.VERSION.SDK_INT >= 21 && documentFolder != null){
                    DocumentFile fileDoc = documentFolder
                            .createFile("*/*", file.getName());
                    out = getContentResolver().openOutputStream(fileDoc.getUri());
                }
            }
            try {
                // The downloader reuses the Drive service's transport and request initializer, so
                // the raw media request is set up the same way as regular Drive API calls.
                com.google.api.client.googleapis.media.MediaHttpDownloader d
                        = new com.google.api.client.googleapis.media.MediaHttpDownloader(this.driveService.getRequestFactory().getTransport(),
                        this.driveService.getRequestFactory().getInitializer());
                d.setProgressListener(new DownloadProgressListener());
                // Downloads are fetched in 262144-byte ranges, and each range fires
                // DownloadProgressListener.
                d.setChunkSize(262144);
                // For file id abc the URL is the service base URL followed by files/abc?alt=media.
                // alt=media returns the file's bytes rather than its metadata.
                com.google.api.client.http.GenericUrl downloadUrl = new com.google.api.client.http.GenericUrl(this.driveService.getBaseUrl()+"files/"+file.getId()+"?alt=media");
                d.download(downloadUrl, out);
            } catch (Exception e) {
                try {
                    if(!this.failedFiles.contains(filecontent.getName()))
                        this.failedFiles.add(filecontent.getName());
                } catch (Exception e1) {}
            }
            if(out!=null) out.close();
        } catch (Exception e) {}
    }

    /**
     * folderPath is a OneDrive parent id here, not a local path. The newly created OneDrive
     * folder's id is passed down as the parent of the Drive folder's children, which are listed
     * with the same parents query as downloadDriveFolder.
     */
    private void copyDriveFolderToOneDrive(String folderPath, File folder){
        try {
            String id = createOneDriveFolder(folder.getName(), folderPath);
            String query = "'" + folder.getId() + "' in parents and trashed=false";
            List<File> files = this.driveHelper.queryFiles(this.driveService, query,"nextPageToken, files");
            for(File file : files){
                try {
                    if(!running)
                        break;
                    if(file != null) {
                        if(file.getMimeType() != null
                                && file.getMimeType().contentEquals("application/vnd.google-apps.folder"))
                            copyDriveFolderToOneDrive(id, file);
                        else copyDriveFileToOneDrive(id, file);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }
    }

    /**
     * Copies a Drive file to OneDrive through the device. It picks a cache folder (the app folder,
     * otherwise the temp dir), deletes the temp file left by the previous copy, downloads into
     * cacheFolder/name, uploads that file to the OneDrive folder folderPath, and queues its path
     * for deletion by the next call.
     */
    private void copyDriveFileToOneDrive(String folderPath, File file){
        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    downloadingFromText + " " + googleDriveLabel + " ...");
            notificationIntent.putExtra("textView2", file.getName());
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        try {
            // getAppFolderPath may return null; the temp dir is then used, so a cache folder path
            // is always chosen.
            String cacheFolder = AppHelper.getAppFolderPath(this);
            if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(this);
            java.io.File pathChecker = new java.io.File(cacheFolder);
            // mkdir creates only the last path level, so the cache folder's parent must already
            // exist.
            if(!pathChecker.exists() && !pathChecker.isDirectory())
                pathChecker.mkdir();

            // remove the temporary copies of earlier transfers
            if(tempFiles.size()>0){
                for (String path : tempFiles){
                    try {
                        java.io.File file2Del = new java.io.File(path);
                        // File.delete reports failure by returning false rather than throwing.
                        // FileDeleter is then tried on the same file.
                        if(!file2Del.delete()){
                            FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                            fileDeleter.delete(file2Del);
                        }
                    } catch (Exception e) {}
                }
            }
            // The list is cleared even when some deletes failed, so a file that could not be
            // removed is not retried by later copies.
            tempFiles.clear();

            java.io.File filecontent = new java.io.File(childPath(cacheFolder, file.getName()));
            OutputStream out = null;
            try {
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                try {
                    // Unlike downloadDriveFile, this fallback applies on every API level from 19
                    // up, and there is no document-tree route for the cache folder.
                    if(out == null && Build.VERSION.SDK_INT >= 19) {
                        FileDeleter deleter = new FileDeleter(getContentResolver());
                        out = deleter.openOutputStream(filecontent);
                    }
                    try {
                        com.google.api.client.googleapis.media.MediaHttpDownloader d
                                = new com.google.api.client.googleapis.media.MediaHttpDownloader(this.driveService.getRequestFactory().getTransport(),
                                this.driveService.getRequestFactory().getInitializer());
                        d.setProgressListener(new DownloadProgressListener());
                        d.setChunkSize(262144);
                        com.google.api.client.http.GenericUrl downloadUrl = new com.google.api.client.http.GenericUrl(this.driveService.getBaseUrl()+"files/"+file.getId()+"?alt=media");
                        d.download(downloadUrl, out);
                    } catch (Exception e) {
                        try {
                            if(!this.failedFiles.contains(filecontent.getName()))
                                this.failedFiles.add(filecontent.getName());
                        } catch (Exception e1) {}
                    }
                    if(out!=null) out.close();
                } catch (Exception e) {}
            } finally {
                uploadLocalFileToOneDrive(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }
    }

    /**
     * folderPath is a Dropbox path here. createDropboxFolder returns the new folder's display
     * path, and that path becomes the parent passed to the children.
     */
    private void copyDriveFolderToDropbox(String folderPath, File folder){
        try {
            String id = createDropboxFolder(folder.getName(), folderPath);
            String query = "'" + folder.getId() + "' in parents and trashed=false";
            List<File> files = this.driveHelper.queryFiles(this.driveService, query,"nextPageToken, files");
            for(File file : files){
                try {
                    if(!running)
                        break;
                    if(file != null) {
                        if(file.getMimeType() != null
                                && file.getMimeType().contentEquals("application/vnd.google-apps.folder"))
                            copyDriveFolderToDropbox(id, file);
                        else copyDriveFileToDropbox(id, file);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }
    }

    /**
     * Same download-then-upload pipeline with Dropbox as the target. The uploaded name is the
     * cache file's name, which matches the Drive name because childPath keeps the name as given.
     */
    private void copyDriveFileToDropbox(String folderPath, File file){
        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    downloadingFromText + " " + googleDriveLabel + " ...");
            notificationIntent.putExtra("textView2", file.getName());
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        try {
            String cacheFolder = AppHelper.getAppFolderPath(this);
            if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(this);
            java.io.File pathChecker = new java.io.File(cacheFolder);
            if(!pathChecker.exists() && !pathChecker.isDirectory())
                pathChecker.mkdir();

            if(tempFiles.size()>0){
                for (String path : tempFiles){
                    try {
                        java.io.File file2Del = new java.io.File(path);
                        if(!file2Del.delete()){
                            FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                            fileDeleter.delete(file2Del);
                        }
                    } catch (Exception e) {}
                }
            }
            tempFiles.clear();

            java.io.File filecontent = new java.io.File(childPath(cacheFolder, file.getName()));
            OutputStream out = null;
            try {
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                try {
                    if(out == null && Build.VERSION.SDK_INT >= 19) {
                        FileDeleter deleter = new FileDeleter(getContentResolver());
                        out = deleter.openOutputStream(filecontent);
                    }
                    try {
                        com.google.api.client.googleapis.media.MediaHttpDownloader d
                                = new com.google.api.client.googleapis.media.MediaHttpDownloader(this.driveService.getRequestFactory().getTransport(),
                                this.driveService.getRequestFactory().getInitializer());
                        d.setProgressListener(new DownloadProgressListener());
                        d.setChunkSize(262144);
                        com.google.api.client.http.GenericUrl downloadUrl = new com.google.api.client.http.GenericUrl(this.driveService.getBaseUrl()+"files/"+file.getId()+"?alt=media");
                        d.download(downloadUrl, out);
                    } catch (Exception e) {
                        try {
                            if(!this.failedFiles.contains(filecontent.getName()))
                                this.failedFiles.add(filecontent.getName());
                        } catch (Exception e1) {}
                    }
                    if(out!=null) out.close();
                } catch (Exception e) {}
            } finally {
                uploadLocalFileToDropbox(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }
    }

    /**
     * Drive-to-Box folder copy: the Box folder is created under folderPath (a Box id), and its id
     * is handed to the children. A null folderPath would place it in the Box root.
     */
    private void copyDriveFolderToBox(String folderPath, File folder){
        try {
            String id = createBoxFolder(folder.getName(), folderPath);
            String query = "'" + folder.getId() + "' in parents and trashed=false";
            List<File> files = this.driveHelper.queryFiles(this.driveService, query,"nextPageToken, files");
            for(File file : files){
                try {
                    if(!running)
                        break;
                    if(file != null) {
                        if(file.getMimeType() != null
                                && file.getMimeType().contentEquals("application/vnd.google-apps.folder"))
                            copyDriveFolderToBox(id, file);
                        else copyDriveFileToBox(id, file);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }
    }

    /**
     * Drive-to-Box file copy through a cache file. uploadLocalFileToBox places the temp copy in
     * the Box folder folderPath, or in the root when that id is null.
     */
    private void copyDriveFileToBox(String folderPath, File file){
        Intent notificationIntent = null;
        try {
            notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            notificationIntent.putExtra("textView1",
                    downloadingFromText + " " + googleDriveLabel + " ...");
            notificationIntent.putExtra("textView2", file.getName());
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
        } catch (Exception e){}

        try {
            String cacheFolder = AppHelper.getAppFolderPath(this);
            if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(this);
            java.io.File pathChecker = new java.io.File(cacheFolder);
            if(!pathChecker.exists() && !pathChecker.isDirectory())
                pathChecker.mkdir();

            if(tempFiles.size()>0){
                for (String path : tempFiles){
                    try {
                        java.io.File file2Del = new java.io.File(path);
                        if(!file2Del.delete()){
                            FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                            fileDeleter.delete(file2Del);
                        }
                    } catch (Exception e) {}
                }
            }
            tempFiles.clear();

            java.io.File filecontent = new java.io.File(childPath(cacheFolder, file.getName()));
            OutputStream out = null;
            try {
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                try {
                    if(out == null && Build.VERSION.SDK_INT >= 19) {
                        FileDeleter deleter = new FileDeleter(getContentResolver());
                        out = deleter.openOutputStream(filecontent);
                    }
                    try {
                        com.google.api.client.googleapis.media.MediaHttpDownloader d
                                = new com.google.api.client.googleapis.media.MediaHttpDownloader(this.driveService.getRequestFactory().getTransport(),
                                this.driveService.getRequestFactory().getInitializer());
                        d.setProgressListener(new DownloadProgressListener());
                        d.setChunkSize(262144);
                        com.google.api.client.http.GenericUrl downloadUrl = new com.google.api.client.http.GenericUrl(this.driveService.getBaseUrl()+"files/"+file.getId()+"?alt=media");
                        d.download(downloadUrl, out);
                    } catch (Exception e) {
                        try {
                            if(!this.failedFiles.contains(filecontent.getName()))
                                this.failedFiles.add(filecontent.getName());
                        } catch (Exception e1) {}
                    }
                    if(out!=null) out.close();
                } catch (Exception e) {}
            } finally {
                uploadLocalFileToBox(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }

    }

    /**
     * Logs into OneDrive and then starts the task for the given mode: 0 local upload, 1 OneDrive
     * source, 2 Google Drive source, 3 Dropbox source, 4 Box source. The status broadcast names
     * the source for modes 1 to 4, while mode 0 sends no textView1. Without network nothing is
     * started.
     */
    private void connectAndStartCopy(final int mode) {
        try {
            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
            if (mode == 1) {
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + getString(R.string.onedrive));
            }
            if (mode == 2) {
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + getString(R.string.google_drive));
            }
            if (mode == 3) {
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + getString(R.string.dropbox));
            }
            if (mode == 4) {
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + getString(R.string.box));
            }
            notificationIntent.putExtra("textView2",
                    getString(R.string.please_wait));
            notificationIntent.putExtra("progressInt", 0);
            notificationIntent.setPackage("ibnn.file.manager");
            sendBroadcast(notificationIntent);
            // Clearing here covers OneDriveCopyTask, and the other tasks clear the list again in
            // their own onPreExecute.
            failedFiles.clear();
        } catch (Exception e){}

        try {
            if(AppHelper.isNetworkAvailable(this)){
                LiveAuthClient authenticator = new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID");

                // initialize is asynchronous: control returns at once, and the copy task starts
                // from the callback once the login finishes.
                authenticator.initialize(Arrays.asList(AppState.oneDriveScopes), new LiveAuthListener() {
                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        Toast.makeText(UploadDownloadService.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        // Only a CONNECTED status builds the client and starts a task. Any other
                        // status shows a toast and leaves the service without a running task.
                        if(status == LiveStatus.CONNECTED) {
                            oneDriveClient = new LiveConnectClient(session);
                            if (mode == 0) new SdCardCopyTask().execute();
                            if (mode == 1) new OneDriveCopyTask().execute();
                            if (mode == 2) new GoogleDriveCopyTask().execute();
                            if (mode == 3) new DropboxCopyTask().execute();
                            if (mode == 4) new BoxCopyTask().execute();
                        }
                        else Toast.makeText(UploadDownloadService.this, "Not Connected", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            if(errorCount++ < 5)
                FirebaseCrash.report(e);
        }
    }

    /**
     * Makes sure a local folder exists. It returns a DocumentFile only when the folder had to be
     * created through the API 21+ document tree. It returns null when the folder already existed
     * or was made by mkdirs or KitkatFolderCreator. If no tree document covers the parent, it
     * saves the failure marker and stops the service.
     */
    private DocumentFile getOrCreateDocumentFile(String path){
        DocumentFile targetDocument = null;
        try {
            java.io.File folder = new java.io.File(path);

            if (!folder.exists() && !folder.isDirectory()) {
                // mkdirs also creates missing parents. The fallbacks below run only if the folder
                // is still missing afterwards.
                folder.mkdirs();
                if(!folder.exists() && Build.VERSION.SDK_INT >= 19
                        && Build.VERSION.SDK_INT < 21){
                    KitkatFolderCreator creator = new KitkatFolderCreator(this, folder);
                    creator.mkdir();
                }
                if(!folder.exists() && Build.VERSION.SDK_INT >= 21){
                    // The document for the parent folder comes from AppHelper. The child is
                    // created by name inside it, for example parent /storage/X/Download and name
                    // Photos.
                    DocumentFile dir = AppHelper
                            .getDocumentFile(new java.io.File(path).getParent(), this);
                    if (dir != null)
                        targetDocument = dir.createDirectory(new java.io.File(path).getName());
                    else {
                        // The failure marker replaces the normal summary under show_sumary_failed,
                        // and stopSelf ends the session.
                        ArrayList<String> failedList = new ArrayList<String>();
                        failedList.add(getString(R.string.failed));
                        AppHelper.saveStringList(failedList, this, "show_sumary_failed");
                        stopSelf();
                    }
                }
            }
        } catch (Exception e) {}
        return targetDocument;
    }

    /**
     * Creates a Drive folder named folderName under the parent id folderId and returns its id. It
     * returns null if the call throws, and callers then skip or pass on that null.
     */
    private String createGoogleDriveFolder(String folderName, String folderId){
        String id = null;
        try {
            File folder = this.driveHelper.createFile(this.driveService, folderName, null, folderId, "application/vnd.google-apps.folder", null);
            id = folder.getId();
        } catch (Exception e) {}
        return id;
    }

    /**
     * POSTs a JSON body {"name": folderName} to the parent's path, which creates a child folder,
     * and returns the id field from the response. It returns null if the call throws.
     */
    private String createOneDriveFolder(String folderName, String folderId){
        String id = null;
        try {
            JSONObject body = new JSONObject();
            body.put("name", folderName);
            id = oneDriveClient.post(folderId, body).getResult().optString("id");
        } catch (Exception e) {}
        return id;
    }

    /**
     * Dropbox creates the folder by path, for example parent /Backup with name Photos gives
     * /Backup/Photos. The display path that comes back is used as the child "id" by the callers.
     */
    private String createDropboxFolder(String folderName, String folderId){
        String id = null;
        try {
            id = dropboxClient.files()
                        .createFolder(folderId + "/" + folderName).getPathDisplay();
        } catch (Exception e) {}
        return id;
    }

    /**
     * A null parent id means the Box root. The method returns the new folder's Box id, or null on
     * any exception.
     */
    private String createBoxFolder(String folderName, String folderId){
        String id = null;
        try {
            BoxFolder folderApi = folderId != null ? new BoxFolder(boxClient, folderId) : BoxFolder.getRootFolder(boxClient);
            id = folderApi.createFolder(folderName).getID();
        } catch (Exception e) {}
        return id;
    }

    /**
     * Joins folder and name and checks that the canonical result stays inside the folder. For
     * example, /sdcard/Download with a.txt resolves under /sdcard/Download/ and returns
     * "/sdcard/Download/a.txt". The name ../x resolves to /sdcard/x and throws IOException. The
     * returned string is the plain join, not the canonical form.
     */
    private static String childPath(String folderPath, String name) throws IOException {
        String base = new java.io.File(folderPath).getCanonicalPath();
        // The separator is added so that a sibling such as /sdcard/Downloads2 does not pass a
        // prefix test meant for /sdcard/Download.
        String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
        String child = new java.io.File(folderPath + "/" + name).getCanonicalPath();
        if (!child.startsWith(prefix))
            throw new IOException("Invalid file name: " + name);
        return folderPath + "/" + name;
    }

    // Checks that the target folder is writable; otherwise asks for another path or reports failure.
    private boolean prepareExternalStorage() {
        try {
            // Probes the target folder with a file named tmpFile. Everything below runs only when
            // that write test fails.
            if (!AppHelper.canWriteFile(this, PickFolder.currentPath + "/tmpFile")) {
                if (Build.VERSION.SDK_INT >= 19) {
                    // On API 19 and up, only storage volumes that are not the primary one are
                    // considered. If every listed volume is primary, the loop does nothing and the
                    // method returns true.
                    java.io.File[] externalDirs = getExternalFilesDirs(null);
                    if (externalDirs != null) {
                        for (java.io.File dir : externalDirs) {
                            if (!AppHelper.isPrimaryStoragePath(this, dir.getPath())) {
                                // On API 19 and 20 the path is redirected to the app-specific
                                // directory on that volume, which the app may write without extra
                                // access. The user is then asked to confirm, and false stops this
                                // dispatch until onStartCommand reruns it.
                                if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                                    PickFolder.currentPath = dir.getPath();
                                    askToChangePath();
                                    return false;
                                }
                                // On API 21 and up it fails only when no document-tree access
                                // exists for the path. With access it returns true, and writes go
                                // through the DocumentFile fallbacks.
                                if (Build.VERSION.SDK_INT >= 21
                                        && AppHelper.getDocumentFile(PickFolder.currentPath, this) == null) {
                                    ArrayList<String> failedList = new ArrayList<String>();
                                    failedList.add(getString(R.string.failed));
                                    AppHelper.saveStringList(failedList, this, "show_sumary_failed");
                                    stopSelf();
                                    return false;
                                }
                            }
                        }
                    }
                } else {
                    // Below API 19 an unwritable folder is a hard failure: the marker is saved and
                    // the service stops.
                    try {
                        ArrayList<String> failedList = new ArrayList<String>();
                        failedList.add(getString(R.string.failed));
                        AppHelper.saveStringList(failedList, this, "show_sumary_failed");
                        stopSelf();
                        return false;
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
        return true;
    }

    /**
     * Uploads the local paths listed in sd_card_files to the cloud chosen by copyTo.
     * PickFolder.currentPath serves as the remote parent: a Drive id, a OneDrive id, a Dropbox
     * path or a Box id, depending on the target. The OneDrive branch relies on oneDriveClient
     * having been set by connectAndStartCopy(0).
     */
    class SdCardCopyTask extends AsyncTask<Void, Void, Void>{

        /**
         * Set when doInBackground throws outside the per-item catches. onPostExecute then saves
         * only the failure marker instead of the summary.
         */
        boolean failed;
        @Override
        protected void onPreExecute() {
            // Broadcasts a please-wait status naming the target and clears failures left from a
            // previous task.
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                if (copyTo == 1) {
                    notificationIntent.putExtra("textView1",
                            uploadingToText + " " + googleDriveLabel);
                }
                if (copyTo == 2) {
                    notificationIntent.putExtra("textView1",
                            uploadingToText + " " + oneDriveLabel);
                }
                if (copyTo == 3) {
                    notificationIntent.putExtra("textView1",
                            uploadingToText + " " + dropboxLabel);
                }
                if (copyTo == 4) {
                    notificationIntent.putExtra("textView1",
                            uploadingToText + " " + boxLabel);
                }
                notificationIntent.putExtra("textView2",
                        getString(R.string.please_wait));
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
                failedFiles.clear();
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Without network the task does nothing and ends in the normal summary path.
                if (AppHelper.isNetworkAvailable(UploadDownloadService.this)) {
                    if (copyTo == 1) {
                        // Drive objects are built lazily and reused. The account name comes from
                        // the google_drive_username preference and defaults to null.
                        if (driveHelper == null)
                            driveHelper = new DriveHelper();
                        if (driveService == null) {
                            String accountName = AppHelper.getStringPreference(UploadDownloadService.this,
                                    "google_drive_username", null);
                            driveService = driveHelper.buildDriveService(driveHelper.getCredential(UploadDownloadService.this, accountName));
                        }
                        List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "sd_card_files");
                        for(String path: cacheList){
                            try {
                                if(!running)
                                    break;
                                java.io.File source = new java.io.File(path);
                                if(source != null) {
                                    // Directories are mirrored recursively, and continue skips the
                                    // single-file upload below for them.
                                    if(source.isDirectory()) {
                                        uploadLocalFolderToGoogleDrive(source.getPath(), PickFolder.currentPath);
                                        continue;
                                    }
                                    uploadLocalFileToGoogleDrive(source.getName(), PickFolder.currentPath, source.getPath());
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // No client is built here; this branch uses the session that
                    // connectAndStartCopy created before starting the task.
                    if(copyTo == 2) {
                        List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "sd_card_files");
                        for(String path: cacheList){
                            try {
                                if(!running)
                                    break;
                                java.io.File source = new java.io.File(path);
                                if(source != null) {
                                    if(source.isDirectory()) {
                                        uploadLocalFolderToOneDrive(source.getPath(), PickFolder.currentPath);
                                        continue;
                                    }
                                    uploadLocalFileToOneDrive(source.getName(), PickFolder.currentPath, source.getPath());
                                }
                            } catch (Exception e) {}
                        }
                    }
                    if (copyTo == 3) {
                        // The Dropbox client is built once and reused by later tasks in the same
                        // service.
                        if (dropboxClient == null)
                            dropboxClient = AppHelper.createDropboxClient(UploadDownloadService.this);

                        List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "sd_card_files");
                        for(String path: cacheList){
                            try {
                                if(!running)
                                    break;
                                java.io.File source = new java.io.File(path);
                                if(source != null) {
                                    if(source.isDirectory()) {
                                        uploadLocalFolderToDropbox(source.getPath(), PickFolder.currentPath);
                                        continue;
                                    }
                                    uploadLocalFileToDropbox(source.getName(), PickFolder.currentPath, source.getPath());
                                }
                            } catch (Exception e) {}
                        }
                    }
                    if (copyTo == 4) {
                        // The Box client is rebuilt every time, unlike the lazily cached Drive and
                        // Dropbox clients.
                        boxClient = ManagerBoxActivity.createBoxClient(UploadDownloadService.this);

                        List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "sd_card_files");
                        for(String path: cacheList){
                            try {
                                if(!running)
                                    break;
                                java.io.File source = new java.io.File(path);
                                if(source != null) {
                                    if(source.isDirectory()) {
                                        uploadLocalFolderToBox(source.getPath(), PickFolder.currentPath);
                                        continue;
                                    }
                                    uploadLocalFileToBox(source.getName(), PickFolder.currentPath, source.getPath());
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
            } catch (Exception e) {
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread and decides between the failure marker and the
            // normal summary.
            if(failed){
                try {
                    ArrayList<String> failedList = new ArrayList<String>();
                    failedList.add(getString(R.string.failed));
                    AppHelper.saveStringList(failedList, UploadDownloadService.this, "show_sumary_failed");
                    stopSelf();
                } catch (Exception e) {}
            }
            else showSummaryAndStop();
        }

    }

    /**
     * Copies the Drive items whose ids are listed in files_to_copy, walking folders recursively,
     * to local storage or to OneDrive, Dropbox or Box. Unlike the other tasks, an id that Drive
     * cannot resolve, or any per-item exception, sets failed, and the whole run then reports only
     * the failure marker.
     */
    class GoogleDriveCopyTask extends AsyncTask<Void, Void, Void>{

        boolean failed;
        /**
         * This field shadows the service's googleDriveLabel. It is loaded from the same string
         * resource, so both hold the same text.
         */
        String googleDriveLabel = getString(R.string.google_drive);
        @Override
        protected void onPreExecute() {
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + googleDriveLabel);
                notificationIntent.putExtra("textView2",
                        getString(R.string.please_wait));
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
                failedFiles.clear();
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(driveHelper == null)
                    driveHelper = new DriveHelper();
                if(driveService == null) {
                    String accountName = AppHelper.getStringPreference(UploadDownloadService.this,
                            "google_drive_username", null);
                    driveService = driveHelper.buildDriveService(driveHelper.getCredential(UploadDownloadService.this, accountName));
                }

                // Only the client for the chosen target is prepared; the OneDrive client already
                // exists when copyTo is 2.
                if (copyTo == 3) {
                    if (dropboxClient == null)
                        dropboxClient = AppHelper.createDropboxClient(UploadDownloadService.this);
                }
                if (copyTo == 4) {
                    boxClient = ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                }

                List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "files_to_copy");
                for(String cacheString: cacheList){
                    try {
                        if(!running)
                            break;
                        // Each entry in files_to_copy is a Drive file id, resolved to full
                        // metadata before dispatch.
                        currentDriveFile
                                = driveHelper.getFile(driveService, cacheString);
                        if(currentDriveFile != null) {
                            if (currentDriveFile.getMimeType()
                                    .contentEquals("application/vnd.google-apps.folder")) {
                                // A local target gets a new subfolder via childPath(currentPath,
                                // name). Cloud targets pass currentPath as the parent, and the
                                // copy methods create the folder there themselves.
                                if(copyTo == 0)
                                    downloadDriveFolder(childPath(PickFolder.currentPath, currentDriveFile.getName()), currentDriveFile);
                                if(copyTo == 2)
                                    copyDriveFolderToOneDrive(PickFolder.currentPath, currentDriveFile);
                                if (copyTo == 3)
                                    copyDriveFolderToDropbox(PickFolder.currentPath, currentDriveFile);
                                if (copyTo == 4)
                                    copyDriveFolderToBox(PickFolder.currentPath, currentDriveFile);

                                continue;
                            }

                            if (copyTo == 0) {
                                // On API 21 and up a document for the target folder is passed as
                                // the write fallback; below that it stays null.
                                DocumentFile document = null;
                                if (Build.VERSION.SDK_INT >= 21)
                                    document = AppHelper.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this);

                                downloadDriveFile(PickFolder.currentPath, currentDriveFile, document);
                            }
                            if (copyTo == 2)
                                copyDriveFileToOneDrive(PickFolder.currentPath, currentDriveFile);
                            if (copyTo == 3)
                                copyDriveFileToDropbox(PickFolder.currentPath, currentDriveFile);
                            if (copyTo == 4)
                                copyDriveFileToBox(PickFolder.currentPath, currentDriveFile);
                            continue;
                        }
                        // Reached only when getFile returned null; resolved items always leave
                        // through continue above.
                        failed = true;
                    } catch (Exception e) {failed=true;}
                }
            } catch (Exception e) {
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(failed){
                try {
                    ArrayList<String> failedList = new ArrayList<String>();
                    failedList.add(getString(R.string.failed));
                    AppHelper.saveStringList(failedList, UploadDownloadService.this, "show_sumary_failed");
                    stopSelf();
                } catch (Exception e) {}
            }
            else showSummaryAndStop();
        }
    }

    /**
     * Runs after the OneDrive login. It reads item descriptors from files_to_copy and either
     * downloads them locally or re-uploads them to Drive, Dropbox or Box through a cache file.
     * Per-item failures are swallowed inside the loop; only an exception outside it sets failed.
     */
    class OneDriveCopyTask extends AsyncTask<Void, Void, Void>{

        boolean failed;
        String oneDriveLabel = getString(R.string.onedrive);
        @Override
        protected void onPreExecute() {
            // Only clears failures. connectAndStartCopy already broadcast the status for this
            // source.
            failedFiles.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (copyTo == 1) {
                    if (driveHelper == null)
                        driveHelper = new DriveHelper();
                    if (driveService == null) {
                        String accountName = AppHelper.getStringPreference(UploadDownloadService.this,
                                "google_drive_username", null);
                        driveService = driveHelper.buildDriveService(driveHelper.getCredential(UploadDownloadService.this, accountName));
                    }
                }
                if (copyTo == 3 && dropboxClient == null)
                    dropboxClient = AppHelper.createDropboxClient(UploadDownloadService.this);
                if (copyTo == 4) {
                    boxClient = ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                }

                List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "files_to_copy");
                for(String cacheString: cacheList){
                    try {
                        // Returning instead of breaking still leads to onPostExecute. With running
                        // false, showSummaryAndStop saves nothing and just stops.
                        if(!running)
                            return null;
                        // entries are stored as "id||type||name"
                        String[] descriptor = cacheString.split("\\|\\|");
                        if (descriptor[1].contentEquals("folder")) {
                            if (copyTo == 0)
                                downloadOneDriveFolder(childPath(PickFolder.currentPath, descriptor[2]), descriptor);
                            if (copyTo == 1)
                                uploadOneDriveFolderToGoogleDrive(PickFolder.currentPath, descriptor);
                            if (copyTo == 3)
                                uploadOneDriveFolderToDropbox(PickFolder.currentPath, descriptor);
                            if (copyTo == 4)
                                uploadOneDriveFolderToBox(PickFolder.currentPath, descriptor);
                            continue;
                        }
                        if(copyTo == 0){
                            DocumentFile document = null;
                            if(Build.VERSION.SDK_INT >= 21)
                                document = AppHelper.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this);

                            downloadOneDriveFile(PickFolder.currentPath, descriptor, document);
                        }
                        if (copyTo == 1)
                            uploadOneDriveFileToGoogleDrive(PickFolder.currentPath, descriptor);
                        if (copyTo == 3)
                            uploadOneDriveFileToDropbox(PickFolder.currentPath, descriptor);
                        if (copyTo == 4)
                            uploadOneDriveFileToBox(PickFolder.currentPath, descriptor);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                if(errorCount++ < 5)
                    FirebaseCrash.report(e);
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(failed){
                try {
                    ArrayList<String> failedList = new ArrayList<String>();
                    failedList.add(getString(R.string.failed));
                    AppHelper.saveStringList(failedList, UploadDownloadService.this, "show_sumary_failed");
                    stopSelf();
                } catch (Exception e) {}
            }
            else showSummaryAndStop();
        }

        /**
         * Lists a OneDrive folder with a GET on id/files and walks the data array. Entries of type
         * folder or album recurse into a local subfolder; everything else downloads into
         * folderPath with folderDocument as the write fallback.
         */
        private void downloadOneDriveFolder(String folderPath, String itemDescriptor[]){
            try {
                DocumentFile folderDocument = getOrCreateDocumentFile(folderPath);

                JSONObject item4Details = oneDriveClient.get(itemDescriptor[0] + "/files").getResult();
                JSONArray details = item4Details.getJSONArray("data");

                // One array is reused for every child. Each call reads it before the next entry
                // overwrites it, and a recursive call allocates its own.
                String childDescriptor[] = new String[]{"","",""};

                for (int index = 0; index < details.length(); index++){
                    if(!running)
                        break;

                    JSONObject entry = (JSONObject)details.get(index);
                    childDescriptor[0] = entry.optString("id");
                    childDescriptor[2] = entry.optString("name");
                    if(entry.optString("type").contentEquals("folder") || entry.optString("type").contentEquals("album")) {//is dir
                        childDescriptor[1] = "folder";
                        downloadOneDriveFolder(childPath(folderPath, childDescriptor[2]), childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        downloadOneDriveFile(folderPath, childDescriptor, folderDocument);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Downloads a OneDrive item's content stream into folderPath/name using the same three
         * output routes as downloadDriveFile. copyStream returns a success flag, and false is
         * recorded in failedFiles just like an exception.
         */
        private void downloadOneDriveFile(String folderPath, String[] descriptor, DocumentFile documentFolder){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + oneDriveLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                // The download has no progress callback, so the bar is set to 100 during the
                // transfer and reset to 0 once the stream is closed.
                notificationIntent.putExtra("progressInt", 100);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent = null;
            OutputStream out;
            try {
                filecontent = new java.io.File(childPath(folderPath, descriptor[2]));
                out = new FileOutputStream(filecontent);
            } catch (Exception e) {
                out = null;
            }
            try {
                if(out==null){
                    if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                        FileDeleter deleter = new FileDeleter(getContentResolver());
                        out = deleter.openOutputStream(new java.io.File(childPath(folderPath, descriptor[2])));
                    }
                    if(Build.VERSION.SDK_INT >= 21 && documentFolder != null){
                        DocumentFile fileDoc = documentFolder
                                .createFile("*/*", descriptor[2]);
                        out = getContentResolver().openOutputStream(fileDoc.getUri());
                    }
                }
                try {
                    // content?download=true on the item id asks OneDrive for the file's bytes, and
                    // copyStream writes them to out.
                    boolean success = AppHelper.copyStream(
                            oneDriveClient.download(descriptor[0] + "/content?download=true")
                                    .getStream(),
                            out);
                    if(!success && !failedFiles.contains(filecontent.getName()))
                        failedFiles.add(filecontent.getName());
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }

                if(out!=null) out.close();

                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + oneDriveLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

        }

        /**
         * Creates a Drive folder named like the OneDrive folder under the Drive parent folderPath,
         * then copies each child into it. Subfolders recurse with the new Drive id as their
         * parent.
         */
        private void uploadOneDriveFolderToGoogleDrive(String folderPath, String itemDescriptor[]){
            try {
                String id = createGoogleDriveFolder(itemDescriptor[2], folderPath);

                JSONObject item4Details = oneDriveClient.get(itemDescriptor[0] + "/files").getResult();
                JSONArray details = item4Details.getJSONArray("data");

                String childDescriptor[] = new String[]{"","",""};

                for (int index = 0; index < details.length(); index++){
                    if(!running)
                        break;

                    JSONObject entry = (JSONObject)details.get(index);
                    childDescriptor[0] = entry.optString("id");
                    childDescriptor[2] = entry.optString("name");
                    if(entry.optString("type").contentEquals("folder") || entry.optString("type").contentEquals("album")) {//is dir
                        childDescriptor[1] = "folder";
                        uploadOneDriveFolderToGoogleDrive(id, childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        uploadOneDriveFileToGoogleDrive(id, childDescriptor);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Copies a OneDrive file to Drive through the cache folder: clean the previous temp file,
         * download, close, upload, and queue the path. The upload here is not in a finally, so an
         * exception before it skips both the upload and the queueing.
         */
        private void uploadOneDriveFileToGoogleDrive(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + oneDriveLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 100);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            OutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                // If the plain stream fails, FileDeleter opens one from API 19 up. Below 19 out
                // stays null, copyStream fails, and the name is recorded.
                if(out == null && Build.VERSION.SDK_INT >= 19) {
                    FileDeleter deleter = new FileDeleter(getContentResolver());
                    out = deleter.openOutputStream(filecontent);
                }
                try {
                    boolean success = AppHelper.copyStream(
                            oneDriveClient.download(descriptor[0] + "/content?download=true")
                                    .getStream(),
                            out);
                    if(!success && !failedFiles.contains(filecontent.getName()))
                        failedFiles.add(filecontent.getName());
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                // The stream is closed before the upload so the cache file is complete when
                // uploadLocalFileToGoogleDrive reads its length.
                if(out!=null) out.close();
                uploadLocalFileToGoogleDrive(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            } catch (Exception e) {
            }

        }

        /**
         * OneDrive-to-Dropbox copy through a cache file. folderPath is the Dropbox folder path
         * that the upload appends the name to.
         */
        private void uploadOneDriveFileToDropbox(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + oneDriveLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 100);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            OutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                if(out == null && Build.VERSION.SDK_INT >= 19) {
                    FileDeleter deleter = new FileDeleter(getContentResolver());
                    out = deleter.openOutputStream(filecontent);
                }
                try {
                    boolean success = AppHelper.copyStream(
                            oneDriveClient.download(descriptor[0] + "/content?download=true")
                                    .getStream(),
                            out);
                    if(!success && !failedFiles.contains(filecontent.getName()))
                        failedFiles.add(filecontent.getName());
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                if(out!=null) out.close();
                uploadLocalFileToDropbox(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            } catch (Exception e) {
            }

        }

        /**
         * Creates the Dropbox folder under the path folderPath and recurses with its display path,
         * so children land at paths such as /Backup/Photos/a.jpg.
         */
        private void uploadOneDriveFolderToDropbox(String folderPath, String itemDescriptor[]){
            try {
                String id = createDropboxFolder(itemDescriptor[2], folderPath);

                JSONObject item4Details = oneDriveClient.get(itemDescriptor[0] + "/files").getResult();
                JSONArray details = item4Details.getJSONArray("data");

                String childDescriptor[] = new String[]{"","",""};

                for (int index = 0; index < details.length(); index++){
                    if(!running)
                        break;

                    JSONObject entry = (JSONObject)details.get(index);
                    childDescriptor[0] = entry.optString("id");
                    childDescriptor[2] = entry.optString("name");
                    if(entry.optString("type").contentEquals("folder") || entry.optString("type").contentEquals("album")) {//is dir
                        childDescriptor[1] = "folder";
                        uploadOneDriveFolderToDropbox(id, childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        uploadOneDriveFileToDropbox(id, childDescriptor);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * OneDrive-to-Box folder copy. The new Box folder's id parents the children; if creation
         * fails, the null id sends children to the Box root.
         */
        private void uploadOneDriveFolderToBox(String folderPath, String itemDescriptor[]){
            try {
                String id = createBoxFolder(itemDescriptor[2], folderPath);

                JSONObject item4Details = oneDriveClient.get(itemDescriptor[0] + "/files").getResult();
                JSONArray details = item4Details.getJSONArray("data");

                String childDescriptor[] = new String[]{"","",""};

                for (int index = 0; index < details.length(); index++){
                    if(!running)
                        break;

                    JSONObject entry = (JSONObject)details.get(index);
                    childDescriptor[0] = entry.optString("id");
                    childDescriptor[2] = entry.optString("name");
                    if(entry.optString("type").contentEquals("folder") || entry.optString("type").contentEquals("album")) {//is dir
                        childDescriptor[1] = "folder";
                        uploadOneDriveFolderToBox(id, childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        uploadOneDriveFileToBox(id, childDescriptor);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * OneDrive-to-Box file copy through a cache file, uploaded with the shared Box progress
         * listener after the stream is closed.
         */
        private void uploadOneDriveFileToBox(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + oneDriveLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 100);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            OutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                if(out == null && Build.VERSION.SDK_INT >= 19) {
                    FileDeleter deleter = new FileDeleter(getContentResolver());
                    out = deleter.openOutputStream(filecontent);
                }
                try {
                    boolean success = AppHelper.copyStream(
                            oneDriveClient.download(descriptor[0] + "/content?download=true")
                                    .getStream(),
                            out);
                    if(!success && !failedFiles.contains(filecontent.getName()))
                        failedFiles.add(filecontent.getName());
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                if(out!=null) out.close();
                uploadLocalFileToBox(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            } catch (Exception e) {
            }

        }

    }

    /**
     * Copies Dropbox items from files_to_copy to local storage or to Drive, OneDrive or Box. There
     * is no failed flag, so every run, including one that returns early for lack of network, ends
     * in showSummaryAndStop.
     */
    class DropboxCopyTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute() {
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + dropboxLabel);
                notificationIntent.putExtra("textView2",
                        getString(R.string.please_wait));
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
                failedFiles.clear();
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(!AppHelper.isNetworkAvailable(UploadDownloadService.this))
                    return null;
                // Built once and kept in the service field; the Dropbox-as-target routes of other
                // tasks reuse it.
                if(dropboxClient == null){
                    dropboxClient = AppHelper.createDropboxClient(UploadDownloadService.this);
                }

                if (copyTo == 1) {
                    if (driveHelper == null)
                        driveHelper = new DriveHelper();
                    if (driveService == null) {
                        String accountName = AppHelper.getStringPreference(UploadDownloadService.this,
                                "google_drive_username", null);
                        driveService = driveHelper.buildDriveService(driveHelper.getCredential(UploadDownloadService.this, accountName));
                    }
                }
                if (copyTo == 4) {
                    boxClient = ManagerBoxActivity.createBoxClient(UploadDownloadService.this);
                }

                List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "files_to_copy");
                for(String cacheString: cacheList){
                    try {
                        if(!running)
                            return null;
                        // entries are stored as "id||type||name"
                        String[] descriptor = cacheString.split("\\|\\|");
                        // Dropbox descriptors carry the item's path in the id slot, and folder
                        // listing and downloads use that path.
                        if (descriptor[1].contentEquals("folder")) {
                            if (copyTo == 0)
                                downloadDropboxFolder(childPath(PickFolder.currentPath, descriptor[2]), descriptor);
                            if (copyTo == 1)
                                uploadDropboxFolderToGoogleDrive(PickFolder.currentPath, descriptor);
                            if (copyTo == 2)
                                uploadDropboxFolderToOneDrive(PickFolder.currentPath, descriptor);
                            if (copyTo == 4)
                                uploadDropboxFolderToBox(PickFolder.currentPath, descriptor);
                            continue;
                        }
                        if (copyTo == 0) {
                            DocumentFile document = null;
                            if (Build.VERSION.SDK_INT >= 21)
                                document = AppHelper.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this);

                            downloadDropboxFile(PickFolder.currentPath, descriptor, document);
                        }
                        if (copyTo == 1)
                            uploadDropboxFileToGoogleDrive(PickFolder.currentPath, descriptor);
                        if (copyTo == 2)
                            uploadDropboxFileToOneDrive(PickFolder.currentPath, descriptor);
                        if (copyTo == 4)
                            uploadDropboxFileToBox(PickFolder.currentPath, descriptor);
                    } catch (Exception e) {}
                }
                return null;
            } catch (Exception e) {
                if(errorCount++ < 5)
                    FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showSummaryAndStop();
        }

        /**
         * Lists one level of a Dropbox folder by path, without media info and without recursion,
         * and walks the entries itself. Each metadata's string form is parsed as JSON to read its
         * .tag. Folders recurse into a local subfolder; files get their size stored in a fourth
         * descriptor slot before download.
         */
        private void downloadDropboxFolder(String folderPath, String itemDescriptor[]){
            try {
                DocumentFile folderDocument = getOrCreateDocumentFile(folderPath);

                String childDescriptor[] = new String[]{"","","",""};

                ListFolderResult files = dropboxClient.files().listFolderBuilder(itemDescriptor[0])
                        .withIncludeMediaInfo(false).withRecursive(false).start();
                List<Metadata> entries = files.getEntries();
                // Checks that the listing came back with entries; an empty folder leaves only the
                // local folder created above.
                if(files != null && !entries.isEmpty()) {
                    for (Metadata item : entries){
                        JSONObject itemJson = null;
                        try {
                            // The metadata's string form is JSON in which .tag names the kind,
                            // such as folder or file. An entry that fails to parse is skipped by
                            // the continue below.
                            itemJson = new JSONObject(item.toString());
                            childDescriptor[0] = item.getPathDisplay();
                            childDescriptor[2] = item.getName();

                            if(itemJson.getString(".tag").contentEquals("folder")) {//is dir
                                childDescriptor[1] = "folder";
                                downloadDropboxFolder(childPath(folderPath, item.getName()), childDescriptor);
                            }
                            else {
                                try {
                                    childDescriptor[1] = "file";
                                    // The size is kept as text, for example "2048", and
                                    // downloadDropboxFile parses it back with a fallback of 0.
                                    childDescriptor[3] = itemJson.getString("size");
                                    downloadDropboxFile(folderPath, childDescriptor, folderDocument);
                                } catch (Exception e) {}
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                if(errorCount++ < 5)
                    FirebaseCrash.report(e);
            }
        }

        /**
         * Downloads a Dropbox file by path into folderPath/name with the same output fallbacks as
         * the other local downloads. The stream is wrapped in ProgressOutputStream so byte counts
         * become percentages.
         */
        private void downloadDropboxFile(String folderPath, String[] descriptor, DocumentFile documentFolder){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + dropboxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent = null;
            OutputStream out;
            try {
                filecontent = new java.io.File(childPath(folderPath, descriptor[2]));

                out = new FileOutputStream(filecontent);
            } catch (Exception e) {
                out = null;
            }
            try {
                if(out==null){
                    if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                        FileDeleter deleter = new FileDeleter(getContentResolver());
                        out = deleter.openOutputStream(new java.io.File(childPath(folderPath, descriptor[2])));
                    }
                    if(Build.VERSION.SDK_INT >= 21 && documentFolder != null){
                        DocumentFile fileDoc = documentFolder
                                .createFile("*/*", descriptor[2]);
                        out = getContentResolver().openOutputStream(fileDoc.getUri());
                    }
                }
                try {
                    // An unparsable or missing size becomes 0 through parseInt's default.
                    int size = AppHelper.parseInt(descriptor[3], 0);
                    dropboxClient.files()
                            .download(descriptor[0])
                            .download(new ManagerDropboxActivity.ProgressOutputStream(
                                    size, out, new ManagerDropboxActivity.ProgressOutputStream.ProgressListener() {
                                @Override
                                public void onProgress(long downloaded, long size) {
                                    int percent = (int)(100*downloaded/size);
                                    // Only multiples of 3 are broadcast. For example, 600 of 2000
                                    // bytes is 30 and is sent, while 620 gives 31 and is skipped.
                                    if(percent%3==0) {
                                        try {
                                            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                                            notificationIntent.putExtra("progressInt", percent);
                                            notificationIntent.setPackage("ibnn.file.manager");
                                            sendBroadcast(notificationIntent);
                                        } catch (Exception e) {}
                                    }
                                }
                            }));
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                if(out!=null) out.close();
            } catch (Exception e) {
            }

        }

        /**
         * Creates a Drive folder under the Drive id folderPath with the Dropbox folder's name,
         * then lists the Dropbox path and copies children into it. Subfolders recurse with the new
         * Drive id.
         */
        private void uploadDropboxFolderToGoogleDrive(String folderPath, String[] itemDescriptor){
            try {
                String id = createGoogleDriveFolder(itemDescriptor[2], folderPath);

                String childDescriptor[] = new String[]{"","","",""};

                ListFolderResult files = dropboxClient.files().listFolderBuilder(itemDescriptor[0])
                        .withIncludeMediaInfo(false).withRecursive(false).start();
                List<Metadata> entries = files.getEntries();
                if(files != null && !entries.isEmpty()) {
                    for (Metadata item : entries){
                        JSONObject itemJson = null;
                        try {
                            itemJson = new JSONObject(item.toString());
                            childDescriptor[0] = item.getPathDisplay();
                            childDescriptor[2] = item.getName();

                            if(itemJson.getString(".tag").contentEquals("folder")) {//is dir
                                childDescriptor[1] = "folder";
                                uploadDropboxFolderToGoogleDrive(id, childDescriptor);
                            }
                            else {
                                try {
                                    childDescriptor[1] = "file";
                                    childDescriptor[3] = itemJson.getString("size");
                                    uploadDropboxFileToGoogleDrive(id, childDescriptor);
                                } catch (Exception e) {}
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                if(errorCount++ < 5)
                    FirebaseCrash.report(e);
            }
        }

        /**
         * Dropbox-to-Drive file copy through the cache folder. Here only a plain FileOutputStream
         * is tried, with no FileDeleter fallback.
         */
        private void uploadDropboxFileToGoogleDrive(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + dropboxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            FileOutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));

                try {
                    out = new FileOutputStream(filecontent);
                    int size = AppHelper.parseInt(descriptor[3], 0);
                    dropboxClient.files()
                            .download(descriptor[0])
                            .download(new ManagerDropboxActivity.ProgressOutputStream(
                                    size, out, new ManagerDropboxActivity.ProgressOutputStream.ProgressListener() {
                                @Override
                                public void onProgress(long downloaded, long size) {
                                    int percent = (int)(100*downloaded/size);
                                    if(percent%3==0) {
                                        try {
                                            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                                            notificationIntent.putExtra("progressInt", percent);
                                            notificationIntent.setPackage("ibnn.file.manager");
                                            sendBroadcast(notificationIntent);
                                        } catch (Exception e) {}
                                    }
                                }
                            }));
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                } finally {
                    // Closed first so the cache file is flushed before the upload reads it. A
                    // close failure is ignored so the upload and queueing still run.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                    uploadLocalFileToGoogleDrive(filecontent.getName(), folderPath, filecontent.getPath());
                    tempFiles.add(filecontent.getPath());
                }
            } catch (Exception e) {
            }

        }

        /**
         * Dropbox-to-OneDrive folder copy. The OneDrive folder is created under the id folderPath,
         * and its id parents the children.
         */
        private void uploadDropboxFolderToOneDrive(String folderPath, String[] itemDescriptor){
            try {
                String id = createOneDriveFolder(itemDescriptor[2], folderPath);

                String childDescriptor[] = new String[]{"","","",""};

                ListFolderResult files = dropboxClient.files().listFolderBuilder(itemDescriptor[0])
                        .withIncludeMediaInfo(false).withRecursive(false).start();
                List<Metadata> entries = files.getEntries();
                if(files != null && !entries.isEmpty()) {
                    for (Metadata item : entries){
                        JSONObject itemJson = null;
                        try {
                            itemJson = new JSONObject(item.toString());
                            childDescriptor[0] = item.getPathDisplay();
                            childDescriptor[2] = item.getName();

                            if(itemJson.getString(".tag").contentEquals("folder")) {//is dir
                                childDescriptor[1] = "folder";
                                uploadDropboxFolderToOneDrive(id, childDescriptor);
                            }
                            else {
                                try {
                                    childDescriptor[1] = "file";
                                    childDescriptor[3] = itemJson.getString("size");
                                    uploadDropboxFileToOneDrive(id, childDescriptor);
                                } catch (Exception e) {}
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                if(errorCount++ < 5)
                    FirebaseCrash.report(e);
            }
        }

        /**
         * Dropbox-to-OneDrive file copy through the cache folder. The finally block uploads with
         * uploadLocalFileToOneDrive, which shows a full bar during the call because it reports no
         * progress.
         */
        private void uploadDropboxFileToOneDrive(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + dropboxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            FileOutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));

                try {
                    out = new FileOutputStream(filecontent);
                    int size = AppHelper.parseInt(descriptor[3], 0);
                    dropboxClient.files()
                            .download(descriptor[0])
                            .download(new ManagerDropboxActivity.ProgressOutputStream(
                                    size, out, new ManagerDropboxActivity.ProgressOutputStream.ProgressListener() {
                                @Override
                                public void onProgress(long downloaded, long size) {
                                    int percent = (int)(100*downloaded/size);
                                    if(percent%3==0) {
                                        try {
                                            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                                            notificationIntent.putExtra("progressInt", percent);
                                            notificationIntent.setPackage("ibnn.file.manager");
                                            sendBroadcast(notificationIntent);
                                        } catch (Exception e) {}
                                    }
                                }
                            }));
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                    uploadLocalFileToOneDrive(filecontent.getName(), folderPath, filecontent.getPath());
                    tempFiles.add(filecontent.getPath());
                }
            } catch (Exception e) {
            }

        }

        /**
         * Dropbox-to-Box folder copy. The Box folder's id is passed to the children, and a null id
         * from a failed creation makes them go to the Box root.
         */
        private void uploadDropboxFolderToBox(String folderPath, String[] itemDescriptor){
            try {
                String id = createBoxFolder(itemDescriptor[2], folderPath);

                String childDescriptor[] = new String[]{"","","",""};

                ListFolderResult files = dropboxClient.files().listFolderBuilder(itemDescriptor[0])
                        .withIncludeMediaInfo(false).withRecursive(false).start();
                List<Metadata> entries = files.getEntries();
                if(files != null && !entries.isEmpty()) {
                    for (Metadata item : entries){
                        JSONObject itemJson = null;
                        try {
                            itemJson = new JSONObject(item.toString());
                            childDescriptor[0] = item.getPathDisplay();
                            childDescriptor[2] = item.getName();

                            if(itemJson.getString(".tag").contentEquals("folder")) {//is dir
                                childDescriptor[1] = "folder";
                                uploadDropboxFolderToBox(id, childDescriptor);
                            }
                            else {
                                try {
                                    childDescriptor[1] = "file";
                                    childDescriptor[3] = itemJson.getString("size");
                                    uploadDropboxFileToBox(id, childDescriptor);
                                } catch (Exception e) {}
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                if(errorCount++ < 5)
                    FirebaseCrash.report(e);
            }
        }

        /**
         * Dropbox-to-Box file copy through the cache folder. The Box upload in the finally block
         * reports progress through the shared progressListener.
         */
        private void uploadDropboxFileToBox(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + dropboxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            FileOutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));

                try {
                    out = new FileOutputStream(filecontent);
                    int size = AppHelper.parseInt(descriptor[3], 0);
                    dropboxClient.files()
                            .download(descriptor[0])
                            .download(new ManagerDropboxActivity.ProgressOutputStream(
                                    size, out, new ManagerDropboxActivity.ProgressOutputStream.ProgressListener() {
                                @Override
                                public void onProgress(long downloaded, long size) {
                                    int percent = (int)(100*downloaded/size);
                                    if(percent%3==0) {
                                        try {
                                            Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                                            notificationIntent.putExtra("progressInt", percent);
                                            notificationIntent.setPackage("ibnn.file.manager");
                                            sendBroadcast(notificationIntent);
                                        } catch (Exception e) {}
                                    }
                                }
                            }));
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                    uploadLocalFileToBox(filecontent.getName(), folderPath, filecontent.getPath());
                    tempFiles.add(filecontent.getPath());
                }
            } catch (Exception e) {
            }

        }

    }

    /**
     * Copies Box items from files_to_copy to local storage or to Drive, Dropbox or OneDrive. As in
     * the Drive and OneDrive tasks, an exception outside the per-item catches sets failed, and the
     * run reports only the failure marker.
     */
    class BoxCopyTask extends AsyncTask<Void, Void, Void>{
        boolean failed;
        @Override
        protected void onPreExecute() {
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + boxLabel);
                notificationIntent.putExtra("textView2",
                        getString(R.string.please_wait));
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
                failedFiles.clear();
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Rebuilt at the start of each run regardless of any existing client.
                boxClient = ManagerBoxActivity.createBoxClient(UploadDownloadService.this);

                if (copyTo == 1) {
                    if (driveHelper == null)
                        driveHelper = new DriveHelper();
                    if (driveService == null) {
                        String accountName = AppHelper.getStringPreference(UploadDownloadService.this,
                                "google_drive_username", null);
                        driveService = driveHelper.buildDriveService(driveHelper.getCredential(UploadDownloadService.this, accountName));
                    }
                }
                if (copyTo == 3 && dropboxClient == null)
                    dropboxClient = AppHelper.createDropboxClient(UploadDownloadService.this);

                List<String> cacheList = AppHelper.loadStringList(UploadDownloadService.this, "files_to_copy");
                for(String cacheString: cacheList){
                    try {
                        if(!running)
                            return null;
                        // entries are stored as "id||type||name"
                        String[] descriptor = cacheString.split("\\|\\|");
                        if (descriptor[1].contentEquals("folder")) {
                            if (copyTo == 0)
                                downloadBoxFolder(childPath(PickFolder.currentPath, descriptor[2]), descriptor);
                            if (copyTo == 1)
                                uploadBoxFolderToGoogleDrive(PickFolder.currentPath, descriptor);
                            if (copyTo == 3)
                                uploadBoxFolderToDropbox(PickFolder.currentPath, descriptor);
                            if (copyTo == 2)
                                uploadBoxFolderToOneDrive(PickFolder.currentPath, descriptor);
                            continue;
                        }
                        if (copyTo == 0) {
                            DocumentFile document = null;
                            if (Build.VERSION.SDK_INT >= 21)
                                document = AppHelper.getDocumentFile(PickFolder.currentPath, UploadDownloadService.this);

                            downloadBoxFile(PickFolder.currentPath, descriptor, document);
                        }
                        if(copyTo == 1)
                            uploadBoxFileToGoogleDrive(PickFolder.currentPath, descriptor);
                        if(copyTo == 3)
                            uploadBoxFileToDropbox(PickFolder.currentPath, descriptor);
                        if(copyTo == 2)
                            uploadBoxFileToOneDrive(PickFolder.currentPath, descriptor);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(failed){
                try {
                    ArrayList<String> failedList = new ArrayList<String>();
                    failedList.add(getString(R.string.failed));
                    AppHelper.saveStringList(failedList, UploadDownloadService.this, "show_sumary_failed");
                    stopSelf();
                } catch (Exception e) {}
            }
            else showSummaryAndStop();
        }

        /**
         * Walks a Box folder with the SDK's iterator, which fetches entries as it goes.
         * BoxFolder.Info entries recurse into a local subfolder; any other item type is downloaded
         * as a file into folderPath.
         */
        private void downloadBoxFolder(String folderPath, String itemDescriptor[]){
            try {
                DocumentFile folderDocument = getOrCreateDocumentFile(folderPath);

                // descriptor slot 0 holds the Box folder id, taken from files_to_copy or from a
                // parent's listing.
                BoxFolder folderApi = new BoxFolder(boxClient, itemDescriptor[0]);

                String childDescriptor[] = new String[]{"","",""};
                BoxItem.Info entry = null;

                for (Iterator iterator = folderApi.iterator(); iterator.hasNext(); ){
                    if(!running)
                        break;

                    entry = (BoxItem.Info)iterator.next();
                    childDescriptor[0] = entry.getID();
                    childDescriptor[2] = entry.getName();
                    if(entry instanceof BoxFolder.Info) {//is dir
                        childDescriptor[1] = "folder";
                        downloadBoxFolder(childPath(folderPath, childDescriptor[2]), childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        downloadBoxFile(folderPath, childDescriptor, folderDocument);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Downloads a Box file by id into folderPath/name through the usual three output routes.
         * It reports progress through the shared listener and records a failed download by name.
         */
        private void downloadBoxFile(String folderPath, String[] descriptor, DocumentFile documentFolder){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + boxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent = null;
            OutputStream out;
            try {
                filecontent = new java.io.File(childPath(folderPath, descriptor[2]));
                out = new FileOutputStream(filecontent);
            } catch (Exception e) {
                out = null;
            }
            try {
                if(out==null){
                    if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                        FileDeleter deleter = new FileDeleter(getContentResolver());
                        out = deleter.openOutputStream(new java.io.File(childPath(folderPath, descriptor[2])));
                    }
                    if(Build.VERSION.SDK_INT >= 21 && documentFolder != null){
                        DocumentFile fileDoc = documentFolder
                                .createFile("*/*", descriptor[2]);
                        out = getContentResolver().openOutputStream(fileDoc.getUri());
                    }
                }
                try {
                    BoxFile boxFileApi = new BoxFile(boxClient, descriptor[0]);
                    boxFileApi.download(out, progressListener);
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                if(out!=null) out.close();
            } catch (Exception e) {
            }

        }

        /**
         * Box-to-Drive folder copy. The Drive folder is created under the Drive id folderPath, and
         * each Box child is copied into it.
         */
        private void uploadBoxFolderToGoogleDrive(String folderPath, String[] itemDescriptor){
            try {
                String id = createGoogleDriveFolder(itemDescriptor[2], folderPath);

                BoxFolder folderApi = new BoxFolder(boxClient, itemDescriptor[0]);

                String childDescriptor[] = new String[]{"","",""};
                BoxItem.Info entry = null;

                for (Iterator iterator = folderApi.iterator(); iterator.hasNext(); ){
                    if(!running)
                        break;

                    entry = (BoxItem.Info)iterator.next();
                    childDescriptor[0] = entry.getID();
                    childDescriptor[2] = entry.getName();
                    if(entry instanceof BoxFolder.Info) {//is dir
                        childDescriptor[1] = "folder";
                        uploadBoxFolderToGoogleDrive(id, childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        uploadBoxFileToGoogleDrive(id, childDescriptor);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Box-to-Drive file copy through the cache folder. The stream is closed before
         * uploadLocalFileToGoogleDrive reads the file.
         */
        private void uploadBoxFileToGoogleDrive(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + boxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            OutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                if(out == null && Build.VERSION.SDK_INT >= 19) {
                    FileDeleter deleter = new FileDeleter(getContentResolver());
                    out = deleter.openOutputStream(filecontent);
                }
                try {
                    BoxFile boxFileApi = new BoxFile(boxClient, descriptor[0]);
                    boxFileApi.download(out, progressListener);
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                if(out!=null) out.close();
                uploadLocalFileToGoogleDrive(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            } catch (Exception e) {
            }

        }

        /**
         * Box-to-Dropbox folder copy. The new folder's Dropbox path becomes the parent path for
         * the children.
         */
        private void uploadBoxFolderToDropbox(String folderPath, String itemDescriptor[]){
            try {
                String id = createDropboxFolder(itemDescriptor[2], folderPath);

                BoxFolder folderApi = new BoxFolder(boxClient, itemDescriptor[0]);

                String childDescriptor[] = new String[]{"","",""};
                BoxItem.Info entry = null;

                for (Iterator iterator = folderApi.iterator(); iterator.hasNext(); ){
                    if(!running)
                        break;

                    entry = (BoxItem.Info)iterator.next();
                    childDescriptor[0] = entry.getID();
                    childDescriptor[2] = entry.getName();
                    if(entry instanceof BoxFolder.Info) {//is dir
                        childDescriptor[1] = "folder";
                        uploadBoxFolderToDropbox(id, childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        uploadBoxFileToDropbox(id, childDescriptor);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Box-to-Dropbox file copy through the cache folder. The Dropbox target path is folderPath
         * + "/" + the cache file's name.
         */
        private void uploadBoxFileToDropbox(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + boxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            OutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                if(out == null && Build.VERSION.SDK_INT >= 19) {
                    FileDeleter deleter = new FileDeleter(getContentResolver());
                    out = deleter.openOutputStream(filecontent);
                }
                try {
                    BoxFile boxFileApi = new BoxFile(boxClient, descriptor[0]);
                    boxFileApi.download(out, progressListener);
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                if(out!=null) out.close();
                uploadLocalFileToDropbox(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            } catch (Exception e) {
            }

        }

        /**
         * Box-to-OneDrive folder copy. The OneDrive folder is created under the id folderPath, and
         * its id parents the children.
         */
        private void uploadBoxFolderToOneDrive(String folderPath, String itemDescriptor[]){
            try {
                String id = createOneDriveFolder(itemDescriptor[2], folderPath);

                BoxFolder folderApi = new BoxFolder(boxClient, itemDescriptor[0]);

                String childDescriptor[] = new String[]{"","",""};
                BoxItem.Info entry = null;

                for (Iterator iterator = folderApi.iterator(); iterator.hasNext(); ){
                    if(!running)
                        break;

                    entry = (BoxItem.Info)iterator.next();
                    childDescriptor[0] = entry.getID();
                    childDescriptor[2] = entry.getName();
                    if(entry instanceof BoxFolder.Info) {//is dir
                        childDescriptor[1] = "folder";
                        uploadBoxFolderToOneDrive(id, childDescriptor);
                    }
                    else {
                        childDescriptor[1] = "file";
                        uploadBoxFileToOneDrive(id, childDescriptor);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Box-to-OneDrive file copy through the cache folder. The download shows Box progress; the
         * OneDrive upload then pins the bar at 100 until it returns.
         */
        private void uploadBoxFileToOneDrive(String folderPath, String[] descriptor){
            try {
                Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                notificationIntent.putExtra("textView1",
                        downloadingFromText + " " + boxLabel + " ...");
                notificationIntent.putExtra("textView2", descriptor[2]);
                notificationIntent.putExtra("progressInt", 0);
                notificationIntent.setPackage("ibnn.file.manager");
                sendBroadcast(notificationIntent);
            } catch (Exception e){}

            java.io.File filecontent;
            OutputStream out = null;
            try {
                String cacheFolder = AppHelper.getAppFolderPath(UploadDownloadService.this);
                if(cacheFolder==null) cacheFolder = AppHelper.getTmpDirPath(UploadDownloadService.this);
                java.io.File pathChecker = new java.io.File(cacheFolder);
                if(!pathChecker.exists() && !pathChecker.isDirectory())
                    pathChecker.mkdir();

                if(tempFiles.size()>0){
                    for (String path : tempFiles){
                        try {
                            java.io.File file2Del = new java.io.File(path);
                            if(!file2Del.delete()){
                                FileDeleter fileDeleter = new FileDeleter(getContentResolver());
                                fileDeleter.delete(file2Del);
                            }
                        } catch (Exception e) {}
                    }
                }
                tempFiles.clear();

                filecontent = new java.io.File(childPath(cacheFolder, descriptor[2]));
                try {
                    out = new FileOutputStream(filecontent);
                } catch (Exception e) {}
                if(out == null && Build.VERSION.SDK_INT >= 19) {
                    FileDeleter deleter = new FileDeleter(getContentResolver());
                    out = deleter.openOutputStream(filecontent);
                }
                try {
                    BoxFile boxFileApi = new BoxFile(boxClient, descriptor[0]);
                    boxFileApi.download(out, progressListener);
                } catch (Exception e) {
                    try {
                        if(!failedFiles.contains(filecontent.getName()))
                            failedFiles.add(filecontent.getName());
                    } catch (Exception e2) {}
                }
                if(out!=null) out.close();
                uploadLocalFileToOneDrive(filecontent.getName(), folderPath, filecontent.getPath());
                tempFiles.add(filecontent.getPath());
            } catch (Exception e) {
            }

        }

    }

    /**
     * Turns Drive upload progress into progressInt broadcasts. Only the in-progress state sends
     * anything, and other states are ignored.
     */
    class UploadProgressListener implements com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener {
        @Override
        public void progressChanged(com.google.api.client.googleapis.media.MediaHttpUploader uploader) throws IOException {
            switch (uploader.getUploadState()) {
                case MEDIA_IN_PROGRESS:
                    Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                    double progress = (uploader.getProgress() * 100 );
                    // getProgress is a fraction. For example, 0.4237 becomes 42.37, rounds to 42,
                    // then 42/100f*100 gives 42.
                    notificationIntent.putExtra("progressInt", (int)(Math.round(progress)/100f*100));
                    notificationIntent.setPackage("ibnn.file.manager");
                    sendBroadcast(notificationIntent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns Drive download progress into progressInt broadcasts during the in-progress state only.
     */
    class DownloadProgressListener implements com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener {
        @Override
        public void progressChanged(com.google.api.client.googleapis.media.MediaHttpDownloader downloader) {
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:
                    try {
                        Intent notificationIntent = new Intent("exampledev.UPLOAD_DOWNLOAD");
                        double progress = downloader.getProgress();
                        // The fraction is scaled and truncated, for example 0.4237 becomes 42.37
                        // and is sent as 42.
                        progress = progress*100;
                        notificationIntent.putExtra("progressInt", (int)progress);
                        notificationIntent.setPackage("ibnn.file.manager");
                        sendBroadcast(notificationIntent);
                    } catch (Exception e) {}
                    break;
                default:
                    break;
            }
        }
    }

}
