/*
 * Shows the pages stored under the "parent" extra in a grid and opens one per tap. Recognized
 * pages go to ScanResultActivity to view their text. Other pages are decoded from imgPath into
 * ScanApplication's shared bitmaps and opened in EditActivity. Both screens are started for a
 * result, and any RESULT_OK coming back reloads the grid from the database.
 */
package co.calnodor.scanner.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.common.utils.BitmapUtils;
import co.calnodor.scanner.common.utils.RateUsManagement;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.adapter.FileGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one document ("parent", "name"). A recognized page opens its text, any other page
 * the edit screen.
 */
public class GridModeActivity extends BaseActivity {

    private final List<Document> m_arrData = new ArrayList<>();
    private FileGridAdapter m_adapter;
    private String m_strParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_mode);
        m_strParent = getIntent().getStringExtra("parent");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        // The list reloads whenever this screen closes.
        setResult(RESULT_OK);

        m_adapter = new FileGridAdapter(this, m_arrData);
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(m_adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openPage(m_arrData.get(i));
            }
        });
        // Loaded once here; later reloads come only from the results of screens this one starts.
        loadPages();

        // Read in onCreate, so the prompt also comes back if the activity is recreated with the
        // same intent.
        if (getIntent().getBooleanExtra("SHOW_RATE_US_KEY", false)) {
            RateUsManagement.showRateUs(this, false, null);
        }
    }

    void loadPages() {
        // Cleared first because getDocuments appends to the shared list.
        m_arrData.clear();
        DBManager.getInstance().getDocuments(m_arrData, m_strParent);
        m_adapter.notifyDataSetChanged();
    }

    void openPage(Document page) {
        if (page.isRecoged) {
            Intent intent = new Intent(this, ScanResultActivity.class);
            // The page travels as a serialized copy; edits made there reach this grid only through
            // the reload on return.
            intent.putExtra("document", page);
            intent.putExtra("bForView", true);
            startActivityForResult(intent, Constant.REQUEST_SCAN_RESULT);
            return;
        }
        // Decoded at most at ScanApplication's frame size; a missing or unreadable file gives
        // null.
        Bitmap bmp = BitmapUtils.decodeUri(this, Uri.fromFile(new File(page.imgPath)));
        if (bmp == null) {
            Toast.makeText(this, "Image Open Failure, Please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // Set before EditActivity starts; the intent itself carries only the page row, not the
        // image.
        ScanApplication.setOrgBitmap(bmp);
        ScanApplication.setBitmap(bmp);
        ScanApplication.setImagePath(page.imgPath);
        bmp.recycle();
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("document", page);
        startActivityForResult(intent, Constant.REQUEST_EDIT_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code isn't checked, so an OK from either screen reloads.
        if (resultCode == RESULT_OK) {
            loadPages();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
