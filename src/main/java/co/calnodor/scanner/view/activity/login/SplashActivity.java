/*
 * Shows a splash screen while it gets the OCR language data for the device locale and waits for an
 * ad, then opens MainActivity once the language is settled and the ad has loaded or failed, or
 * after a 9.5 second timeout. Granted storage permission leads to permissionsStorageGranted, which
 * settles English at once or runs LoadListAsyncTask to pick a language and either accept an
 * installed one or enqueue its files with DownloadManager. A poll thread then moves the progress
 * bar, and two broadcast receivers report install success or failure. Every path ends in the
 * synchronized startMainActivity, whose flags and startedMainActivity guard make the first ready
 * call win. An image shared through ACTION_SEND is decoded into ScanApplication and flagged to
 * MainActivity.
 */
package co.calnodor.scanner.view.activity.login;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.utils.ImageUtil;
import co.calnodor.scanner.view.activity.BaseActivity;
import co.calnodor.scanner.view.activity.main.MainActivity;
import co.calnodor.scanner.view.language.DownloadManagerResolver;
import co.calnodor.scanner.view.language.OcrLanguage;
import co.calnodor.scanner.view.language.OcrLanguageDataStore;

import com.appbid.AdListener;
import com.appbid.AppBid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends BaseActivity implements AdListener {

    /**
     * Timeout in milliseconds after which the main screen opens whatever has finished; it is
     * longer than the 7500 ms bar animation, so the bar can fill before the timeout fires.
     */
    private final int MAX_DURATION = 9500;
    private final int PROGRESS_BAR_ANIMATION_DURATION = 7500;
    /**
     * Set once the receivers are registered, so that only registered receivers are unregistered
     * later.
     */
    private boolean m_bRegisterReciver = false;
    private final DownloadManagerResolver mDownloadManagerResolver = new DownloadManagerResolver();
    private Handler handler;
    private BroadcastReceiver mDownloadReceiver, mFailedReceiver;
    private boolean startedMainActivity = false, m_bDownFinished = false;
    private boolean bReceiveImage = false;
    private Uri imageUri;
    private ProgressBar mProgressBar;
    private LoadListAsyncTask mLoadListAsyncTask;

    private boolean finishedCopyAssetLanguage = false;
    private boolean finishedDownloadingLanguage = false;
    private boolean finishedLoadingAd = false;

    public SplashActivity() {
    }

    /**
     * Posted with the timeout; passes timeoutReached so the start does not wait on the language or
     * the ad.
     */
    private Runnable startMainActivityRunnable = new Runnable() {
        @Override
        public void run() {
            startMainActivity(false, false, false, true);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The permission check comes first because the language setup only starts once storage
        // access is granted.
        checkStoragePermission();

        AppBid.initialize(this , "YOUR_APPBID_APP_ID");
        AppBid.setAdListener(this);
        AppBid.load();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        mProgressBar = (ProgressBar) findViewById(R.id.pb_loading);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
            mProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.black )));
        }

        // Only a single item sent with an image MIME type is taken; other intents open the main
        // screen with ReceiveImage false.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // Handle single image being sent
                imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                bReceiveImage = true;
                try {
                    InputStream is = getContentResolver().openInputStream(imageUri);
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // ARGB_8888 keeps full colour and alpha for the decoded copy.
                    op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bmp = BitmapFactory.decodeStream(is, null, op);
                    is.close();
                    // A file that is not an image leaves nothing to tell MainActivity of.
                    bReceiveImage = bmp != null;

                    String imagePath = ImageUtil.saveImage(bmp);

                    ScanApplication.setOrgBitmap(bmp);
                    ScanApplication.setBitmap(bmp);
                    ScanApplication.setImagePath(imagePath);

                    if(bmp != null) {
                        if (!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    }
                } catch (OutOfMemoryError | IOException e) {
                    // MainActivity is told of a shared image only when it was decoded and saved
                    // without an out-of-memory error or a stream error.
                    bReceiveImage = false;
                    e.printStackTrace();
                }
            }
        }


        handler = new Handler();
        // A handler on the main thread, so the timeout runs the start on the UI thread.
        handler.postDelayed(startMainActivityRunnable, MAX_DURATION);
        setupProgressBarAnimation();
    }


    private void setupProgressBarAnimation() {
        ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        // Animates the progress property from 0 to 100 at a constant rate; updateProgress may
        // later set the bar to the real download share.
        ObjectAnimator animation = ObjectAnimator.ofInt(pbLoading, "progress", 0, 100);
        animation.setDuration(PROGRESS_BAR_ANIMATION_DURATION);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    // Opens the main screen once the language and the ad are ready, or when the timeout is reached.
    private synchronized void startMainActivity(boolean finishedCopyAssetLanguage, boolean finishedDownloadingLanguage, boolean finishedLoadingAd, boolean timeoutReached) {
        // Guards against a second start, since the timeout, the receivers and the ad callbacks can
        // each arrive here, and against a start once the user has left the splash.
        if (startedMainActivity || isFinishing()) {
            return;
        }
        // Each flag only ever goes from false to true, so separate calls add up: an ad callback
        // and a language callback each set their own flag.
        if (finishedCopyAssetLanguage) {
            this.finishedCopyAssetLanguage = true;
        }
        if (finishedDownloadingLanguage) {
            this.finishedDownloadingLanguage = true;
        }
        if (finishedLoadingAd) {
            this.finishedLoadingAd = true;
        }

        // Example: the language receiver sets the language flag, the ad callback later sets the ad
        // flag, and that second call opens the main screen; the asset-copy flag is recorded but
        // does not take part in this test.
        if ((this.finishedDownloadingLanguage && this.finishedLoadingAd) || timeoutReached) {

            startedMainActivity = true;
            // Ends the download poll, which has nothing to show once the splash is gone.
            mbActive = false;
            if (m_bRegisterReciver) {
                try {
                    unregisterReceiver(mDownloadReceiver);
                    unregisterReceiver(mFailedReceiver);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // MainActivity reads this extra to learn whether ScanApplication holds a shared image.
            intent.putExtra("ReceiveImage", bReceiveImage);
            startActivity(intent);
            finish();
        }
    }

    private void checkStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When permission is already granted the language setup runs at once; otherwise the result
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{permission}, Constant.REQUEST_ONLY_STORAGE_PERMISSION);
            }
        } else {
            permissionsStorageGranted();
        }
    }

    private void permissionsStorageGranted() {
        LoadListAsyncTask loadListAsyncTask = new LoadListAsyncTask();
        // getISO3Language gives three-letter codes, so an English locale yields "eng" and the task
        // and download are skipped.
        String strLanguage = Locale.getDefault().getISO3Language();
        // On HONEYCOMB and later the task runs on the thread pool, so it does not queue behind
        // other serial AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (strLanguage.equals("eng"))
                startMainActivity(false, true, false, false);
            else
                loadListAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
        {
            if (strLanguage.equals("eng"))
                startMainActivity(false, true, false, false);
            else
                loadListAsyncTask.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int numOfRequest = grantResults.length;
        // Granted only when exactly one result came back and it is PERMISSION_GRANTED; an empty
        // array from a cancelled request counts as denied.
        boolean isGranted = numOfRequest == 1
                && PackageManager.PERMISSION_GRANTED == grantResults[numOfRequest - 1];

        switch (requestCode) {
            case Constant.REQUEST_ONLY_STORAGE_PERMISSION:

                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                if (isGranted) {
                    permissionsStorageGranted();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // If the system will still show the rationale, the user only denied once,
                        // so the permission is asked for again; otherwise the user chose not to be
                        // asked and only the settings screen can grant it.
                        if (shouldShowRequestPermissionRationale(permission)) {
                            checkStoragePermission();
                        } else {
                            Log.e("Set to never ask again", permission);
                            showOpenPermissionSetting(permission);
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void showOpenPermissionSetting(String permission) {
        // Example: "android.permission.WRITE_EXTERNAL_STORAGE" becomes "WRITE_EXTERNAL_STORAGE"
        // for the message text.
        String permissionName = permission.replace("android.permission.","");
        new AlertDialog.Builder(this)
                .setTitle("Permissions Required")
                .setMessage("You have forcefully denied " + permissionName +
                        " permission for this action. " + "Please open settings, " +
                        "go to permissions and allow them.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, Constant.REQUEST_PERMISSION_SETTING);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
    /**
     * Both receivers count as the language being settled, so a failed install does not hold the
     * splash until the timeout.
     */
    private void registerDownloadReceiver() {

        mDownloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                startMainActivity(false, true, false, false);
                // Also ends the download poll, since the install has completed.
                mbActive = false;
                m_bDownFinished = true;
            }
        };

        mFailedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                startMainActivity(false, true, false, false);
                m_bDownFinished = true;
            }
        };

        registerReceiver(mFailedReceiver, new IntentFilter("com.renard.ocr.ACTION_INSTALL_FAILED"));
        registerReceiver(mDownloadReceiver, new IntentFilter("com.renard.ocr.ACTION_OCR_LANGUAGE_INSTALLED"));
        m_bRegisterReciver = true;
    }

    /**
     * Picks the OCR language for the device locale off the main thread, then on the main thread
     * either settles it or starts its download.
     */
    private class LoadListAsyncTask extends AsyncTask<Void, Void, OcrLanguage> {


        @Override
        protected void onPostExecute(OcrLanguage result) {
            super.onPostExecute(result);
            // Registered before the download starts, so an install broadcast that comes soon after
            // the enqueue still reaches this activity.
            registerDownloadReceiver();
            if (result.isInstalled()) {
                startMainActivity(false, true, false, false);
            } else {
                startDownload(result);
            }
        }

        private void startDownload(OcrLanguage language) {

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            List<Uri> uris = language.getDownloadUris();
            Request request;
            // Each URI becomes its own request; setDownloadId runs per request, so the language
            // keeps the ID of the last one enqueued, and that is the one the poll follows.
            for (Uri uri : uris) {
                request = new Request(uri);
                request.setTitle(language.getDisplayText());
                // LanguageDownloadReceiver installs the file from here once it is complete.
                request.setDestinationInExternalFilesDir(SplashActivity.this, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
                long downloadID = dm.enqueue(request);
                language.setDownloadId(downloadID);
            }
            // Marks the language as downloading before the poll begins.
            language.setDownloading(true);
            startTimer(language, dm);
        }

        @Override
        protected OcrLanguage doInBackground(Void... params) {
            List<OcrLanguage> allLanguage = OcrLanguageDataStore.getAvailableOcrLanguages(getApplicationContext());
            // Starts with the first entry as fallback, so a locale with no match still gets a
            // language; an empty list would throw here.
            OcrLanguage recentLanguage = allLanguage.get(0);
            String strRecent = Locale.getDefault().getISO3Language();
            // The loop does not stop at a match, so with duplicate values the last matching entry
            // wins.
            for (int i = 0; i < allLanguage.size(); i++) {
                if (allLanguage.get(i).getValue().equals(strRecent)) {
                    recentLanguage = allLanguage.get(i);
                }
            }
            return recentLanguage;
        }
    }
    /**
     * Shared between the UI thread and the poll thread; clearing it ends the poll after its
     * current pass.
     */
    Boolean mbActive = false;
    int nTotal;
    int nRecent, nSpeed, nRemain, nRemainTime, tempTime;
    /**
     * Polls the DownloadManager once a second for the tracked download and turns the bytes so far
     * into a speed and a remaining time.
     */
    public void startTimer(final OcrLanguage language, final DownloadManager dm) {
        // Set before the thread starts, so that a splash closing first ends the poll.
        mbActive = true;
        Thread timerThread = new Thread() {
            public void run() {
                try {
                    while (mbActive) {

                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(language.getDownloadId());
                        Thread.sleep(1000);
                        Cursor cursor = dm.query(q);
                        // An empty cursor means the download no longer exists, for example after
                        // it was removed, so the poll ends.
                        if(!cursor.moveToFirst()) {
                            cursor.close();
                            return;
                        }

                        // For a language whose value is "eng" a fixed byte count stands in for the
                        // total column.
                        if ("eng".equals(language.getValue()))
                        {
                            nTotal = 31873051;
                        }
                        else {
                            nTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        }
                        nRecent = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        cursor.close();

                        int time = (int) Calendar.getInstance().getTimeInMillis()/1000;
                        // The first pass only records the start time, so the later division always
                        // has an earlier sample to measure from.
                        if (tempTime == 0) {
                            tempTime = time;
                            continue;
                        }
                        // Speed is bytes so far over seconds since the first sample: 2,000,000
                        // bytes after 4 seconds gives 500,000 per second, and with a 10,000,000
                        // total the remaining 8,000,000 take 16 seconds.
                        nSpeed = nRecent / (time - tempTime);
                        nRemain = nTotal - nRecent;

                        // A zero speed, as before any bytes arrive, is skipped so the
                        // remaining-time division never divides by zero.
                        if (nSpeed != 0) {
                            nRemainTime = nRemain / nSpeed;
                            updateProgress();
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        timerThread.start();
    }


    /**
     * Called from the poll thread, so the bar is set through runOnUiThread.
     */
    public void updateProgress(){

        if(mProgressBar!=null) {
            if (nTotal != 0) {
                // Division is done in float so small shares do not round to zero: 2,000,000 of
                // 8,000,000 gives 25.
                final int progress = (int) (nRecent / (float) nTotal * 100);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressBar.setProgress(progress);
                    }
                });
            }

        }

    }

    /**
     * Leaving before the main screen opened drops the timeout and the language receivers, so the
     * main screen does not open after the user left.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(startMainActivityRunnable);
        // Once the main screen was started, startMainActivity has already unregistered the
        // receivers, so they are unregistered here only when it was not.
        if (m_bRegisterReciver && !startedMainActivity) {
            unregisterReceiver(mDownloadReceiver);
            unregisterReceiver(mFailedReceiver);
        }
    }

    @Override
    public void onAdLoaded() {
        // A failed ad counts the same as a loaded one, so an ad error does not hold the splash
        // until the timeout.
        startMainActivity(false, false, true, false);
    }

    @Override
    public void onAdFailed() {
        startMainActivity(false, false, true, false);
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdClosed() {

    }
}
