/*
 * Shows the text read from one scanned page and lets the user check it, rename it, share it, copy
 * it, export it and save it. The page reaches this screen in one of two ways. Coming from the
 * camera, the cropped page is cut from the original bitmap, rotated and uploaded to the OCR
 * service, and the returned text fills the editor. Coming from the list, the stored image and text
 * file are loaded as they are. While bIsScanning is true, every action and the back key do
 * nothing. Leaving the camera path saves the image, thumbnail, text and database rows on a worker
 * thread and returns the parent and name as the activity result; leaving the list path rewrites
 * the text file and updates the existing row.
 */
package co.calnodor.scanner.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.PDFGenerator.PDFBoxGenerator;
import co.calnodor.scanner.common.Retrofit.OCRService;
import co.calnodor.scanner.common.Retrofit.RetrofitInstance;
import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.common.utils.DeviceUtil;
import co.calnodor.scanner.common.utils.ImageUtil;
import co.calnodor.scanner.common.utils.Screen;
import co.calnodor.scanner.common.utils.StringHelper;
import co.calnodor.scanner.common.utils.TextUtil;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.model.OCRResponseData;
import co.calnodor.scanner.model.OCRResult;
import co.calnodor.scanner.view.activity.main.MainActivity;
import co.calnodor.scanner.view.dialog.OCRFailedDialog;
import co.calnodor.scanner.view.language.OCRSelectActivity;

import com.camscanner.polygondetect.DetectionResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The two entry paths are told apart by nFrom, which initVariable sets. Camera-only work, such as
 * cropping, OCR and the first database insert, is guarded by nFrom == 0.
 */
