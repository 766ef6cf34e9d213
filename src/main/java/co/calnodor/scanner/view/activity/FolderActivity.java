/*
 * Lists the documents whose parent is the "parent" extra and opens a tapped one as a grid of its
 * pages. The adapter and this screen share m_arrData, so each reload clears and refills it in
 * place, then notifies the adapter. onResume does this, so changes made in screens opened from
 * here show on return.
 */
package co.calnodor.scanner.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import co.calnodor.scanner.R;
import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.view.adapter.DocumentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents of one folder ("parent", "name").
 */
public class FolderActivity extends BaseActivity {

    private final List<Document> m_arrData = new ArrayList<>();
    private DocumentAdapter m_adapter;
    private String m_strParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        // The uid of the folder whose rows are listed.
        m_strParent = getIntent().getStringExtra("parent");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));

        m_adapter = new DocumentAdapter(this, m_arrData);
        ListView listView = (ListView) findViewById(R.id.document_list);
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes m_arrData in the order the adapter shows it.
                Document doc = m_arrData.get(i);
                // Locked documents never open, as in the document list.
                if (doc.isLocked) {
                    Toast.makeText(FolderActivity.this, "Locked file", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(FolderActivity.this, GridModeActivity.class);
                // The document's uid becomes the next screen's parent, so that screen lists this
                // document's pages.
                intent.putExtra("parent", doc.uid);
                intent.putExtra("name", doc.name);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first because getDocuments appends.
        m_arrData.clear();
        DBManager.getInstance().getDocuments(m_arrData, m_strParent);
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
