/*
 * Shows a list of documents as rows, using a folder row or a file row for each item. File rows
 * have buttons that toggle the lock and bookmark flags and save them through DBManager, ask before
 * deleting, or open a two-choice share dialog. Picking a choice runs CreateSharing on a background
 * thread. It builds one PDF from the image paths of every unlocked document, then sends either the
 * PDF with the joined text (choice 0) or the text alone (choice 1) through a chooser. The adapter
 * fields m_uriPdf and m_imgPath are shared with that task: the task's constructor resets the URI,
 * doInBackground fills both, and onPostExecute reads the URI. Rename and remove events go to the
 * optional callback.
 */
package co.calnodor.scanner.view.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.calnodor.scanner.R;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.PDFGenerator.PDFBoxGenerator;
import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.common.utils.StringHelper;
import co.calnodor.scanner.common.utils.TextUtil;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.model.ShareType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter extends BaseAdapter {

    /**
     * onRenameClick gets the row position from the menu icon of both folder and file rows.
     * onRemoveClick fires only after a confirmed deletion has already removed the item and
     * refreshed the list.
     */
    public interface DocumentAdapterCallback {
        void onRenameClick(int pos);
        void onRemoveClick();
    }

    /**
     * Not used for the share chooser below, which passes REQUEST_SHARE_DOC as its request code.
     */
    private static final int REQUEST_SHARE = 5000;
    /**
     * File URI of the generated PDF. The CreateSharing constructor resets it to null,
     * doInBackground sets it before generation starts, and onPostExecute attaches it in email
     * mode.
     */
    Uri m_uriPdf = null;
    List<String> m_compressPath = new ArrayList<>();
    /**
     * doInBackground refills this with each shared document's imgPath, in list order, and passes
     * it to createPDF as the page sources.
     */
    List<String> m_imgPath = new ArrayList<>();
    /**
     * Null until the owner assigns it. Every use checks for null, so rename and remove events are
     * dropped until then.
     */
    public DocumentAdapterCallback callback = null;
    /**
     * The share dialog is kept here so the item click handler can dismiss it once sharing starts.
     */
    AlertDialog m_alertDialog = null;

    Activity activity;
    /**
     * The constructor stores the caller's list without copying it, so deletions here also shrink
     * the caller's list.
     */
    List<Document> arrData;
    List<Document> arrShareData;

    public DocumentAdapter(Activity act, List<Document> arr) {
        activity = act;
        arrData = arr;
    }

    @Override
    public int getCount() {
        return arrData.size();
    }

    @Override
    public Document getItem(int i) {
        return arrData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows are identified by position; the click handlers capture
        // position for that reason.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Document doc = getItem(position);
        View rowView;
        if (doc.isDir) rowView = LayoutInflater.from(activity).inflate(R.layout.row_dir, viewGroup, false);
        else rowView = LayoutInflater.from(activity).inflate(R.layout.row_file, viewGroup, false);

        if (doc.isDir) {
            TextView txt_folder_name = (TextView) rowView.findViewById(R.id.txt_folder_name);
            ImageView img_more_vert = (ImageView) rowView.findViewById(R.id.img_more_vert);
            img_more_vert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) callback.onRenameClick(position);
                }
            });

            txt_folder_name.setText(doc.name);
        }
        else {
            TextView txt_file_name = (TextView) rowView.findViewById(R.id.txt_file_name);
            TextView txt_doc_date = (TextView) rowView.findViewById(R.id.txt_doc_date);
            ImageView img_document = (ImageView) rowView.findViewById(R.id.img_document);
            final ImageView img_delete = (ImageView) rowView.findViewById(R.id.img_delete);
            final ImageView img_lock = (ImageView) rowView.findViewById(R.id.img_lock);
            final ImageView img_share = (ImageView) rowView.findViewById(R.id.img_share);
            final ImageView img_bookmark = (ImageView) rowView.findViewById(R.id.img_bookmark);
            final ImageView img_more_vert = (ImageView) rowView.findViewById(R.id.img_more_vert);
            // Both icons are set from the stored flags on every bind, so a redrawn row shows the
            // saved state.
            if(doc.isMarked)
                img_bookmark.setImageResource(R.drawable.ic_bookmark_check);
            else img_bookmark.setImageResource(R.drawable.ic_bookmark_black);
            if(doc.isLocked)
                img_lock.setImageResource(R.drawable.ic_locked);
            else img_lock.setImageResource(R.drawable.ic_lock_black);

            // Locked documents cannot be deleted. Only unlocked ones reach the confirmation
            // dialog.
            img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Document doc = arrData.get(position);
                    if(doc.isLocked){
                        Toast.makeText(activity,"Locked file!",Toast.LENGTH_SHORT).show();
                    }else showConfirmDelete(position);
                }
            });

            // The flag is flipped, the icon is swapped in place and the change is saved. No
            // notifyDataSetChanged call is needed because only this row's icon changes.
            img_lock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Document doc = arrData.get(position);
                    if(doc.isLocked){
                        img_lock.setImageResource(R.drawable.ic_lock_black);
                        doc.isLocked = false;
                    }else{
                        img_lock.setImageResource(R.drawable.ic_locked);
                        doc.isLocked = true;
                    }
                    DBManager.getInstance().updateDocument(doc);
                }
            });
            // Only the lock check uses this row. The dialog that opens shares all unlocked
            // documents in the list, not just this one.
            img_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Document doc = arrData.get(position);
                    if(doc.isLocked){
                        Toast.makeText(activity,"Locked file!",Toast.LENGTH_SHORT).show();
                    }else displayShareDialog();
                }
            });
            img_bookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Document doc = arrData.get(position);
                    if(doc.isMarked){
                        img_bookmark.setImageResource(R.drawable.ic_bookmark_black);
                        doc.isMarked = false;
                    }else {
                        img_bookmark.setImageResource(R.drawable.ic_bookmark_check);
                        doc.isMarked = true;
                    }
                    DBManager.getInstance().updateDocument(doc);
                    // Redraws every row from the updated flags, on top of the in-place icon swap
                    // above.
                    notifyDataSetChanged();
                }
            });
            img_more_vert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) callback.onRenameClick(position);
                }
            });

            // An OutOfMemoryError while decoding the thumbnail is swallowed, and the row is shown
            // without an image.
            try {
                img_document.setImageBitmap(BitmapFactory.decodeFile(doc.thumb));
            } catch (OutOfMemoryError e) {
            }

            txt_file_name.setText(doc.name);
            // doc.date holds milliseconds, which StringHelper turns into display text.
            txt_doc_date.setText(StringHelper.getDateTimeFromMills(doc.date));

        }


        // Rows whose isSelected flag is set get the gray background; all others get a transparent
        // one.
        if (doc.isSelected)
            rowView.setBackgroundColor(activity.getResources().getColor(R.color.colorBGGray));
        else
            rowView.setBackgroundColor(activity.getResources().getColor(R.color.colorTransparent));


        return rowView;
    }

    /**
     * The index of the tapped entry becomes the CreateSharing mode: 0 for "Email", 1 for "Other
     * apps". The list's click listener is wired even when the dialog is skipped because the
     * activity is finishing.
     */
    void displayShareDialog(){
        m_compressPath.clear();
        ArrayList<ShareType> shareDatas =new ArrayList<>();
        shareDatas.add(new ShareType("Email",""));
        shareDatas.add(new ShareType("Other apps",""));

        View sharelistView = activity.getLayoutInflater().inflate(R.layout.share_listview,null);
        if(!activity.isFinishing()) {
            AlertDialog.Builder sharedlgBuilder = new AlertDialog.Builder(activity);
            sharedlgBuilder.setView(sharelistView);
            sharedlgBuilder.setTitle("Share as");
            m_alertDialog = sharedlgBuilder.create();
            if(m_alertDialog != null) {
                m_alertDialog.show();
            }
        }
        ListView listView = (ListView) sharelistView.findViewById(R.id.listView1);
        ShareAdapter adapter = new ShareAdapter(activity,shareDatas);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The PDF and text cover every document in the list that is not locked.
                List<Document> docs = new ArrayList<>();
                // The list is filtered here, when the entry is tapped, so lock changes made after
                // the dialog opened are respected.
                for (Document doc : arrData) if (!doc.isLocked) docs.add(doc);
                CreateSharing cs = new CreateSharing(activity,docs,i);
                cs.execute();
                if(m_alertDialog != null && m_alertDialog.isShowing()){
                    m_alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so it ends only through Yes or Cancel. On Yes, the item is
     * removed from the list, then from the database, then the list is redrawn and the callback is
     * told.
     */
    void showConfirmDelete(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Delete");
        builder.setMessage(R.string.msg_delete);
        builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // pos was captured when the dialog opened. If the list has since shrunk so that
                // pos is no longer valid, the deletion is refused with a toast.
                if(pos>=arrData.size()){
                    Toast.makeText(activity,"File deletion is failed, please try again.",Toast.LENGTH_LONG).show();
                }else {
                    Document doc = arrData.get(pos);
                    arrData.remove(pos);
                    DBManager.getInstance().deleteDocument(doc);
                    notifyDataSetChanged();
                    if (callback != null) callback.onRemoveClick();
                    if(!activity.isFinishing() && dialog != null){
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(!activity.isFinishing() && dialog != null){
                    dialog.dismiss();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Generates the PDF on a background thread while a progress dialog shows, then hands the
     * result to a share chooser on the UI thread. It also receives page callbacks from
     * PDFBoxGenerator to advance the progress bar.
     */
    class CreateSharing extends AsyncTask<Void, Void, Boolean> implements PDFBoxGenerator.PDFBoxGeneratorListener {

        ProgressDialog dlgProgress;
        int status = 0;
        int statusInterval = 0;
        private Context context;
        int mode = 0;
        List<Document> arr = new ArrayList<>();

        public CreateSharing(Context context, List<Document> docs, int mode) {
            this.context = context;
            this.arr = docs;
            this.mode = mode;
            // Clearing the shared URI keeps a previous run's PDF from carrying over into this
            // task.
            m_uriPdf = null;
        }

        @Override
        protected void onPreExecute() {
            if(dlgProgress == null) {
                dlgProgress = new ProgressDialog(context);
                dlgProgress.setTitle("Creating Pdf");
                // The horizontal style is what setProgress in onNewPage needs to show a bar.
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dlgProgress.setCancelable(false);
            }
            dlgProgress.show();
            // Both modes replace the "Creating Pdf" title with "Sharing" once the dialog is shown.
            if(mode == 0)dlgProgress.setTitle("Sharing");
            else if(mode == 1)dlgProgress.setTitle("Sharing");
        }
        /**
         * Returns true when the package manager finds the named package, and false when it throws
         * NameNotFoundException.
         */
        public Boolean isAppAvailable(Context context, String appName)
        {
            PackageManager pm = context.getPackageManager();
            boolean app_installed;
            try
            {
                pm.getPackageInfo(appName,PackageManager.GET_ACTIVITIES);
                app_installed = true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                app_installed = false;
            }
            return app_installed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(!activity.isFinishing() && dlgProgress != null && dlgProgress.isShowing()){
                dlgProgress.dismiss();
            }
            if(result) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> files=new ArrayList<>() ;
                String shareBody ="";
                // Joins what TextUtil.readText returns for each document's txtPath, in list order,
                // with no separator. Texts "abc" and "def" give "abcdef".
                for(int i = 0;i<arr.size();i++){
                    shareBody += TextUtil.readText(arr.get(i).txtPath);
                }
                // Email mode attaches the PDF and the joined text. It targets the Gmail package
                // only when that package is installed, and starts the chooser for a result under
                // REQUEST_SHARE_DOC.
                if(mode == 0) {
                    intent.setType("application/pdf");    //插入附件類型
                    if (isAppAvailable(context, "com.google.android.gm")) {
                        intent.setPackage("com.google.android.gm");
                    }

                    files.add(m_uriPdf);//此处取出前面得到的所有附件路径
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,files);
                    intent.putExtra(android.content.Intent.EXTRA_TITLE,"");    //插入邮件Title
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,shareBody);      //插入邮件正文
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getText(R.string.share_chooser_title)), Constant.REQUEST_SHARE_DOC);
                }else {
                    // Text-only mode sends just the joined text and does not wait for a result.
                    // The PDF was still generated, and its failure still leads to the toast below.
                    intent.setType("text/plain");    //插入附件類型

                    intent.putExtra(android.content.Intent.EXTRA_TITLE,"");    //插入邮件Title
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,shareBody);      //插入邮件正文
                    activity.startActivity(Intent.createChooser(intent, "Select how you want to nav_share_gray"));
                }
            }else {
                Toast.makeText(activity, "Sorry, Cannot Create PDF. Please try again.",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                statusInterval = 100/arr.size();
                String title = arr.get(0).name +".pdf";
                boolean isSuccess = true;
                File extStore = new File(Environment.getExternalStorageDirectory().getPath() + java.io.File.separator + "TextScanner");
                // mkdir creates only this one folder level, and its result is not checked.
                if (!extStore.exists()) extStore.mkdir();

                File outPdf = new File(extStore,title);
                // The URI is set before generation, but onPostExecute reads it only when
                // generation succeeded.
                m_uriPdf = Uri.fromFile(outPdf);

                m_imgPath.clear();
                for(int i =0;i<arr.size();i++) m_imgPath.add(arr.get(i).imgPath);

                // An IOException, NullPointerException or OutOfMemoryError from generation turns
                // into a false result, which leads to the failure toast.
                try {
                    PDFBoxGenerator.createPDF(m_imgPath, outPdf.getAbsolutePath(), this);
                } catch (IOException e) {
                    isSuccess = false;
                } catch (NullPointerException e) {
                    isSuccess = false;
                } catch (OutOfMemoryError e){
                    isSuccess = false;
                }
                return isSuccess;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return false;
        }


        @Override
        public void onNewPage(int pageNumber) {
            if(mode == 0) {
                status = (int) (((float) pageNumber / (float) arr.size()) * 100);
                dlgProgress.setProgress(status);
            }
        }
    }
}
