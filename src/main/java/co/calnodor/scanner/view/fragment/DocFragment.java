/*
 * Shows the user's scanned documents and folders as one list loaded from DBManager, and starts new
 * scans from the camera or the gallery. Every list change follows the same pattern: m_arrData is
 * cleared and refilled by loadDB or searchDoc, then the adapter is notified. The spinner filter,
 * search, sort dialog, rename, folder creation and multi-select delete all feed that refresh. The
 * camera and gallery buttons run permission checks and a one-time help dialog, then go through
 * CameraActivity or the image picker to CropActivity and GridModeActivity, and onActivityResult
 * routes each returning request code. onCreateView must run initVariable before initUI, and the
 * host activity must contain the toolbar, multi-select bar and search view that initUI looks up.
 */
package co.calnodor.scanner.view.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.calnodor.scanner.R;
import co.calnodor.scanner.ScanApplication;
import co.calnodor.scanner.common.Constant;
import co.calnodor.scanner.common.db.DBManager;
import co.calnodor.scanner.common.utils.BitmapUtils;
import co.calnodor.scanner.common.utils.DeviceUtil;
import co.calnodor.scanner.common.utils.PreferencesUtils;
import co.calnodor.scanner.common.utils.RealPathUtil;
import co.calnodor.scanner.common.utils.StringHelper;
import co.calnodor.scanner.common.utils.TextUtil;
import co.calnodor.scanner.common.utils.Util;
import co.calnodor.scanner.model.Document;
import co.calnodor.scanner.model.cameraGalleryPicker.GalleryImage;
import co.calnodor.scanner.model.cameraGalleryPicker.ImagesPickerManager;
import co.calnodor.scanner.view.activity.FolderActivity;
import co.calnodor.scanner.view.activity.GridModeActivity;
import co.calnodor.scanner.view.adapter.DocumentAdapter;
import co.calnodor.scanner.view.camera.CameraActivity;
import co.calnodor.scanner.view.crop.CropActivity;
import co.calnodor.scanner.view.crop.PixLoadStatus;
import co.calnodor.scanner.view.dialog.SortDialog;
import co.calnodor.scanner.view.element.BubbleDrawable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements three callback roles: click handling for its own buttons, row actions (rename,
 * remove) from DocumentAdapter, and sort choices from SortDialog.
 */
public class DocFragment extends Fragment implements View.OnClickListener, DocumentAdapter.DocumentAdapterCallback,SortDialog.SortDialogCallback {
    /**
     * Chosen by the toolbar spinner: index 0 gives ALL and index 1 gives MARKED_DOC.
     */
    private enum Filter{ALL, MARKED_DOC};

    /**
     * Static, so one pulse animation is shared by every instance of this fragment;
     * setAlphaAnimation replaces it and onDestroy cancels and clears it.
     */
    static AnimatorSet mAnimationSet;
    /**
     * Static loop flag read by the animation end listener; while true, each finished fade cycle
     * starts mAnimationSet again, so clearing it is what ends the pulse.
     */
    public static boolean m_bAnimate;

    public ListView m_lvDocument;
    /**
     * The one list the adapter is built from; loaders clear and refill this same object rather
     * than assigning a new list.
     */
    private List<Document> m_arrData;
    private DocumentAdapter m_adapter;

    private Filter m_filter;
    /**
     * Set to null in initVariable; handleLoadedImage reads its path, so that path needs it set
     * before a successful load.
     */
    private static Uri m_cameraPicUri;
    /**
     * Created by showLoadingImageProgressDialog and dismissed by handleLoadedImage, so the dismiss
     * expects the show to have happened first.
     */
    private ProgressDialog m_dlgProgress;
    private LinearLayout m_btnCamera, m_btnGallery;
    private RelativeLayout m_rlBottomBar;

    Toolbar toolbar;
    Spinner spinner;
    private LinearLayout llSecondBar;
    private RelativeLayout rlMultiBar;
    private TextView m_tvMultiSelect;
    /**
     * m_bMultiMode switches row taps from opening files to toggling selection; m_bSelectedAll
     * drives the select-all icon and the toggle in selectAll.
     */
    private boolean m_bMultiMode, m_bSelectedAll;
    private ImageView m_ivSelectAll;
    private Context context;
    private MaterialSearchView searchView;
    View spinnerContainer;

    private ImageView ivEmptyBG;
    private TextView tvStartScan;

    /**
     * Holds the text last confirmed in the rename dialog; it is written before the empty check, so
     * it may hold an empty string.
     */
    private String m_strGroupName;
    /**
     * Set on any activity result and consumed in onResume, which then reloads the list once and
     * clears it.
     */
    private boolean m_bActivityChanged;
    private static final int REQUEST_SHARE = 5000;
    private ImageButton btnSort, btnCreateFolder, btnSearch, btnDelete;
    private boolean m_bReceiverRegistered = false;

    /**
     * Lets the host supply a context early; initVariable and initUI fall back to the activity or
     * getContext() only when this is still null.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Folders get the rename dialog; ordinary documents instead have the text of their child
     * entries copied to the clipboard.
     */
    @Override
    public void onRenameClick(int pos) {
        Document doc = m_arrData.get(pos);
        if (doc.isDir){
            showRenameDlg(doc);
        }else{
            copyTextToClipboard(doc);
        }
    }