public class ScanResultActivity extends MonitoredActivity
        implements View.OnClickListener, OCRFailedDialog.OCRFailedCallback {

    //---------------------Local Variables ---------------------//
    EditText etResult;

    Document m_curDoc;
    LinearLayout llShowImage, llShowText;
    LinearLayout llToImage, llToText;
    TextView tvShare, tvCopy, tvPdf;
    LinearLayout llPdf;
    ViewSwitcher vsImToTxt;
    Toolbar toolbar;

    OCRSelectActivity.LayoutKind mLayout;

    /**
     * Only a successful OCR response, or the list path in initVariable, sets this to false. Until
     * then the click and menu handlers ignore input.
     */
    boolean bIsScanning = true;
    String mLanguage;

    /**
     * initVariable sets this to 1 when the intent carries no "language" extra, so a caller opens
     * the camera path just by passing a language.
     */
    int nFrom = 0;//0->camera,1->List

    RelativeLayout rlShowProcess;
    protected ImageView ivProcess;
    ImageView ivShowImage;
    /**
     * m_bmpSource fills the progress view during OCR. m_bmpCopy is the result image that saveImage
     * writes out and that a camera-path PDF uses.
     */
    Bitmap m_bmpSource, m_bmpCopy;
    /**
     * Captured once when the UI is built; saveImage stamps it on the document, so the saved date
     * is when the screen opened, not when it was saved.
     */
    long date;
    String strResult;

    private String m_strName, m_strParent;

    LinearLayout llShare, llCopy,llBottomBar;

    private List<Document> m_arrData;
    /**
     * When false, the toolbar and bottom bar stay hidden until the OCR callback shows them.
     */
    boolean bForView = false;
    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        // An unnamed document gets a date-based name, with the count from getTodayDocuments added
        // when it is positive. For example, num = 2 gives "New File <date> (2)". This must run
        // before initUI, which puts m_curDoc.name in the toolbar title.
        m_curDoc = (Document)getIntent().getSerializableExtra("document");
        if(m_curDoc.name.equals("")){
            int num = DBManager.getInstance().getTodayDocuments("");
            long date = new Date().getTime();
            String filename = "New File " + StringHelper.getDateFromMills(date);
            if (num > 0) {
                filename += " (" + num + ")";
            }
            m_curDoc.name = filename;
        }
        // A null language is resolved later, in initVariable, where it also picks the list path.
        mLanguage = getIntent().getStringExtra("language");
        bForView = getIntent().getBooleanExtra("bForView", false);
        initUI();
        initVariable();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The list path stores only the edited text; the row keeps its other fields, apart
                // from a name already set on m_curDoc by the rename dialog.
                if(!bIsScanning) {
                    if(nFrom == 0){
                        goToHome();
                    }
                    else{
                        String strTextPath = TextUtil.saveText(etResult.getText().toString());
                        m_curDoc.txtPath = strTextPath;
                        DBManager.getInstance().updateDocument(m_curDoc);
                        finish();
                    }
                }
                break;
            case R.id.action_edit:
                if(!bIsScanning) {
                    showRenameDlg();
                }
                break;
            case R.id.action_done:
                if(!bIsScanning) {
                    // On the list path, Done also copies m_strName back onto the document and
                    // reloads m_arrData before closing.
                    if(nFrom == 0){
                        goToHome();
                    }
                    else{
                        String strTextPath = TextUtil.saveText(etResult.getText().toString());
                        m_curDoc.name = m_strName;
                        m_curDoc.txtPath = strTextPath;
                        DBManager.getInstance().updateDocument(m_curDoc);
                        loadDB();
                        finish();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renaming only changes m_strName, m_curDoc.name and the title. Nothing is written to the
     * database until Done, Home or Back saves the document.
     */
    void showRenameDlg(){
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_create_folder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change File Name");
        builder.setView(dialogView);
        builder.setCancelable(false);

        final AutoCompleteTextView edtChangeName = dialogView.findViewById(R.id.txt_create_folder);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DeviceUtil.closeKeyboard(ScanResultActivity.this.getApplication(), edtChangeName);
                // An empty name changes nothing: the document and the title keep the name they had.
                if (StringHelper.isEmpty(edtChangeName.getText().toString()))
                {
                    Toast.makeText(
                            ScanResultActivity.this.getApplicationContext(),
                            "File name can not be empty!",
                            Toast.LENGTH_SHORT).show();
                }
                else{
                    m_strName = edtChangeName.getText().toString();
                    m_curDoc.name = m_strName;
                    try{
                        ActionBar actionBar = getSupportActionBar();
                        actionBar.setTitle(m_strName);
                    }catch (Exception e){

                    }
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceUtil.closeKeyboard(ScanResultActivity.this.getApplication(), edtChangeName);
                dialog.cancel();
            }
        });

        builder.show();
        // The keyboard is requested after show(), so the field is already on screen when it
        // receives focus.
        DeviceUtil.showKeyboard(getApplication(), edtChangeName);
    }

    @Override
    protected int getHintDialogId() {
        return 0;
    }

    /**
     * Initialize custom UI
     */
    public void initUI() {

        etResult = findViewById(R.id.et_result);

        tvShare = (TextView) findViewById(R.id.share_text);
        tvCopy = (TextView) findViewById(R.id.copy_to_clipboard);
        tvPdf = (TextView) findViewById(R.id.pdf);

        vsImToTxt = (ViewSwitcher) findViewById(R.id.view_mode_switcher);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        llShowImage = (LinearLayout) findViewById(R.id.ll_showImage);
        llShowText = (LinearLayout) findViewById(R.id.ll_showText);
        llToImage = (LinearLayout) findViewById(R.id.ll_switch_to_image);
        llToText = (LinearLayout)findViewById(R.id.ll_switch_to_text);

        llShare = (LinearLayout) findViewById(R.id.ll_share);
        llCopy = (LinearLayout) findViewById(R.id.ll_copy);
        llPdf = (LinearLayout) findViewById(R.id.ll_pdf);


        rlShowProcess = (RelativeLayout) findViewById(R.id.rl_showProcess);
        ivProcess = (ImageView) findViewById(R.id.iv_Process);
        ivShowImage = (ImageView)findViewById(R.id.iv_showImg);
        llBottomBar = (LinearLayout)findViewById(R.id.bottom_sheet);

        // The toolbar must be the support action bar before getSupportActionBar can set the title
        // and the up arrow.
        setSupportActionBar(toolbar);

        date = new Date().getTime();
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(m_curDoc.name);
        }catch (Exception e){}

        // In scan mode the page shows only the progress view. The OCR callbacks bring the bars
        // back.
        if(!bForView){
            toolbar.setVisibility(View.GONE);
            llBottomBar.setVisibility(View.GONE);
        }

    }

    public void initVariable() {


        // These copies become the working name and parent. saveImage and the result intent read
        // them rather than m_curDoc.
        m_strName = m_curDoc.name;
        m_strParent = m_curDoc.parent;

        m_uriPdf = null;

        m_arrData = new ArrayList<>();
        loadDB();

        // A missing language means the document came from the list; the language is still set to
        // "eng" so it is never null.
        if (mLanguage == null) {
            nFrom = 1;
            mLanguage = "eng";
        }

        mLayout = (OCRSelectActivity.LayoutKind) getIntent().getSerializableExtra("column");

        // Two separate mutable copies are made so that the progress image and the result image are
        // independent of the shared bitmap held by ScanApplication. Running out of memory sends
        // the user back to the main screen.
        if (nFrom == 0) {
            Bitmap bitmap = ScanApplication.getCropResizeBmp();
            if (bitmap == null) {
                Toast.makeText(this, "Can't read Image. Please input valid image.", Toast.LENGTH_LONG).show();
                goToMainActivity();
                return;
            } else {
                try {
                    m_bmpSource = bitmap.copy(bitmap.getConfig(), true);
                    m_bmpCopy = bitmap.copy(bitmap.getConfig(), true);
                }catch (OutOfMemoryError ex){
                    ex.printStackTrace();
                    Toast.makeText(this, "Not enough memory. Please clean and retry.", Toast.LENGTH_LONG).show();
                    goToMainActivity();
                    return;
                }
            }
        } else {
            // The list path decodes the stored image twice to get the same two independent bitmaps
            // from the file.
            m_bmpCopy = BitmapFactory.decodeFile(m_curDoc.imgPath);
            m_bmpSource = BitmapFactory.decodeFile(m_curDoc.imgPath);
        }
        Screen.lockOrientation(this);
        vsImToTxt.setOnClickListener(this);
        llPdf.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llCopy.setOnClickListener(this);
        ivProcess.setImageBitmap(m_bmpSource);
        ivShowImage.setImageBitmap(m_bmpCopy);

        // The OCR input is cut again from the full-resolution original using the document's crop
        // points and angle, not taken from the resized preview. Any null step returns to the main
        // screen.
        if (nFrom == 0) {
            PointF[] cropPoints = m_curDoc.getCropPoints();

            Bitmap bmpOrg = ScanApplication.getOrgBitmap();
            if(bmpOrg == null){
                goToMainActivity();
            }
            else {
                Bitmap bmpCropOrg = getCropBitmap(bmpOrg, cropPoints);
                if(bmpCropOrg == null){
                    goToMainActivity();
                }
                else {
                    Bitmap bmpCropTemp = ImageUtil.rotateBitmap(bmpCropOrg, m_curDoc.angle);
                    if(bmpCropTemp == null)
                    {
                        goToMainActivity();
                    }else {
                        // OCRProcess writes the bitmap to a file before it returns, and the upload
                        // reads that file, so the bitmap can be recycled right after.
                        OCRProcess(bmpCropTemp);
                        bmpCropTemp.recycle();
                    }
                }
            }
        }
        else {
            bIsScanning = false;
            etResult.setText(TextUtil.readText(m_curDoc.txtPath));
            rlShowProcess.setVisibility(View.GONE);
            llShowText.setVisibility(View.VISIBLE);
        }
    }
    void goToMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK starts a fresh task with MainActivity as its only activity, so
        // nothing stays on the back stack to return to here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    void loadDB() {
        // Fills m_arrData with the documents of m_strParent. On the list path the PDF export uses
        // that list.
        DBManager.getInstance().getDocuments(m_arrData, m_strParent);
    }

    public void shareText() {

        String shareBody;
        // The camera path shares what is in the editor. The list path shares the stored text file,
        // which edits made on this screen change only when it is closed.
        if (nFrom == 0) {
            shareBody = etResult.getText().toString();
        } else {
            shareBody = TextUtil.readText(m_curDoc.txtPath);
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_chooser_title)));
    }

    void copyTextToClipboard() {

        String text;
        if (nFrom == 0) {
            text = etResult.getText().toString();
        } else {
            text = TextUtil.readText(m_curDoc.txtPath);
        }
        // A null or empty text, such as an unreadable text file, is reported instead of copied.
        if (text == null || text.isEmpty()) {
            Toast.makeText(this, "result is empty.", Toast.LENGTH_LONG).show();
            return;
        }
        // ClipData needs the newer clipboard API. Older systems fall back to the deprecated text
        // clipboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            copyTextToClipboardNewApi(text);
        } else {
            copyTextToClipboard(text);
        }
        Toast.makeText(this, "Text was copied to Clipboard.", Toast.LENGTH_LONG).show();
    }

    @SuppressLint("NewApi")
    private void copyTextToClipboardNewApi(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), text);
        clipboard.setPrimaryClip(clip);
    }

    @SuppressWarnings("deprecation")
    private void copyTextToClipboard(String text) {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    /**
     * Both branches toggle between the text panel and the image panel. The switcher shows child 1
     * while the image is visible and child 0 while the text is visible.
     */
    void switchViewMode() {
        if (nFrom == 0) {
            if (llShowText.getVisibility() == View.VISIBLE) {
                llShowText.setVisibility(View.GONE);
                llShowImage.setVisibility(View.VISIBLE);
                vsImToTxt.setDisplayedChild(1);
            } else {
                llShowImage.setVisibility(View.GONE);
                llShowText.setVisibility(View.VISIBLE);
                vsImToTxt.setDisplayedChild(0);
            }
        } else {
            if (llShowText.getVisibility() == View.VISIBLE) {
                    llShowText.setVisibility(View.GONE);
                    llShowImage.setVisibility(View.VISIBLE);
                    vsImToTxt.setDisplayedChild(1);
                } else {
                    llShowText.setVisibility(View.VISIBLE);
                    llShowImage.setVisibility(View.GONE);
                    vsImToTxt.setDisplayedChild(0);
                }
        }

    }

    boolean saveImage() {
        // Returns false without writing anything when there is no usable result image, for example
        // after it has been recycled or when it has zero size.
        if ((m_bmpCopy == null) ||(m_bmpCopy.getWidth() == 0)|| (m_bmpCopy.getHeight() == 0) || (m_bmpCopy.isRecycled())) {
            return false;
        }

        // The thumbnail is forced to 400 by 400, so its aspect ratio is not kept.
        Bitmap imgThumb = Bitmap.createScaledBitmap(m_bmpCopy, 400, 400, false);
        String pathThumb = ImageUtil.saveImage(imgThumb);
        String path = ImageUtil.saveImage(m_bmpCopy);

        //Save text
        String strTextPath = TextUtil.saveText(etResult.getText().toString());

        m_curDoc.date = date;
        m_curDoc.name = m_strName;
        m_curDoc.path = ScanApplication.getCropImagePath();
        m_curDoc.isRecoged = true;
        m_curDoc.thumb = pathThumb;
        m_curDoc.txtPath = strTextPath;

        // An existing document is updated in place. A new one is inserted, either as one single
        // row or as a row plus a second document for the page.
        if (!m_curDoc.isNew) {
            DBManager.getInstance().updateDocument(m_curDoc);
            m_strParent = m_curDoc.parent;
        }
        else {
            if(m_curDoc.isSingle) {
                m_curDoc.imgPath = ScanApplication.getImagePath();
                DBManager.getInstance().addDocument(m_curDoc);
                m_strParent = m_curDoc.parent;
            }
            else{
                // For a new multi-page document, m_curDoc is inserted and then a second document
                // built from m_curDoc.uid is added. It carries the saved page image, thumbnail,
                // crop points and text.
                m_curDoc.imgPath = ScanApplication.getImagePath();
                DBManager.getInstance().addDocument(m_curDoc);

                //Create one time folder
                Document doc1 = new Document(m_curDoc.uid);
                doc1.path = path;
                doc1.date = m_curDoc.date;
                doc1.imgPath = path;
                doc1.isRecoged = m_curDoc.isRecoged;
                doc1.thumb = pathThumb;
                doc1.cropPoints = m_curDoc.cropPoints;
                doc1.txtPath = m_curDoc.txtPath;
                DBManager.getInstance().addDocument(doc1);
                // The result intent returns this uid as the parent, so the caller opens the new
                // container.
                m_strParent = m_curDoc.uid;
            }

        }
        return true;
    }

    void goToHome() {
        final ProgressDialog pdSaving = new ProgressDialog(ScanResultActivity.this);
        pdSaving.setMessage("Saving...");
        pdSaving.show();

        // Saving writes files and database rows, so it runs off the main thread. Finishing has to
        // wait for runOnUiThread so that m_strParent holds the value saveImage chose.
        Thread saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Save Image
                        saveImage();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pdSaving.dismiss();
                                //Go Home
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("parent", m_strParent);
                                resultIntent.putExtra("name", m_strName);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    }
                });
        saveThread.start();
    }

    @Override
    public void onBackPressed() {
        // While OCR is still running, Back is ignored. Afterwards it saves in the same way as the
        // Home and Done items.
        if(!bIsScanning) {
            if(nFrom == 0){
                goToHome();
            }
            else{
                // On the list path only the text file is rewritten and the row is updated; the
                // image is not saved again.
                String strTextPath = TextUtil.saveText(etResult.getText().toString());
                m_curDoc.txtPath = strTextPath;
                DBManager.getInstance().updateDocument(m_curDoc);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.view_mode_switcher:
                if(!bIsScanning) {
                    switchViewMode();
                }
                break;
            case R.id.ll_share:
                if(!bIsScanning) {
                    shareText();
                }
                break;
            case R.id.ll_copy:
                if(!bIsScanning) {
                    copyTextToClipboard();
                }
                break;
            case R.id.ll_pdf:
                if(!bIsScanning) {
                    m_uriPdf = null;
                    // The list path exports every document that loadDB found under m_strParent,
                    // one page per image.
                    List<Document> arrPdf = m_arrData;
                    // A new scan is not stored yet: its PDF holds the page on screen.
                    if (nFrom == 0) {
                        arrPdf = new ArrayList<>();
                        arrPdf.add(new Document(m_strParent));
                        arrPdf.get(0).imgPath = ImageUtil.saveImage(m_bmpCopy);
                    }
                    // The PDF is built on the thread pool executor so that it doesn't queue behind
                    // other AsyncTasks on the serial executor.
                    CreatePDF pdfMake = new CreatePDF(this, arrPdf);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        pdfMake.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        pdfMake.execute();
                    }
                }
                break;
        }
    }
    Uri m_uriPdf;

    /**
     * Writes the given documents' images into one PDF in the background, shows page progress, and
     * then offers the file to a PDF viewer. It shares m_uriPdf with the activity: doInBackground
     * sets it, and onPostExecute reads it.
     */
    class CreatePDF extends AsyncTask<Void, Void, Boolean> implements PDFBoxGenerator.PDFBoxGeneratorListener {

        private android.content.Context context;
        int status = 0;
        ProgressDialog dlgProgress;

        List<Document> arr = new ArrayList<>();

        public CreatePDF(Context context, List<Document> arrData) {
            this.context = context;
            arr = arrData;
            dlgProgress = new ProgressDialog(context);
            dlgProgress.setTitle("Creating Pdf");
            dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlgProgress.setCancelable(false);
            // Clearing the URI here means that a stale path from an earlier export is never
            // opened.
            m_uriPdf = null;
        }

        @Override
        protected void onPreExecute() {
            // A dialog can't be shown for a finishing activity, so the progress dialog is skipped
            // in that case.
            if (!ScanResultActivity.this.isFinishing()) {
                dlgProgress.show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (!ScanResultActivity.this.isFinishing()) {
                if (dlgProgress != null) {
                    if (dlgProgress.isShowing()) {
                        dlgProgress.dismiss();
                    }
                }
            }
            // The chooser opens the file at m_uriPdf. NO_HISTORY keeps the viewer off the back
            // stack once the user leaves it.
            if (result) {

                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setDataAndType(m_uriPdf, "application/pdf");
                target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                target.putExtra(Intent.EXTRA_SUBJECT, "");
                target.putExtra(Intent.EXTRA_TEXT, "");
                Intent intent = Intent.createChooser(target, "Open File");
                startActivity(intent);
            }
            else{
                Toast.makeText(ScanResultActivity.this, "Pdf created already.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean bSucceed = true;
            try {
                // The PDF is named after the document, so exporting the same document again
                // targets the same file.
                String fileName = m_strName + ".pdf";
                // Writes one page per document image under the TextScanner folder on external
                // storage. It is false when the PDF can't be written.
                File root = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "TextScanner");
                if (!root.exists()) {
                    root.mkdir();
                }
                final File outPdf = new File(root, fileName);
                m_uriPdf = Uri.fromFile(outPdf);
                List<String> imgPaths = new ArrayList<>();
                for (Document doc : arr) {
                    imgPaths.add(doc.imgPath);
                }
                PDFBoxGenerator.createPDF(imgPaths, outPdf.getPath(), this);

            } catch (IndexOutOfBoundsException | IOException | OutOfMemoryError ex) {
                bSucceed = false;
                ex.printStackTrace();
            }

            return bSucceed;
        }

        @Override
        public void onNewPage(int currentPage) {
            // Progress is the share of pages written, as a percent. For example, page 2 of 4 gives
            // (2 / 4) × 100 = 50.
            status = (int) (((float) currentPage / (float) arr.size()) * 100);
            dlgProgress.setProgress(status);
        }
    }

    /**
     * Crops the bitmap to the quadrilateral given by the normalized crop points.
     */
    public Bitmap getCropBitmap(Bitmap bitmap, PointF[] cropPoints) {

        // Expects exactly four crop points, with coordinates as fractions of the bitmap's width
        // and height.
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        Mat matSource = new Mat(bmpHeight, bmpWidth, CvType.CV_8UC3);

        Mat matSrc_tmp = new Mat(bmpHeight, bmpWidth, CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap, matSrc_tmp, false);
        // The detection engine is given a three-channel BGR matrix, so the alpha channel from
        // bitmapToMat is dropped here.
        Imgproc.cvtColor(matSrc_tmp, matSource, Imgproc.COLOR_RGBA2BGR);
        matSrc_tmp.release();

        // The bounds start inverted (left and top at 1, right and bottom at 0), so the first point
        // always replaces them. After the loop they hold the minimum and maximum of the four
        // points.
        float fLeft = 1.0f, fTop = 1.0f, fRight = 0.0f, fBottom = 0.0f;

        for (int i = 0; i < 4; i++) {
            if (cropPoints[i].x < fLeft)
                fLeft = cropPoints[i].x;
            if (cropPoints[i].x > fRight)
                fRight = cropPoints[i].x;
            if (cropPoints[i].y < fTop)
                fTop = cropPoints[i].y;
            if (cropPoints[i].y > fBottom)
                fBottom = cropPoints[i].y;
        }

        DetectionResult detectionResult = new DetectionResult();
        // The fractional bounds are scaled to pixels. For example, x from 0.1 to 0.9 on a
        // 1000-pixel width gives left 100 and right 900.
        Rect rect = new Rect((int) (fLeft * bmpWidth), (int) (fTop * bmpHeight), (int) (fRight * bmpWidth), (int) (fBottom * bmpHeight));
        detectionResult.saveDetectInfo(cropPoints, rect);

        // The engine works on matSrc through its native address. The result bitmap then takes
        // whatever rows and columns matSrc has after cropPerspective.
        Mat matSrc = matSource.clone();
        matSource.release();

        ScanApplication.getDetectionEngine().cropPerspective(matSrc.getNativeObjAddr(), detectionResult);
        Mat mat = new Mat(matSrc.rows(), matSrc.cols(), CvType.CV_8UC3);
        // Converts back to RGBA, because matToBitmap fills an ARGB_8888 bitmap from a four-channel
        // matrix.
        Imgproc.cvtColor(matSrc, mat, Imgproc.COLOR_BGR2RGBA);

        Bitmap bmpResult ;
        try{
            bmpResult = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        }catch (OutOfMemoryError ex){
            Toast.makeText(ScanResultActivity.this, "Not enough memory.Please check your memory.", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
            matSrc.release();
            mat.release();
            return null;
        }
        Utils.matToBitmap(mat, bmpResult);
        matSrc.release();
        mat.release();

        return bmpResult;
    }

    /**
     * Sends the cropped page to the OCR service as a multipart upload, with the app version,
     * platform, format and language as text parts. The reply either fills the editor or opens the
     * OCR failed dialog.
     */
    void OCRProcess(Bitmap bmpCrop) {
        showProgressDialog(getResources().getText(R.string.ocr_process).toString());

        String imgPath = ImageUtil.saveImage(bmpCrop);


        File file = new File(imgPath);
        // A null media type sends the file part without a content type.
        RequestBody fileBody = RequestBody.create(null, file);
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), fileBody);

        RequestBody app_version = RequestBody.create(MediaType.parse("text/plain"), "1.3");
        RequestBody platform = RequestBody.create(MediaType.parse("text/plain"), "android");
        RequestBody format = RequestBody.create(MediaType.parse("text/plain"), "1");

        RequestBody lang = RequestBody.create(MediaType.parse("text/plain"), mLanguage);

        OCRService service = RetrofitInstance.getRetrofitInstance().create(OCRService.class);
        Call<OCRResponseData> call = service.ocrProcess(fileToUpload, app_version, platform, format, lang);
        call.enqueue(new retrofit2.Callback<OCRResponseData>() {

            @Override
            public void onResponse(Call<OCRResponseData> call, Response<OCRResponseData> response) {
                if (response.isSuccessful()) {

                    // Only the first entry of the returned text list is shown.
                    final OCRResult ocrResult = response.body().getText().get(0);
                    rlShowProcess.setVisibility(View.GONE);
                    llShowImage.setVisibility(View.GONE);
                    llShowText.setVisibility(View.VISIBLE);
                    llBottomBar.setVisibility(View.VISIBLE);

                    toolbar.setVisibility(View.VISIBLE);

                    strResult = ocrResult.getText();
                    etResult.setText(strResult);
                    // Unlocks the actions only after the text is in the editor, so share, copy and
                    // save never see an empty result mid-scan.
                    bIsScanning = false;

                } else {
                    try {
                        View contentView = LayoutInflater.from(ScanResultActivity.this).inflate(R.layout.dlg_ocr_failed, null);
                        final OCRFailedDialog dlgFailed = new OCRFailedDialog(ScanResultActivity.this, contentView, ScanResultActivity.this);
                        dlgFailed.show();
                    }catch (Exception ex){

                    }
                }
                // The progress dialog is hidden after both the success and the error branch.
                hideProgressDialog();

            }

            @Override
            public void onFailure(Call<OCRResponseData> call, Throwable t) {
                // The failure branch shows the result layout with the bars and then the OCR failed
                // dialog, but it leaves bIsScanning unchanged.
                ScanResultActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Toast.makeText(ScanResultActivity.this, R.string.ocr_failed, Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                            View contentView = LayoutInflater.from(ScanResultActivity.this).inflate(R.layout.dlg_ocr_failed, null);
                            final OCRFailedDialog dlgFailed = new OCRFailedDialog(ScanResultActivity.this, contentView, ScanResultActivity.this);
                            rlShowProcess.setVisibility(View.GONE);
                            llShowImage.setVisibility(View.GONE);
                            llShowText.setVisibility(View.VISIBLE);

                            llBottomBar.setVisibility(View.VISIBLE);
                            toolbar.setVisibility(View.VISIBLE);
                            dlgFailed.show();

                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });            }
        });
    }


    @Override
    public void onLanguageChoose() {
        // Called by the OCR failed dialog when the user chooses another language. Closing this
        // screen returns to the caller.
        finish();
    }
}
