/*
 * Shows a document's stored image in a zoomable view and lets the toolbar menu route it to
 * cropping or OCR. initVariable decodes m_curDoc.path for display. The crop action decodes
 * m_curDoc.imgPath into ScanApplication.setBitmap before it starts CropActivity. The OCR action
 * decodes m_curDoc.path into the crop bitmap before it starts OCRSelectActivity.
 */
package co.calnodor.scanner.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.customImageView.TouchImageView;
import co.calnodor.scanner.common.utils.BitmapUtils;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.crop.CropActivity;
import co.calnodor.scanner.view.language.OCRSelectActivity;

import java.io.File;

public class EditActivity extends BaseActivity {
    private TouchImageView m_ivPhoto;
    private Bitmap  m_bmpSource;
    /**
     * Read once from the intent; its name becomes the title, and path and imgPath are the two
     * image files used.
     */
    private Document m_curDoc;
    private static final int MIN_PIXEL_COUNT = 1024 * 1024 * 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initVariable();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void initVariable()
    {
        try {
            m_curDoc = (Document)getIntent().getSerializableExtra("document");
            // A missing document extra leaves m_curDoc null, so reading its path throws the
            // NullPointerException caught below. decodeFile returns null for an unreadable file,
            // and the view then shows nothing.
            m_bmpSource = BitmapFactory.decodeFile(m_curDoc.path);
        } catch (OutOfMemoryError|NullPointerException e) {
            Toast.makeText(this, "Sorry, Cannot continue operatoin, Please try again.", Toast.LENGTH_LONG).show();
            // finish does not stop onCreate, so initUI still runs. Its title lookup sits in a
            // catch-all try, so a null document or action bar is ignored there.
            finish();
        }
    }

    void initUI()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(m_curDoc.name);
        } catch (Exception ignored) {}

        m_ivPhoto = (TouchImageView) findViewById(R.id.iv_ocr_croped);
        m_ivPhoto.setImageBitmap(m_bmpSource);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    void goToCropActivity()
    {
        // CropActivity starts only once setBitmapData has stored the decoded imgPath image in
        // ScanApplication. On a null decode, this toast follows the one from setBitmapData.
        if (setBitmapData(m_curDoc.imgPath)) {
            Intent intent = new Intent(EditActivity.this, CropActivity.class);
            intent.putExtra("document", m_curDoc);
            startActivityForResult(intent, Constant.REQUEST_CROP);
        } else {
            Toast.makeText(EditActivity.this, "Image Open Failure, Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    void setCropBitmapData()
    {
        try {
            // ARGB_8888 is requested and no sample size is set, so the file is decoded at full
            // size. A null decode is stored as well, and goToScanActivity checks for it.
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmpCrop = BitmapFactory.decodeFile(m_curDoc.path, op);
            ScanApplication.setCropBitmap(bmpCrop);
        } catch (OutOfMemoryError e) {
            // Closing here is the state that goToScanActivity detects through isFinishing.
            finish();
        }
    }

    boolean setBitmapData(String path)
    {
        // Returns false on OutOfMemoryError, and after a toast when the image cannot be decoded.
        boolean bSuccess = true;
        try {
            Bitmap bmp = BitmapUtils.decodeUri(EditActivity.this, Uri.fromFile(new File(path)));
            if (bmp == null) {
                bSuccess = false;
                Toast.makeText(EditActivity.this, "Cannot Decode Image From Path, Please try again.", Toast.LENGTH_LONG).show();
            } else
                ScanApplication.setBitmap(bmp);
        } catch (OutOfMemoryError ex) {
            // No toast on this path; goToCropActivity shows its own message when this returns
            // false.
            bSuccess = false;
            ex.printStackTrace();
        }
        return bSuccess;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                // Home closes the screen without setting a result.
                finish(); break;
            case R.id.action_retake :
                Toast.makeText(this, "Under development.", Toast.LENGTH_SHORT).show(); break;
            case R.id.action_ocr :
                goToScanActivity(); break;
            case R.id.action_crop :
                goToCropActivity(); break;
            default: break;
        }
        // Each handled item still returns whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent resultIntent;
        switch( requestCode )
        {
            // For REQUEST_OCR, REQUEST_CROP and REQUEST_SELECT, a RESULT_OK forwards parent and name as mParent and
            // mName and closes this screen. Any other result leaves it open.
            case Constant.REQUEST_OCR:
                if(resultCode == Activity.RESULT_OK)
                {
                    resultIntent = new Intent();
                    resultIntent.putExtra("mParent", data.getStringExtra("parent"));
                    resultIntent.putExtra("mName", data.getStringExtra("name"));
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                break;
            case Constant.REQUEST_CROP:
                if( resultCode == Activity.RESULT_OK )
                {
                    resultIntent = new Intent();
                    resultIntent.putExtra("mParent", data.getStringExtra("parent"));
                    resultIntent.putExtra("mName", data.getStringExtra("name"));
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                break;

            case Constant.REQUEST_SELECT:
                if( resultCode == Activity.RESULT_OK )
                {
                    resultIntent = new Intent();
                    resultIntent.putExtra("mParent", data.getStringExtra("parent"));
                    resultIntent.putExtra("mName", data.getStringExtra("name"));
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                break;
            default : break;
        }
    }

    public void goToScanActivity()
    {
        // The crop bitmap must be stored before OCRSelectActivity starts. Running out of memory
        // closes this screen and an image that cannot be decoded stores none: neither opens it.
        setCropBitmapData();
        if (isFinishing() || ScanApplication.getCropBitmap() == null) return;
        Intent intent = new Intent(EditActivity.this, OCRSelectActivity.class);
        intent.putExtra("document", m_curDoc);
        startActivityForResult(intent, Constant.REQUEST_SELECT);
    }
}