    void copyTextToClipboard(Document doc){
        String text = "";
        ArrayList<Document> tempArray = new ArrayList<>();
        // Fills tempArray with the entries whose parent is this document's uid, then joins their
        // text files in list order with no separator, so "ab" and "cd" become "abcd".
        DBManager.getInstance().getDocuments(tempArray, doc.uid);
        for (int i=0; i<tempArray.size(); i++){
            text += TextUtil.readText(tempArray.get(i).txtPath);
        }

        // An empty result shows a toast and leaves the clipboard untouched.
        if (text == null || text.isEmpty()){
            Toast.makeText(context, "result is empty.", Toast.LENGTH_LONG).show();
        }else{
            // HONEYCOMB and later use the ClipData clipboard; older releases fall back to the
            // deprecated android.text clipboard, which takes plain text only.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                copyTextToClipboardNewApi(text);
            }else{
                copyTextToClipboard(text);
            }

            Toast.makeText(context, "Text was copied to Clipboard.", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("NewApi")
    private void copyTextToClipboardNewApi(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip label is the app name; only the text is what paste targets read.
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), text);

        clipboard.setPrimaryClip(clip);
    }

    @SuppressWarnings("deprecation")
    private void copyTextToClipboard(String text) {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setText(text);
    }

    /**
     * Called by the adapter after a row is removed; it re-evaluates the empty state so the empty
     * background, hint and camera pulse appear when the list becomes empty and stop otherwise.
     */
    @Override
    public void onRemoveClick() {
        // When rows remain, m_bAnimate is cleared before removeAlphaAnimation so the end listener
        // will not restart the pulse.
        if (m_arrData.size() > 0) {
            ivEmptyBG.setVisibility(View.INVISIBLE);
            tvStartScan.setVisibility(View.INVISIBLE);
            m_bAnimate = false;
            removeAlphaAnimation(m_btnCamera);
        } else {
            ivEmptyBG.setVisibility(View.VISIBLE);
            tvStartScan.setVisibility(View.VISIBLE);
            m_bAnimate = true;
            setAlphaAnimation(m_btnCamera);
        }
    }

    /**
     * Reuses the create-folder layout, prefilled with the current name. The dialog cannot be
     * cancelled by touching outside it, so it ends only through OK or Cancel.
     */
    void showRenameDlg(final Document doc){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_create_folder, null);

