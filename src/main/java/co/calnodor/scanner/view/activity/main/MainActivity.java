/*
 * Hosts DocFragment for the document list together with a search view. Back closes the search
 * first, then leaves multi-select mode, and only then leaves the screen.
 */
package co.calnodor.scanner.view.activity.main;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import co.calnodor.scanner.R;
import co.calnodor.scanner.view.activity.BaseActivity;
import co.calnodor.scanner.view.fragment.DocFragment;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

/**
 * The document list. With "ReceiveImage", the image shared into the app goes to the crop screen.
 */
public class MainActivity extends BaseActivity {

    private DocFragment m_docFragment;
    private MaterialSearchView m_searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        m_searchView = (MaterialSearchView) findViewById(R.id.search_view);

        m_docFragment = new DocFragment();
        // commitNow attaches the fragment at once, so goToCropActivity below runs on an added
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, m_docFragment).commitNow();
        if (getIntent().getBooleanExtra("ReceiveImage", false)) {
            m_docFragment.goToCropActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one layer: with search open and multi-select on, two presses are
        // needed and the third leaves.
        if (m_searchView.isSearchOpen()) {
            m_searchView.closeSearch();
        } else if (m_docFragment.isMultiMode()) {
            m_docFragment.setMultiMode(false);
        } else {
            super.onBackPressed();
        }
    }
}
