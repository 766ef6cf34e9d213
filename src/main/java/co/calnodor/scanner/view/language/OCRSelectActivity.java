/*
 * Lets the user choose a recognition language and a one-column or multi-column layout for a
 * document, then passes them to the next screen. onCreate reads the document and crop geometry
 * from the launching intent and loads the language list in a background task. When that task
 * finishes, it fills the spinner, preselects the saved language and saves each new choice. Done
 * opens the result screen when the crop height is zero and the crop-effect screen otherwise, both
 * under REQUEST_EFFECT. An OK result from either is copied into this screen's own result. The
 * chosen language and layout live in static fields shared by every instance.
 */
package co.calnodor.scanner.view.language;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import co.calnodor.scanner.R;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.utils.PreferencesUtils;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.activity.CropEffectActivity;
import co.calnodor.scanner.view.activity.MonitoredActivity;
import co.calnodor.scanner.view.activity.ScanResultActivity;

import java.util.Comparator;
import java.util.List;

public class OCRSelectActivity extends MonitoredActivity implements View.OnClickListener {
    /**
     * Column layout sent as the "column" extra. DO_NOTHING is the default set in initVariable and
     * shows neither icon as active.
     */
    public enum LayoutKind {
        SIMPLE, COMPLEX, DO_NOTHING
    }

    RelativeLayout btnBack, btnDone;
    ImageView ivOneColumn, ivMoreColumn;
    Dialog mDialog;
    Spinner spLanguage;
    ProgressBar mProgressBar;
    TextView mTvTime;
    private ViewSwitcher mSwitcher;
    /**
     * Static, so a value chosen in one instance is still there in the next. It is null until a
     * spinner callback first sets it.
     */
    private static String mLanguage;
    /**
     * Static, but initVariable sets it back to DO_NOTHING on every onCreate.
     */
    private static LayoutKind mLayout;
    /**
     * Saved language pair read in setPreLanguage. Only its first element is used here, compared
     * against each entry's value.
     */
    Pair<String, String> language;
    /**
     * Set only by the spinner's selection listener. Done does nothing while this is null.
     */
    OcrLanguage ocrLanguage;