        AutoCompleteTextView textView = (AutoCompleteTextView) dialogView.findViewById(R.id.txt_create_folder);
        textView.setHint("Rename");
        textView.setText(doc.name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Change Group Name");
        builder.setView(dialogView);
        builder.setCancelable(false);

        final AutoCompleteTextView edtChangeName = (AutoCompleteTextView) dialogView.findViewById(R.id.txt_create_folder);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DeviceUtil.closeKeyboard(getContext(), edtChangeName);
                // AlertDialog buttons dismiss the dialog by default, so an empty name only shows a
                // toast and the rename is dropped rather than asked again.
                m_strGroupName = edtChangeName.getText().toString();
                if (StringHelper.isEmpty(m_strGroupName)){
                    Toast.makeText(getContext(), "File name can not be empty!", Toast.LENGTH_SHORT).show();
                }else{
                    // The new name is saved through DBManager, then the list is reloaded so the
                    // renamed row moves to its place in the current sort order.
                    doc.name = m_strGroupName;
                    DBManager.getInstance().updateDocument(doc);
                    m_adapter.notifyDataSetChanged();
                    loadDB(m_filter);
                    m_adapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DeviceUtil.closeKeyboard(getContext(), edtChangeName);
                dialog.cancel();
            }
        });

        builder.show();
        // Opens the soft keyboard on the name field right after showing, so the user can type at
        // once.
        DeviceUtil.showKeyboard(getContext(), edtChangeName);
    }

    /**
     * SortDialog callback; reloads only when the order actually changes, so picking the current
     * order again does nothing. The two methods below follow the same rule.
     */
    @Override
    public void onCretedDateUp() {
        if(m_sortType != SORT_TYPE.CREATE_UP){
            m_sortType = SORT_TYPE.CREATE_UP;
            loadDB(m_filter);
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCretedDateDown() {
        if(m_sortType != SORT_TYPE.CREATE_DOWN){
            m_sortType = SORT_TYPE.CREATE_DOWN;
            loadDB(m_filter);
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNameA2Z() {
        if(m_sortType != SORT_TYPE.NAMEA2Z){
            m_sortType = SORT_TYPE.NAMEA2Z;
            loadDB(m_filter);
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Order used by loadDB for the ALL filter; initVariable starts it at CREATE_DOWN.
     */
    public enum SORT_TYPE{CREATE_UP, CREATE_DOWN, NAMEA2Z};
    SORT_TYPE m_sortType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Turns on vector drawables loaded from resources for AppCompat, which the fragment's
        // icons may need on older releases.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // initVariable creates m_arrData and the adapter that initUI attaches to the list view, so
        // this order is required.
        initVariable();
        initUI(view);
        return view;
    }

    /**
     * Gallery path: needs only storage. When granted, a first-time user first sees the help dialog
     * (mode 0), which then opens the picker; a returning user goes straight to the picker.
     */
    private void checkOnlyStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, Constant.REQUEST_ONLY_STORAGE_PERMISSION);
        }else{
            // isFirstScan is cleared inside showHelp, so the help dialog is shown at most once
            // across both capture paths.
            if(!PreferencesUtils.isFirstScan(getContext())){
                permissionsStorageGranted();
            }else{
                showHelp(0);
            }
        }
    }

    /**
     * Camera path, first step: storage is requested before the camera, and on success control
     * moves to checkCameraPermission.
     */
    private void checkStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, Constant.REQUEST_STORAGE_PERMISSION);
        }else{
            checkCameraPermission();
        }
    }

    /**
     * Camera path, second step: once granted, a first-time user sees help mode 1, which then
     * starts the camera; otherwise the camera starts directly.
     */
    private void checkCameraPermission() {
        String permission = Manifest.permission.CAMERA;

        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, Constant.REQUEST_CAMERA_PERMISSION);
        }else {
            if (!PreferencesUtils.isFirstScan(getContext())) {
                startCamera();
            } else {
                showHelp(1);
            }
        }
    }

    /**
     * Marks the source as gallery (nFrom = 1) so a cancelled crop returns to the list rather than
     * reopening the camera.
     */
    void permissionsStorageGranted(){
        nFrom = 1;
        ImagesPickerManager.startPicker(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Counts as granted only when exactly one result came back and it is PERMISSION_GRANTED;
        // an empty array from an interrupted request counts as denied.
        boolean isGranted = false;

        int numOfRequest = grantResults.length;
        if(numOfRequest == 1 && grantResults[numOfRequest-1] == PackageManager.PERMISSION_GRANTED) {
            isGranted = true;
        }

        // Request codes: camera, storage before camera, and storage alone for the gallery. After
        // a denial the same check runs again while the system still offers a
        // rationale. Otherwise the permission is taken as "never ask again" and the settings
        // dialog is shown.
        switch (requestCode) {
            case Constant.REQUEST_CAMERA_PERMISSION: {
                String permission = Manifest.permission.CAMERA;

                if(isGranted){
                    if (!PreferencesUtils.isFirstScan(getContext())) {
                        startCamera();
                    } else {
                        showHelp(1);
                    }
                }else{
                    if (shouldShowRequestPermissionRationale(permission)) {
                        checkCameraPermission();
                    } else {
                        Log.e("Set to never ask again", permission);
                        showOpenPermissionSetting(permission);
                    }
                }
            }
            break;

            case Constant.REQUEST_STORAGE_PERMISSION: {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (isGranted) {
                    checkCameraPermission();
                } else {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        checkStoragePermission();
                    } else {
                        Log.e("Set to never ask again", permission);
                        showOpenPermissionSetting(permission);
                    }
                }
            }
            break;

            case Constant.REQUEST_ONLY_STORAGE_PERMISSION: {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (isGranted) {
                    if (!PreferencesUtils.isFirstScan(getContext())) {
                        permissionsStorageGranted();
                    } else {
                        showHelp(0);
                    }
                } else {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        checkOnlyStoragePermission();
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

    /**
     * spinnerContainer is only created in initUI, so calls made before that are ignored.
     */
    public void setSpinnerVisible(boolean visible){
        if(spinnerContainer != null){
            if (visible)
                spinnerContainer.setVisibility(View.VISIBLE);
            else
                spinnerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The message names the permission without its prefix, for example "android.permission.CAMERA"
     * becomes "CAMERA". The settings screen returns with REQUEST_PERMISSION_SETTING.
     */
    void showOpenPermissionSetting(String permission){
        // Sends the user to this app's system details page; the result arrives as
        // REQUEST_PERMISSION_SETTING, which restarts the storage-then-camera chain whatever
        // permission was named.
        String s = permission.replace("android.permission.", "");
        new AlertDialog.Builder(getActivity())
                .setTitle("Permissions Required")
                .setMessage("You have forcefully denied "+s+" permission for this action. Please open settings, go to permissions and allow them.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, Constant.REQUEST_PERMISSION_SETTING);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Resets all list and mode state and loads the first page of data before any view exists; the
     * adapter is built from the already filled list.
     */
    void initVariable() {
        m_filter = Filter.ALL;
        m_arrData = new ArrayList<Document>();
        m_sortType = SORT_TYPE.CREATE_DOWN;

        m_bMultiMode = false;
        m_bSelectedAll = false;

        loadDB(m_filter);

        // The adapter below is built with getActivity(), while other calls use this context field,
        // which may have been supplied through setContext.
        if(context == null) context = getActivity();
        m_adapter = new DocumentAdapter(getActivity(), m_arrData);
        m_adapter.callback = this;
        m_cameraPicUri = null;
        m_bAnimate = false;
        m_bActivityChanged = false;
    }

    /**
     * Clears m_arrData and refills it from DBManager. For ALL the chosen sort query runs twice on
     * the same list, first with true and then with false, so those two result sets stay in that
     * order; MARKED_DOC ignores the sort type. If m_sortType matches none of the three cases, ALL
     * leaves the list empty.
     */
    void loadDB(Filter filter) {
        m_arrData.clear();
        if (filter == Filter.ALL) {
            if(m_sortType == SORT_TYPE.CREATE_UP){
                DBManager.getInstance().getDocumentsCreatedUp(m_arrData, "", true);
                DBManager.getInstance().getDocumentsCreatedUp(m_arrData, "", false);
            }else if(m_sortType == SORT_TYPE.CREATE_DOWN){
                DBManager.getInstance().getDocumentsCreatedDown(m_arrData, "", true);
                DBManager.getInstance().getDocumentsCreatedDown(m_arrData, "", false);
            }else if(m_sortType == SORT_TYPE.NAMEA2Z){
                DBManager.getInstance().getDocumentsNameA2Z(m_arrData, "", true);
                DBManager.getInstance().getDocumentsNameA2Z(m_arrData, "", false);
            }
        }
        if (filter == Filter.MARKED_DOC) {
            DBManager.getInstance().getMarkedDocuments(m_arrData);
        }
    }

    /**
     * Wires views from two places: the fragment's own layout (list, bottom bar, buttons) and the
     * host activity (toolbar, multi-select bar, search view). Those activity views must exist or
     * the lookups return null.
     */
    void initUI(View view) {
        List<String> myData = new ArrayList<String>();
        myData.add("My Docs");
        myData.add("Marked docs");

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if(context == null) context = getContext();
        // The spinner is inflated with the toolbar as parent for layout params but not attached,
        // then added to it at full width and height.
        spinnerContainer = LayoutInflater.from(context).inflate(R.layout.toolbar_spinner, toolbar, false);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        toolbar.addView(spinnerContainer, lp);

        FilterSpinnerAdapter spinnerAdapter = new FilterSpinnerAdapter();
        spinnerAdapter.addItems(myData);
        spinner = (Spinner) spinnerContainer.findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any index other than 0 or 1 leaves m_filter unchanged and simply reloads with
                // it.
                if(i==0) m_filter = Filter.ALL;
                if(i==1) m_filter = Filter.MARKED_DOC;
                displayFilterDoc(m_filter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        llSecondBar = (LinearLayout) view.findViewById(R.id.secondbar);
        // The multi-select bar belongs to the activity and starts hidden; setMultiMode toggles it
        // against the toolbar and the bottom bars.
        rlMultiBar = (RelativeLayout) getActivity().findViewById(R.id.multi_select_bar);
        rlMultiBar.setVisibility(View.INVISIBLE);
        rlMultiBar.findViewById(R.id.btn_bar_back).setOnClickListener(this);
        rlMultiBar.findViewById(R.id.btn_bar_select_all).setOnClickListener(this);
        rlMultiBar.findViewById(R.id.btn_bar_delete).setOnClickListener(this);
        m_tvMultiSelect = (TextView) rlMultiBar.findViewById(R.id.tv_bar_count);
        m_ivSelectAll = (ImageView) rlMultiBar.findViewById(R.id.iv_bar_select_all);

        searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);
        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.custom_cursor);
        searchView.setEllipsize(true);
        // Filtering runs on every text change; submit returns true and does nothing more. Clearing
        // the text or closing the search restores the list for the current filter.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (!newText.isEmpty()) {
                    searchDoc(newText);
                } else {
                    displayFilterDoc(m_filter);
                }
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                displayFilterDoc(m_filter);
            }
        });

        m_lvDocument = (ListView) view.findViewById(R.id.document_list);
        m_rlBottomBar = (RelativeLayout) view.findViewById(R.id.rlBottom);
        m_btnCamera = (LinearLayout) view.findViewById(R.id.btn_camera);
        m_btnGallery = (LinearLayout) view.findViewById(R.id.btn_gallery);
        m_btnCamera.setOnClickListener(this);

        m_lvDocument.setAdapter(m_adapter);
        // Ignores taps on locked documents in normal mode; in multi mode every tap only toggles
        // selection.
        m_lvDocument.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Document doc = m_arrData.get(i);
                if (m_bMultiMode) {
                    doc.isSelected = !doc.isSelected;
                    m_adapter.notifyDataSetChanged();

                    // The counter and select-all icon are recomputed from the data: with 4 rows
                    // and 3 selected the icon is off; selecting the fourth gives 4 == 4 and turns
                    // it on.
                    int cnt = getSelectedCount();
                    String str = String.format("%d Selected", cnt);
                    m_tvMultiSelect.setText(str);

                    if (cnt == m_arrData.size()) {
                        m_ivSelectAll.setBackground(getResources().getDrawable(R.drawable.ic_select_all_on));
                        m_bSelectedAll = true;
                    } else {
                        m_ivSelectAll.setBackground(getResources().getDrawable(R.drawable.ic_select_all_off));
                        m_bSelectedAll = false;
                    }
                } else {
                    // Leaving single choice mode here keeps the list out of multi-check state
                    // before the file opens.
                    m_lvDocument.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    if (!doc.isLocked) {
                        searchView.hideKeyboard(view);
                        openFile(doc);
                    } else {
                        Toast.makeText(getActivity(), "Locked file", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // A long press enters multi mode and selects the pressed row; returning true consumes the
        // event so the normal click handler does not also run.
        m_lvDocument.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Document doc = m_arrData.get(i);
                // In multi mode a long press does nothing beyond being consumed; selection then
                // changes only by tapping.
                if (!m_bMultiMode) {
                    setMultiMode(true);
                    doc.isSelected = !doc.isSelected;
                    m_adapter.notifyDataSetChanged();

                    int cnt = getSelectedCount();
                    String str = String.format("%d Selected", cnt);
                    m_tvMultiSelect.setText(str);

                    if(cnt == m_arrData.size()){
                        m_ivSelectAll.setBackground(getResources().getDrawable(R.drawable.ic_select_all_on));
                        m_bSelectedAll = true;
                    }else{
                        m_ivSelectAll.setBackground(getResources().getDrawable(R.drawable.ic_select_all_off));
                        m_bSelectedAll = false;
                    }
                }
                return true;
            }
        });

        m_btnGallery.setOnClickListener(this);
        ivEmptyBG = (ImageView) view.findViewById(R.id.ivEmptyBG);
        tvStartScan = (TextView) view.findViewById(R.id.tvStartScan);

        // Empty-state logic shared with onRemoveClick and onResume: any rows hide the background
        // and hint and stop the camera pulse; no rows show them and start it.
        if (m_arrData.size() > 0) {
            ivEmptyBG.setVisibility(View.INVISIBLE);
            tvStartScan.setVisibility(View.INVISIBLE);
            m_bAnimate = false;
            removeAlphaAnimation(m_btnCamera);
        } else {
            ivEmptyBG.setVisibility(View.VISIBLE);
            tvStartScan.setVisibility(View.VISIBLE);
            m_bAnimate = true;
            setAlphaAnimation(m_btnCamera);
        }

        btnSort = (ImageButton) view.findViewById(R.id.btn_sort);
        btnCreateFolder = (ImageButton) view.findViewById(R.id.btn_create_folder);
        btnSearch = (ImageButton) view.findViewById(R.id.btn_search);
        btnDelete = (ImageButton) view.findViewById(R.id.btn_delete);

        btnSort.setOnClickListener(this);
        btnCreateFolder.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        // Draws the start-scan hint as a speech bubble with white text, shown only while the list
        // is empty.
        BubbleDrawable myBubble = new BubbleDrawable(context);
        myBubble.setCornerRadius(4);
        myBubble.setPointerAlignment(2);
        myBubble.setPadding(25, 25, 25, 30);
        tvStartScan.setBackgroundDrawable(myBubble);
        tvStartScan.setTextColor(context.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Refills m_arrData with search results for the keyword; the boolean is false for ALL and true
     * for MARKED_DOC. Sort order is not applied here.
     */
    void searchDoc(String keyWord) {
        m_arrData.clear();
        if (m_filter == Filter.ALL) {
            DBManager.getInstance().searchDocuments(m_arrData, keyWord, false);
        } else if (m_filter == Filter.MARKED_DOC) {
            DBManager.getInstance().searchDocuments(m_arrData, keyWord, true);
        }
        m_adapter.notifyDataSetChanged();
    }

    void displayFilterDoc(Filter filter) {
        loadDB(filter);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Sets nFrom to 0 so that a cancelled crop reopens the camera. The "Parent" extra is an empty
     * string and the result comes back as REQUEST_CAMERA_PHOTO.
     */
    public void startCamera() {
        nFrom = 0;
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.putExtra("Parent", "");
        startActivityForResult(intent, Constant.REQUEST_CAMERA_PHOTO);
    }

    /**
     * One-time help shown before the first capture. The first-scan flag is cleared before showing,
     * so it will not appear again even if the app closes during the dialog. It cannot be
     * cancelled; its only button continues to the camera when nPermission is 1 and to the gallery
     * picker for any other value.
     */
    public void showHelp(final int nPermission)
    {
        PreferencesUtils.setFirstScan(getContext(), false);

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Button btnUnderstand = (Button) contentView.findViewById(R.id.btn_understand);
        btnUnderstand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                if(nPermission == 1) {
                    startCamera();
                }else{
                    permissionsStorageGranted();
                }
            }
        });

        dialog.setContentView(contentView);

        // Shrinks the dialog window to wrap its content instead of the default width.
        if (dialog != null &&
                dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Folders open FolderActivity without expecting a result; documents open GridModeActivity for
     * REQUEST_GRID_ACTIVITY, and an OK result there reloads the list. Both receive the document
     * uid as "parent".
     */
    void openFile(Document doc) {
        if (doc.isDir) {
            Intent intent = new Intent(getActivity(), FolderActivity.class);
            intent.putExtra("parent", doc.uid);
            intent.putExtra("name", doc.name);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), GridModeActivity.class);
            intent.putExtra("parent", doc.uid);
            intent.putExtra("name", doc.name);
            intent.putExtra("SHOW_RATE_US_KEY", true);
            startActivityForResult(intent, Constant.REQUEST_GRID_ACTIVITY);
        }
    }

    /**
     * Used after a crop or a batch scan to show the new document; unlike openFile it does not set
     * the SHOW_RATE_US_KEY extra.
     */
    public void openNewDocument(String parent, String name) {
        Intent intent = new Intent(getActivity(), GridModeActivity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("name", name);
        startActivityForResult(intent, Constant.REQUEST_GRID_ACTIVITY);
    }


    /**
     * Central click dispatcher for the buttons this fragment registers itself as listener on.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_camera:
                checkStoragePermission();
                break;
            case R.id.btn_gallery:
                checkOnlyStoragePermission();
                break;
            case R.id.btn_bar_back:
                setMultiMode(false);
                break;
            case R.id.btn_bar_delete:
                multiDelete();
                break;
            case R.id.btn_bar_select_all:
                selectAll();
                break;
            case R.id.btn_create_folder:
                showOnCreateFolderDlg();
                break;
            case R.id.btn_search:
                searchView.showSearch();
                break;
            case R.id.btn_sort:
                showSortDialog();
                break;
            // The delete button does not delete; it only enters multi-select mode, where the bar's
            // delete button confirms and removes.
            case R.id.btn_delete:
                setMultiMode(true);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only when the permission is not granted, true otherwise.
     */
    private boolean checkPermission(String permission) {
        boolean ret = true;
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            ret = false;
            return ret;
        }
        return ret;
    }

    /**
     * Toggles between all rows selected and none, updating both the ListView checked state and
     * each document's isSelected flag, then refreshing the counter and icon.
     */
    void selectAll() {
        m_bSelectedAll = !m_bSelectedAll;
        if (m_bSelectedAll) {
            for (int i=0; i<m_arrData.size(); i++){
                m_lvDocument.setItemChecked(i, true);
                m_arrData.get(i).isSelected = true;
            }
            m_ivSelectAll.setBackground(getResources().getDrawable(R.drawable.ic_select_all_on));
        } else {
            for (int i=0; i<m_arrData.size(); i++){
                m_lvDocument.setItemChecked(i, false);
                m_arrData.get(i).isSelected = false;
            }
            m_ivSelectAll.setBackground(getResources().getDrawable(R.drawable.ic_select_all_off));
        }
        String str = String.format("%d Selected", getSelectedCount());
        m_tvMultiSelect.setText(str);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Entering multi mode happens only when rows exist; on an empty list nothing changes and
     * m_bMultiMode stays false. Leaving resets every selection, the icon and the counter to "0
     * Selected".
     */
    public void setMultiMode(boolean multiMode) {
        if(multiMode){
            if(m_arrData.size() > 0){
                rlMultiBar.setVisibility(View.VISIBLE);
                llSecondBar.setVisibility(View.GONE);
                m_rlBottomBar.setVisibility(View.INVISIBLE);

                toolbar.setVisibility(View.INVISIBLE);

                m_lvDocument.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

                m_bMultiMode = true;
            }
        }else {
            rlMultiBar.setVisibility(View.INVISIBLE);
            llSecondBar.setVisibility(View.VISIBLE);
            m_rlBottomBar.setVisibility(View.VISIBLE);

            toolbar.setVisibility(View.VISIBLE);

            m_bSelectedAll = false;
            m_ivSelectAll.setBackground(getResources().getDrawable(R.drawable.ic_select_all_off));
            m_lvDocument.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            m_bMultiMode = false;

            for (int i = 0; i < m_arrData.size(); i++) {
                m_arrData.get(i).isSelected = false;
            }

            String str = String.format("%d Selected", getSelectedCount());
            m_tvMultiSelect.setText(str);
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when no row is selected, so the confirmation dialog never opens for an empty
     * selection.
     */
    void multiDelete() {
        if (getSelectedCount() == 0) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete");
        builder.setMessage(R.string.msg_delete);
        builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only DBManager records are deleted inside the loop; m_arrData is not changed
                // while being walked, so the indexes stay valid.
                for (int i = 0; i < m_arrData.size(); i++) {
                    Document doc = m_arrData.get(i);
                    if (doc.isSelected) {
                        DBManager.getInstance().deleteDocument(doc);
                    }
                }

                loadDB(m_filter);
                m_adapter.notifyDataSetChanged();

                // After the reload, onRemoveClick updates the empty state and the counter is
                // recomputed from the new list; multi mode ends once no rows remain.
                onRemoveClick();
                int cnt = getSelectedCount();
                String str = String.format("%d Selected", cnt);
                m_tvMultiSelect.setText(str);
                if (m_arrData.size() == 0)
                    setMultiMode(false);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Creates a folder record and opens it at once. An empty name only shows a toast, and the
     * dialog still closes.
     */
    void showOnCreateFolderDlg() {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_create_folder, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Create new folder");
        builder.setView(dialogView);
        builder.setCancelable(false);

        final EditText edtFolderName = (EditText) dialogView.findViewById(R.id.txt_create_folder);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DeviceUtil.closeKeyboard(getActivity(), edtFolderName);
                String folderName = edtFolderName.getText().toString();
                if (StringHelper.isEmpty(folderName)) {
                    Toast.makeText(getActivity(), "Folder name can not be empty!", Toast.LENGTH_SHORT).show();
                } else {
                    // A folder has no image data: empty path and thumbnail, isDir true, and the
                    // current time in milliseconds as its date.
                    Document doc = new Document("");
                    doc.isDir = true;
                    doc.name = folderName;
                    doc.path = "";
                    doc.date = new Date().getTime();
                    doc.thumb = "";

                    DBManager.getInstance().addDocument(doc);

                    // The new folder is put at the top of the shown list directly instead of
                    // reloading, so it appears first whatever the sort order.
                    m_arrData.add(0, doc);
                    m_adapter.notifyDataSetChanged();

                    openFile(doc);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DeviceUtil.closeKeyboard(getActivity(), edtFolderName);
                dialog.cancel();
            }
        });

        builder.show();
        DeviceUtil.showKeyboard(getActivity(), edtFolderName);
    }

    // Source of the current image: 0 = camera, 1 = gallery
    int nFrom = 0;

    /**
     * Every result sets m_bActivityChanged so onResume reloads. The image picker's result is
     * checked first for any request code: a picked image is stored and sent to crop as gallery
     * input before the switch runs.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_bActivityChanged = true;
        GalleryImage galleryImage = ImagesPickerManager.handlePickerResult(requestCode, resultCode, data);
        if (galleryImage != null) {
            String realPath = galleryImage.getImagePath();
            setGalleryData(realPath);
            nFrom = 1;
            goToCropActivity();
        }

        switch (requestCode) {
            case Constant.REQUEST_CAMERA_PHOTO:
                if (resultCode == Constant.RESULT_CODE_ERROR) {
                    Toast.makeText(getActivity(), R.string.error_can_not_take_image, Toast.LENGTH_LONG).show();
                } else if (resultCode == Activity.RESULT_OK) {
                    // A flags value of 1 marks a batch scan, whose pages arrive as a JSON array
                    // under "DocumentArray" and are turned back into Document objects through
                    // Gson's TypeToken.
                    if (data.getFlags() == 1) { //Batch Scan
                        String temp = data.getStringExtra("DocumentArray");
                        Gson mGson = new Gson();
                        List<Document> tempArr = mGson.fromJson(temp, new TypeToken<List<Document>>() {}.getType());
                        insertBatchData(tempArr);
                    } else {
                        //Single Scan from camera
                        goToCropActivity();
                    }
                } else {
                    // A result that is neither OK, cancelled nor the error code opens the camera
                    // again.
                    if (resultCode != Activity.RESULT_CANCELED) {
                        startCamera();
                    }
                }
                break;
            // A finished crop opens the created document by the parent and name it returns; a
            // cancelled crop from the camera (nFrom 0) goes back to the camera, while one from the
            // gallery returns to the list.
            case Constant.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    openNewDocument(data.getExtras().getString("parent"), data.getExtras().getString("name"));
                } else if (nFrom == 0) {
                    startCamera();
                }
                break;
            case Constant.REQUEST_GRID_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    loadDB(m_filter);
                    m_adapter.notifyDataSetChanged();
                }
                break;
            case Constant.RESULT_LOAD_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){  // API < 11
                        RealPathUtil.getRealPathFromURI_BelowAPI11(context, data.getData());
                    }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){  // 11 <= API < 19
                        RealPathUtil.getRealPathFromURI_API11to18(context, data.getData());
                    }else{  // API >= 19
                        RealPathUtil.getRealPathFromURI_API19(context, data.getData());
                    }
                }
                break;
            // Back from the app settings page; the storage-then-camera chain runs again to pick up
            // any newly granted permission.
            case Constant.REQUEST_PERMISSION_SETTING:
                checkStoragePermission();
                break;
        }
    }

    /**
     * Names the new document "New File " plus the date from StringHelper, adding a count when
     * entries already exist today: with 2 counted, " (2)" is appended; with 0 there is no suffix.
     */
    public void goToCropActivity() {
        int num = DBManager.getInstance().getTodayDocuments("");
        long date = new Date().getTime();
        String filename = "New File " + StringHelper.getDateFromMills(date);
        if (num > 0) filename += " (" + num + ")";

        Intent actionIntent = new Intent(getActivity(), CropActivity.class);

        Document curDocument = new Document("");
        curDocument.isNew = true;
        curDocument.name = filename;

        // The document travels as an Intent extra, so Document must be Parcelable or Serializable
        // for this call to compile.
        actionIntent.putExtra("document", curDocument);
        startActivityForResult(actionIntent, Constant.REQUEST_CROP);
    }

    /**
     * Decodes the picked file and puts it into ScanApplication as both the original and the crop
     * bitmap along with its path; if decoding returns null those values are left as they were.
     */
    void setGalleryData(String imgPath){
        Bitmap bmp = BitmapUtils.decodeUri(getContext(), Uri.fromFile(new File(imgPath)));
        if(bmp != null) {
            ScanApplication.setOrgBitmap(bmp);                   //Original From Camera Capture
            ScanApplication.setBitmap(bmp);                          //Bitmap For Crop
            ScanApplication.setImagePath(imgPath);
            bmp.recycle();
        }
    }

    /**
     * An empty batch returns without writing anything. Otherwise a new parent document copies the
     * first page's path, date, thumbnail, crop points and flags so the list can show it.
     */
    void insertBatchData(List<Document> arr){
        if(arr.size() < 1) return;

        long date = new Date().getTime();
        String fileName = "New File "+StringHelper.getDateFromMills(date);
        Document frontDoc = new Document("");
        frontDoc.name = fileName;
        frontDoc.path = arr.get(0).path;
        frontDoc.date = arr.get(0).date;
        frontDoc.thumb = arr.get(0).thumb;
        frontDoc.cropPoints = arr.get(0).cropPoints;
        frontDoc.isNew = arr.get(0).isNew;
        frontDoc.isSingle = arr.get(0).isSingle;
        frontDoc.imgPath = arr.get(0).imgPath;

        // Each page points at frontDoc.uid and is stored before frontDoc itself; then the parent
        // opens in GridModeActivity.
        for(int i=0; i<arr.size();i++){
            arr.get(i).parent = frontDoc.uid;
            DBManager.getInstance().addDocument(arr.get(i));
        }
        DBManager.getInstance().addDocument(frontDoc);

        openNewDocument(frontDoc.uid, frontDoc.name);
    }

    /**
     * Reloads only after some activity returned a result, then re-evaluates the empty state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(m_bActivityChanged){
            loadDB(m_filter);
            m_adapter.notifyDataSetChanged();
            m_bActivityChanged = false;
        }

        if (m_arrData.size() > 0) {
            ivEmptyBG.setVisibility(View.INVISIBLE);
            tvStartScan.setVisibility(View.INVISIBLE);
            m_bAnimate = false;
            removeAlphaAnimation(m_btnCamera);
        } else {
            ivEmptyBG.setVisibility(View.VISIBLE);
            tvStartScan.setVisibility(View.VISIBLE);

            // Unlike initUI and onRemoveClick, this starts the pulse only if it is not already
            // running, so returning to the screen does not create a second animator.
            if (!m_bAnimate) {
                m_bAnimate = true;
                setAlphaAnimation(m_btnCamera);
            }
        }
    }

    /**
     * Same naming rules as goToCropActivity, but the image path comes from m_cameraPicUri. Any
     * status other than SUCCESS shows a toast and stays on the list.
     */
    private void handleLoadedImage(PixLoadStatus pixLoadStatus) {
        dismissLoadingImageProgressDialog();
        if (pixLoadStatus == PixLoadStatus.SUCCESS) {
            int num = DBManager.getInstance().getTodayDocuments("");
            long date = new Date().getTime();
            String filename = "New File " + StringHelper.getDateFromMills(date);
            if (num > 0) filename += " (" + num + ")";

            Intent actionIntent = new Intent(getActivity(), CropActivity.class);

            Document curDocument = new Document("");
            curDocument.isNew = true;
            curDocument.name = filename;
            curDocument.imgPath = m_cameraPicUri.getPath();

            actionIntent.putExtra("document", curDocument);
            startActivityForResult(actionIntent, Constant.REQUEST_CROP);
        } else {
            Toast.makeText(getActivity(), "Image Load Fail. Try capture again... ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new dialog is made on every call and stored in m_dlgProgress, replacing any earlier
     * reference.
     */
    private void showLoadingImageProgressDialog() {
        m_dlgProgress = new ProgressDialog(context);
        m_dlgProgress.setMessage("Image Loading....");
        m_dlgProgress.show();
    }

    private void dismissLoadingImageProgressDialog() {
        m_dlgProgress.dismiss();
    }

    /**
     * Stops the shared pulse: m_bAnimate is cleared first so the end listener cannot restart it,
     * then the animator is cancelled, its listeners removed and the static reference dropped.
     * Because the field is static, this stops the pulse for every instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        m_bAnimate = false;
        m_btnCamera.clearAnimation();
        m_btnCamera.animate().cancel();

        if (mAnimationSet != null) {
            mAnimationSet.cancel();
            mAnimationSet.removeAllListeners();
            mAnimationSet = null;
        }
        mAnimationSet = null;
    }

    /**
     * Builds one 2000 ms pulse cycle on the view and starts it; the end listener repeats it while
     * m_bAnimate is true.
     */
    public static void setAlphaAnimation(final View v) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(v, "alpha", 1f, .5f);
        fadeOut.setDuration(1000);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v, "alpha", .5f, 1f);
        fadeIn.setDuration(1000);

        mAnimationSet = new AnimatorSet();
        // after(fadeIn) means fadeIn (0.5 to 1) runs first and fadeOut (1 to 0.5) follows, so each
        // cycle ends at half opacity.
        mAnimationSet.play(fadeOut).after(fadeIn);

        // The listener restarts whatever set the static field holds when it fires, not necessarily
        // the set it was added to; a StackOverflowError thrown during the restart is caught and
        // the loop simply stops.
        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                try {
                    if (m_bAnimate) {
                        mAnimationSet.start();
                    }
                } catch (StackOverflowError e) {

                }
            }
        });
        mAnimationSet.start();
    }

    /**
     * Callers clear m_bAnimate first so the pulse loop ends. This then cancels the running cycle
     * and resets the view on the UI thread, because that cycle would leave the button at 0.5.
     */
    public void removeAlphaAnimation(final View v) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v.clearAnimation();
                if (mAnimationSet != null) mAnimationSet.cancel();

                if (Util.canCancelAnimation()) {
                    v.animate().cancel();
                }

                v.setAlpha(1f);
            }
        });
    }

    /**
     * The dialog reports the chosen order through this fragment's onCretedDateUp, onCretedDateDown
     * and onNameA2Z callbacks.
     */
    public void showSortDialog() {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.sort_listview, null);
        final SortDialog dlgSort = new SortDialog(context, contentView, this);
        dlgSort.show();
    }



    /**
     * Counts selected rows with a full scan of m_arrData; selection lives only on the Document
     * objects, not in a separate set.
     */
    public int getSelectedCount(){
        int cnt = 0;
        for (int i=0; i<m_arrData.size(); i++){
            if(m_arrData.get(i).isSelected) cnt ++;
        }
        return cnt;
    }

    public boolean isMultiMode(){
        return m_bMultiMode;
    }

    /**
     * Spinner adapter with two row layouts: a compact one for the toolbar and another for the
     * drop-down list, told apart by view tags.
     */
    private class FilterSpinnerAdapter extends BaseAdapter {

        private List<String> mItems= new ArrayList<String>();

        public FilterSpinnerAdapter(){}

        public void clear(){
            mItems.clear();
        }

        public void addItem(String item){
            mItems.add(item);
        }

        public void addItems(List<String> items){
            mItems.addAll(items);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            // A recycled view is reused only if its tag is "DROPDOWN"; a null view or one of the
            // other kind is inflated fresh and tagged.
            if(view == null || !view.getTag().toString().equals("DROPDOWN")){
                view = LayoutInflater.from(context).inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
                view.setTag("DROPDOWN");
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getTitle(position));

            return view;
        }

        /**
         * Mirrors getDropDownView with the "NON_DROPDOWN" tag and the toolbar item layout.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if(view == null || !view.getTag().toString().equals("NON_DROPDOWN")){
                view = LayoutInflater.from(context).inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
                view.setTag("NON_DROPDOWN");
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getTitle(position));
            return view;
        }

        /**
         * Out-of-range positions yield an empty title instead of throwing.
         */
        private String getTitle(int position){
            return position >= 0 && position < mItems.size() ? mItems.get(position) : "";
        }
    }
}