    private Document m_curDoc;
    /**
     * Both default to 0 when the extras are absent. A zero height makes done skip the crop-effect
     * screen.
     */
    private int m_rectWidth, m_rectHeight; //cropped width and height
    private int m_viewWidth, m_viewHeight; //view width and height
    private String m_strCropPoints;
    private long mDownloadID;
    private final DownloadManagerResolver mDownloadManagerResolver = new DownloadManagerResolver();
    private boolean mReceiverRegistered;
    int nRecent, nTotal, nRemain, nRemainTime, nSpeed;
    Boolean mbActive = false;
    int tempTime;
    private LanguageSpinnerAdapter mAdapter;
    private BroadcastReceiver mFailedReceiver;
    private BroadcastReceiver mDownloadReceiver;
    @Override
    protected int getHintDialogId() {
        return 0;
    }
    /**
     * Finds the spinner position of the saved language by comparing the saved pair's first element
     * with each entry's value. It returns 0, the first entry, when nothing is saved, when the
     * saved value is null, or when no entry matches. For example, with entry values [a, b, a] and
     * a saved value a, nPosition becomes 0, then 2, and 2 is returned.
     */
    public int setPreLanguage(LanguageSpinnerAdapter adapter) {
        if (PreferencesUtils.getOCRLanguage(this) == null) {
            return 0;
        }
        // Reads the preference a second time instead of reusing the null check's result, and keeps
        // the pair in the field.
        language = PreferencesUtils.getOCRLanguage(this);
        String value = language.first;
        if (value == null) {
            return 0;
        }

        List<OcrLanguage> list = adapter.getAll();

        // the last matching entry wins
        int nPosition = 0;
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.get(i).getValue())) {
                nPosition = i;
            }
        }
        return nPosition;
    }
    /**
     * Resets the counters and the active flag to zero and false.
     */
    public void initInt() {
        nRecent = 0;
        nTotal = 0;
        nRemain = 0;
        nRemainTime = 0;
        nSpeed = 0;
        mbActive = false;
        tempTime = 0;
    }
    private static Comparator<OcrLanguage> mLanguageComparator = new Comparator<OcrLanguage>() {
        @Override
        public int compare(OcrLanguage lhs, OcrLanguage rhs) {
            return lhs.getDisplayText().compareTo(rhs.getDisplayText());
        }
    };

    /**
     * Called on the background thread by LoadListAsyncTask. It builds a new adapter with the
     * available languages and stores it in mAdapter; onPostExecute then assigns the same adapter
     * again on the UI thread.
     */
    private LanguageSpinnerAdapter initLanguageList() {
        mAdapter = new LanguageSpinnerAdapter(getApplicationContext(), false);
        List<OcrLanguage> languages = OcrLanguageDataStore.getAvailableOcrLanguages(this);
        mAdapter.addAll(languages);
        return mAdapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up navigates to the parent activity declared for this screen rather than simply
            // finishing.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the slide animation for the screen transition under way when this screen pauses.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public String getScreenName() {
        return "Ocr Languages";
    }

    /**
     * Builds the language list off the UI thread, then sets up the spinner on the UI thread. The
     * saved language is selected before the selection listener is attached.
     */
    private class LoadListAsyncTask extends AsyncTask<Void, Void, LanguageSpinnerAdapter> {
        @Override
        protected LanguageSpinnerAdapter doInBackground(Void... params) {
            return initLanguageList();
        }

        @Override
        protected void onPostExecute(LanguageSpinnerAdapter result) {
            super.onPostExecute(result);
            mAdapter = result;
            spLanguage.setAdapter(mAdapter);
            int nPosition = setPreLanguage(mAdapter);
            spLanguage.setSelection(nPosition);
            spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection updates the chosen entry and the static language value. It
                    // also saves the choice, so setPreLanguage preselects it on the next visit.
                    ocrLanguage = (OcrLanguage) mAdapter.getItem(position);
                    mLanguage = ocrLanguage.getValue();
                    PreferencesUtils.saveOCRLanguage(OCRSelectActivity.this, ocrLanguage);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Only the static value changes here. ocrLanguage keeps its earlier entry, so
                    // done can still proceed with it.
                    mLanguage = "eng";
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocrselect);
        // The views must exist before the list task starts, because its onPostExecute uses
        // spLanguage.
        initUI();
        initVariable();
        // Above API 9, the thread policy for the current thread is set to permit all operations,
        // including disk and network access.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        LoadListAsyncTask loadListAsyncTask = new LoadListAsyncTask();
        // From API 11 the task runs on the thread pool executor, so it is not queued behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadListAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadListAsyncTask.execute();
        }
    }

    @SuppressLint("RestrictedApi")
    public void initUI() {
        spLanguage = (Spinner) findViewById(R.id.spinner_language);
        ivMoreColumn = (ImageView) findViewById(R.id.iv_more_column);
        ivOneColumn = (ImageView) findViewById(R.id.iv_one_column);
        btnBack = (RelativeLayout) findViewById(R.id.btn_back);
        btnDone = (RelativeLayout) findViewById(R.id.btn_done);
        ivMoreColumn.setOnClickListener(this);
        ivOneColumn.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        // Below Lollipop the icons are set as drawables loaded through ContextCompat; otherwise
        // they are set by resource id. Either way both start inactive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ivOneColumn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_one_col));
            ivMoreColumn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_more_col));
        } else {
            ivOneColumn.setImageResource(R.drawable.ic_one_col);
            ivMoreColumn.setImageResource(R.drawable.ic_more_col);
        }

    }

    public void initVariable() {
        // Extras from the launching screen. Each int defaults to 0 when absent, and the document
        // and crop points may be null.
        m_curDoc = (Document) getIntent().getSerializableExtra("document");
        m_rectWidth = getIntent().getIntExtra("width", 0);
        m_rectHeight = getIntent().getIntExtra("height", 0);
        m_viewWidth = getIntent().getIntExtra("viewWidth", 0);
        m_viewHeight = getIntent().getIntExtra("viewHeight", 0);
        m_strCropPoints = getIntent().getStringExtra("cropPoints");
        // Resets the static layout on each creation so a choice from an earlier instance is not
        // carried over.
        mLayout = LayoutKind.DO_NOTHING;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_done:
                // Done is ignored until a language has been selected in the spinner.
                if (ocrLanguage != null) {
                    if (ocrLanguage.isDownloading()) {
                        Toast.makeText(this,
                                "Selected language is being downloaded now. Please wait.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A zero crop height, as when the "height" extra was absent, sends only
                    // layout, language and document to the result screen. Any other height goes to
                    // the crop-effect screen with the full geometry.
                    if (m_rectHeight ==0) goToScanActivity();
                    else goToEffectActivity();
                }

                break;
            case R.id.iv_one_column:
                mLayout = LayoutKind.SIMPLE;
                // Redraws both icons so only the tapped layout shows as active.
                changeLayoutKind();
                break;
            case R.id.iv_more_column:
                mLayout = LayoutKind.COMPLEX;
                changeLayoutKind();
                break;
        }
    }

    /**
     * Forwards the crop geometry exactly as received. REQUEST_EFFECT is shared with
     * goToScanActivity, so onActivityResult handles both the same way.
     */
    public void goToEffectActivity() {
        Intent intent = new Intent(this, CropEffectActivity.class);
        intent.putExtra("column", mLayout);
        intent.putExtra("language", mLanguage);
        intent.putExtra("document", m_curDoc);
        intent.putExtra("width", m_rectWidth);
        intent.putExtra("height", m_rectHeight);
        intent.putExtra("viewWidth", m_viewWidth);
        intent.putExtra("viewHeight", m_viewHeight);
        intent.putExtra("cropPoints", m_strCropPoints);
        startActivityForResult(intent, Constant.REQUEST_EFFECT);
    }

    /**
     * Redraws the two column icons from mLayout. SIMPLE marks the one-column icon active, COMPLEX
     * marks the more-column icon active, and DO_NOTHING shows both inactive. Below Lollipop it
     * sets drawables fetched from resources; otherwise it sets resource ids.
     */
    public void changeLayoutKind() {
        int sdk = Build.VERSION.SDK_INT;
        switch (mLayout) {
            case SIMPLE:
                if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                    ivOneColumn.setImageDrawable(getResources().getDrawable(R.drawable.ic_one_col_active));
                    ivMoreColumn.setImageDrawable(getResources().getDrawable(R.drawable.ic_more_col));
                } else {
                    ivOneColumn.setImageResource(R.drawable.ic_one_col_active);
                    ivMoreColumn.setImageResource(R.drawable.ic_more_col);
                }
                break;
            case COMPLEX:
                if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                    ivOneColumn.setImageDrawable(getResources().getDrawable(R.drawable.ic_one_col));
                    ivMoreColumn.setImageDrawable(getResources().getDrawable(R.drawable.ic_more_col_active));
                } else {
                    ivOneColumn.setImageResource(R.drawable.ic_one_col);
                    ivMoreColumn.setImageResource(R.drawable.ic_more_col_active);
                }
                break;
            case DO_NOTHING:
                if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                    ivOneColumn.setImageDrawable(getResources().getDrawable(R.drawable.ic_one_col));
                    ivMoreColumn.setImageDrawable(getResources().getDrawable(R.drawable.ic_more_col));
                } else {
                    ivOneColumn.setImageResource(R.drawable.ic_one_col);
                    ivMoreColumn.setImageResource(R.drawable.ic_more_col);
                }
                break;
        }
    }

    /**
     * Sends only layout, language and document. The crop sizes and points are not passed to this
     * screen.
     */
    public void goToScanActivity() {
        Intent intent = new Intent(this, ScanResultActivity.class);
        intent.putExtra("column", mLayout);
        intent.putExtra("language", mLanguage);
        intent.putExtra("document", m_curDoc);
        startActivityForResult(intent, Constant.REQUEST_EFFECT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constant.REQUEST_EFFECT:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    // data is read directly here, so the next screen must return an intent
                    // whenever it reports OK.
                    intent.putExtra("parent", data.getStringExtra("parent"));
                    intent.putExtra("name", data.getStringExtra("name"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }

        // For REQUEST_EDIT the keys are "mParent" and "mName". The screen finishes whatever the result
        // code.
        switch (requestCode) {
            case Constant.REQUEST_EDIT:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putExtra("mParent", data.getStringExtra("mParent"));
                    intent.putExtra("mName", data.getStringExtra("mName"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                finish();
                break;
        }
    }
}
