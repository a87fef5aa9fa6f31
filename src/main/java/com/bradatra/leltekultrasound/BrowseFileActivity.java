/*
 * Lets the user pick one app folder through the Storage Access Framework, browse its folders,
 * preview images and choose one to import. onCreate registers a tree picker, then checks the
 * folder URI stored in shared preferences; a valid stored folder is listed at once, otherwise a
 * dialog launches the picker. pickedDir is the folder being worked on, txvPathPickedDir the one
 * last shown, and defaultPickedDir the picked root that back returns to. The three lists
 * theNamesOfFiles, intImages and canBrowse are filled together by RefreshListView and read by
 * position in CustomList. The import icon on a file row reads the image and its text or JSON
 * companion into Probe fields, then finishes.
 */
package com.bradatra.leltekultrasound;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bradatra.leltekultrasound.animation.ICallbackAnimation;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.ScreenSplitHelper;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowseFileActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Shared-preferences key for the picked tree URI string; the picker callback writes it and
     * checkDocumentsPermissionOrRequest reads it, both from the file named after the package plus
     * "_preferences".
     */
    private static final String IMPORT_PERSISTED_DOCUMENT_URI = "import_persisted_document_uri";

    public File dir;
    public Spinner spin;
    public DocumentFile pickedDir;
    public TextView txtPath;
    public ListView lst_Folder;
    private Toolbar activity_browse_toolbar;
    public CustomList customList;
    View BrowseBack, imageBrowseLastPage;
    private ImageView BrowseSearch, SearchBrowseCancel, SearchBrowseConfirm;
    private EditText EdBrowseSearchByMRN;
    private TextView SelectBrowseFile;
    /**
     * theNamesOfFiles is filled in step with intImages and canBrowse, so index i in each list
     * describes the same child document.
     */
    public ArrayList<String> theNamesOfFiles, strSelected, outputBrowseFiles;
    /**
     * canBrowse holds View visibility constants for the row's import icon: VISIBLE for files, GONE
     * for folders and for entries that are neither.
     */
    public ArrayList<Integer> intImages, canBrowse, intBrowseSelected;
    public final String[] EXTERNAL_PERMS =
            {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            };
    /**
     * Request code passed to requestPermissions for the storage permissions.
     */
    public final int EXTERNAL_REQUEST = 138;
    private MenuItem gMenuItem;
    private FrameLayout mFrameBGD, mFrameCover, mFramePhoto;
    private ImageView mImgCover, mImgClose;
    private Toast mToast = null;
    /**
     * The folder whose path is on screen, set only by setPath; onStart and the row-click handler
     * copy it back into pickedDir after pickedDir has pointed at a file.
     */
    public DocumentFile txvPathPickedDir;
    private int gTotal_select_count = 0;
    /**
     * The file whose preview is open; non-null only between a preview opening and close().
     */
    public DocumentFile intentPickedDir;
    private boolean mIsMultipleChoiceMode;
    private boolean isBrowse = false;

    private boolean isNormalDualScreen = false;

    /**
     * The last folder tapped in the list, not the subfolder listed after it; the import icon
     * passes it to the ScreenSplitHelper readers.
     */
    public DocumentFile pickedMRNDir;
    /**
     * Root of the picked tree; back and the last-page button reset pickedDir to it.
     */
    public DocumentFile defaultPickedDir;

    private ActivityResultLauncher<Intent> documentPickerLauncher;
    private Handler mHandler = new Handler();

    /**
     * Returns true only if the write permission is already granted; otherwise it asks for both
     * permissions and returns false without waiting for the answer.
     */
    public boolean requestForExternalStoragePermission()
    {
        if (!canAccessExternalSd())
        {
            requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            return false;
        }
        else return true;
    }

    /**
     * Only the write permission is checked, not the read one.
     */
    public boolean canAccessExternalSd()
    {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm)
    {
        return (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browse_file);

        Intent intent = getIntent();
        // NormalDualScreen decides which subfolder DropDirPath steps into: DualScreenImportImage
        // when true, ImportImage otherwise.
        isBrowse = intent.getBooleanExtra("IsBrowseFile", false);
        isNormalDualScreen = intent.getBooleanExtra("NormalDualScreen", false);

        requestForExternalStoragePermission();

        theNamesOfFiles = new ArrayList<String>();
        intImages = new ArrayList<Integer>();
        canBrowse = new ArrayList<Integer>();
        strSelected = new ArrayList<String>();
        intBrowseSelected = new ArrayList<Integer>();
        outputBrowseFiles = new ArrayList<String>();

        lst_Folder =  findViewById(R.id.lvBrowseList);
        txtPath =  findViewById(R.id.txvBrowsePath);
        BrowseBack = findViewById(R.id.BrowseBack);
        UiHelper.Companion.adaptTopbar(BrowseBack);
        imageBrowseLastPage = findViewById(R.id.imageBrowseLastPage);
        activity_browse_toolbar = findViewById(R.id.activity_browse_toolbar);

        BrowseSearch = findViewById(R.id.BrowseSearch);
        SearchBrowseCancel = findViewById(R.id.SearchBrowseCancel);
        SearchBrowseConfirm = findViewById(R.id.SearchBrowseConfirm);
        EdBrowseSearchByMRN = findViewById(R.id.EdBrowseSearchByMRN);
        SelectBrowseFile = findViewById(R.id.SelectBrowseFile);

        mFrameBGD = findViewById(R.id.browse_fl_background);
        mFrameCover = findViewById(R.id.browse_fl_cover);
        mFramePhoto = findViewById(R.id.browse_fl_photoframe);
        mImgCover = findViewById(R.id.browse_iv_cover);
        mImgClose = findViewById(R.id.browse_iv_close);

        // Wires the click listeners before any dialog or picker can open.
        loadLayout();
        // Registered here in onCreate, before the first launch, because
        // checkDocumentsPermissionOrRequest below may show the dialog whose button launches this
        // picker.
        documentPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result ->
                {
                    // A cancelled pick opens the setting dialog again, so the user loops between
                    // dialog and picker until a valid folder is picked or the dialog's back button
                    // finishes the activity.
                    if (result.getResultCode() == RESULT_OK)
                    {
                        Intent data = result.getData();
                        if (data != null)
                        {
                            Uri uri = data.getData();
                            // isDocumentAPPFolder accepts the tree only if its document id ends
                            // with the folder_name string; any other folder counts as a wrong
                            // pick.
                            if(uri != null && isDocumentAPPFolder(uri))
                            {
                                //persist 權限
                                getContentResolver().takePersistableUriPermission(
                                        uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                );

                                //儲存所選資料夾的 URI
                                SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                                // The URI string is stored only after the persisted grant is
                                // taken, so the next onCreate can find both the string and a
                                // matching permission.
                                sp.edit().putString(IMPORT_PERSISTED_DOCUMENT_URI, uri.toString()).apply();

                                DocumentFile selectedDocFile = DocumentFile.fromTreeUri(this, uri);

                                if (selectedDocFile != null && selectedDocFile.exists())
                                {
                                    // Both pointers start at the picked root, which makes it the
                                    // floor for back navigation.
                                    pickedDir = selectedDocFile;
                                    defaultPickedDir = selectedDocFile;
                                    // The lists must be filled before set_Adapter creates the
                                    // adapter that reads them, and setPath records
                                    // txvPathPickedDir so onStart can list this folder again
                                    // later.
                                    RefreshListView(false);
                                    set_Adapter();
                                    setPath();
                                }
                                else
                                {
                                    //若 URI 無效，跳出錯誤訊息
                                    showAccessFailedAlert();
                                }
                            }
                            else
                            {
                                // 若 URI 無效，或不在要求的資料夾，則跳出提示訊息
                                showExternalStoragePermissionSettingDlg();
                            }
                        }
                    }
                    else
                    {
                        showExternalStoragePermissionSettingDlg();
                    }
                }
        );

        // Runs after the launcher exists; on success it lists the stored folder, otherwise it
        // shows the dialog that leads to the picker.
        checkDocumentsPermissionOrRequest();

        // Replaces the process VM policy with one built with no checks enabled, so no VM-policy
        // violations are detected from here on.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        lst_Folder.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    if (pickedDir != null)
                    {
                        // listFiles() is evaluated once on the folder as it was, so reassigning
                        // pickedDir inside the loop does not change what is scanned; with
                        // duplicate names the last match wins, and with no match pickedDir stays
                        // on the current folder.
                        for (DocumentFile docFile : pickedDir.listFiles())
                        {
                            if (theNamesOfFiles.get(position).equals(docFile.getName()))
                            {
                                pickedDir = docFile;
                            }
                        }
                        // pickedDir may now be a file; only a folder becomes the import source
                        // folder.
                        if(pickedDir.isDirectory()){
                            pickedMRNDir = pickedDir;
                        }
                    }

                    // A file passes through unchanged; a folder is replaced by its ImportImage or
                    // DualScreenImportImage child, or by null if that child is missing. A null
                    // pickedDir here throws and the catch below shows it as a toast.
                    pickedDir = DropDirPath();

                    if (pickedDir != null && pickedDir.isDirectory())
                    {
                        RefreshListView(false);
                        RefreshAdapter();
                        setPath();
                    }
                    else
                    {
                        if(pickedDir != null && pickedDir.exists())
                        {
                            mFrameBGD.setVisibility(View.VISIBLE);
                            mFrameBGD.setVisibility(View.VISIBLE);
                            mFrameCover.setVisibility(View.VISIBLE);

                            // Glide loads the content URI of the tapped file into the cover image.
                            GlideApp
                                    .with(BrowseFileActivity.this)
                                    .load(pickedDir.getUri())
                                    .into(mImgCover);

                            // Background fades to 0.6 while cover and frame grow from half size
                            // and half alpha to full over 200 ms.
                            animatePhotoFrameEnter(
                                    mFrameBGD,
                                    mImgCover,
                                    mFramePhoto);

                            // Kept so a tap on the photo frame can open the file in a viewer.
                            intentPickedDir = pickedDir;
                        }
                        else
                        {
                            CommonUtils.showToast(BrowseFileActivity.this, "The directory is empty.", Toast.LENGTH_SHORT);
                        }

                        // Restores the folder on screen, since pickedDir was pointing at a file or
                        // at null; the list itself is not rebuilt here.
                        pickedDir = txvPathPickedDir;
                    }
                } catch (Exception e)
                {
                    // Any failure during the click, including a null folder reaching DropDirPath,
                    // ends here as a long toast with the exception text.
                    CommonUtils.showToast(getApplicationContext(), e.toString(), Toast.LENGTH_LONG);
                }
            }
        });

        Brightness.setLelBrightnessMax(this);
        CommonUtils.IsApiLevel30AlertChecked(this);
    }

    private void loadLayout()
    {
        BrowseBack.setOnClickListener(this);
        imageBrowseLastPage.setOnClickListener(this);
        BrowseSearch.setOnClickListener(this);
        SearchBrowseCancel.setOnClickListener(this);
        SearchBrowseConfirm.setOnClickListener(this);

        mFrameBGD.setOnClickListener(this);
        mFramePhoto.setOnClickListener(this);
        mImgClose.setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Resets pickedDir to the folder last shown and lists it again, so returning from a viewer
        // or picker does not leave pickedDir pointing at a file. On the first start, without a
        // valid stored folder, txvPathPickedDir is null and nothing is listed.
        pickedDir = txvPathPickedDir;

        if (pickedDir != null)
        {
            RefreshListView(false);
            // RefreshAdapter assumes set_Adapter has run; txvPathPickedDir is only non-null after
            // setPath, and both setup paths call set_Adapter before setPath.
            RefreshAdapter();
            setPath();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final String tag = getClass().getSimpleName();
        TraceInfo4Debug.printCurrentActivityAndLine(tag);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.BrowseBack:
                finish();
                break;
            // Leaves search mode and restores the title bar without filtering; the typed text
            // stays in the hidden field but the next unfiltered refresh ignores it.
            case R.id.SearchBrowseCancel:
                BrowseSearch.setVisibility(View.VISIBLE);
                SearchBrowseCancel.setVisibility(View.GONE);
                SearchBrowseConfirm.setVisibility(View.INVISIBLE);
                EdBrowseSearchByMRN.setVisibility(View.INVISIBLE);
                BrowseBack.setVisibility(View.VISIBLE);
                SelectBrowseFile.setText(R.string.import_title);
                // The keyboard is shown and then hidden at once using the clicked view's window
                // token, which closes it.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.SearchBrowseConfirm:
                BrowseSearch.setVisibility(View.VISIBLE);
                SearchBrowseCancel.setVisibility(View.GONE);
                SearchBrowseConfirm.setVisibility(View.INVISIBLE);
                EdBrowseSearchByMRN.setVisibility(View.INVISIBLE);
                BrowseBack.setVisibility(View.VISIBLE);
                SelectBrowseFile.setText(R.string.import_title);
                InputMethodManager inputMethodManager2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager2.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                inputMethodManager2.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Rebuilds the list of the current folder keeping only names that contain the
                // typed text; the match is case-sensitive and empty text keeps every name.
                if (pickedDir != null)
                {
                    RefreshListView(true);
                    RefreshAdapter();
                    setPath();
                }
                break;
            case R.id.BrowseSearch:
                BrowseSearch.setVisibility(View.GONE);
                SearchBrowseCancel.setVisibility(View.VISIBLE);
                SearchBrowseConfirm.setVisibility(View.VISIBLE);
                // The search text is cleared only when search mode opens.
                EdBrowseSearchByMRN.setText("");
                EdBrowseSearchByMRN.setVisibility(View.VISIBLE);
                BrowseBack.setVisibility(View.INVISIBLE);
                SelectBrowseFile.setText(R.string.text_search);
                break;
            case R.id.browse_fl_photoframe:
                {
                    // intentPickedDir is set only when a preview opens and is cleared as close()
                    // starts, so a tap on the frame during the close animation opens nothing.
                    if (intentPickedDir == null) break;
                    Uri uri = intentPickedDir.getUri();

                    // The action set here is replaced by ACTION_VIEW on the next line, so the
                    // intent views the file.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setAction(Intent.ACTION_VIEW);
                    // The read grant lets the receiving viewer open the content URI; setFlags
                    // replaces any earlier flags.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The MIME type comes from the document provider, so the system can pick a
                    // matching viewer.
                    intent.setDataAndType(uri,  intentPickedDir.getType());

                    startActivity(intent);
                }
                break;
            case R.id.browse_fl_background:
            case R.id.browse_iv_close:
                close();
                break;
            case R.id.imageBrowseLastPage:
                if(!mIsMultipleChoiceMode && pickedDir != null)
                {
                    // This jumps straight to the root folder rather than one level up. At the
                    // root, it only reloads the list and shows a toast. With no folder open (the
                    // stored one could not be reached), it does nothing.
                    if (!pickedDir.equals(defaultPickedDir))
                    {
                        pickedDir = defaultPickedDir;
                        ShowFile();
                    }
                    else
                    {
                        ShowFile();
                        CommonUtils.showToast(getApplicationContext(), "Root directory", Toast.LENGTH_SHORT);
                    }
                }
                break;
        }
    }

    public void close()
    {
        // Cleared before the exit animation starts, so frame taps during the animation open
        // nothing.
        intentPickedDir = null;

        animatePhotoFrameExit(
                mFrameBGD,
                mImgCover,
                mFramePhoto,
                () ->
                {
                    // Runs only when the photo frame's exit animation ends; the views stay visible
                    // but fade to zero alpha until then.
                    mFrameBGD.setVisibility(View.GONE);
                    mFrameCover.setVisibility(View.GONE);
                }
        );
    }

    public void animatePhotoFrameEnter(View background, View cover, View photoFrame)
    {
        background.setAlpha(0f);
        // Goes to 0.6 rather than 1, so the list stays partly visible behind the preview.
        background.animate().alpha(0.6f)
                .setDuration(200)
                .start();

        cover.setAlpha(0.5f);
        cover.setScaleX(0.5f);
        cover.setScaleY(0.5f);
        cover.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(200)
                .start();

        photoFrame.setAlpha(0.5f);
        photoFrame.setScaleX(0.5f);
        photoFrame.setScaleY(0.5f);
        photoFrame.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(200)
                .start();
    }

    /**
     * Reverses animatePhotoFrameEnter: all three views fade out, and cover and frame shrink to
     * half size, over the same 200 ms.
     */
    public void animatePhotoFrameExit(final View background, final View cover, final View photoFrame, final ICallbackAnimation callback)
    {
        background.animate()
                .alpha(0f)
                .setDuration(200)
                .start();

        cover.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0f)
                .setDuration(200)
                .start();

        // Only this animation carries the listener; since all three share one duration,
        // callback.end() fires once, after the frame, when the others are also done.
        photoFrame.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        callback.end();
                        // ViewPropertyAnimator keeps its listener for later animations on the same
                        // view, so without this the next enter animation on the frame would call
                        // this callback again when it ends.
                        photoFrame.animate().setListener(null);
                    }
                })
                .start();
    }

    @Override
    public void onBackPressed()
    {
        // onKeyDown hands back here only while the preview is showing, which back closes, or
        // when no folder is open, where back leaves the activity.
        if(mFrameBGD.getVisibility() == View.VISIBLE)
        {
            close();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // While the preview is showing, or with no folder open (the stored one could not
                // be reached), back goes on to onBackPressed. Otherwise back from a subfolder
                // returns to the root folder, and at the root it stays with a toast.
                if (mFrameBGD.getVisibility() == View.VISIBLE || pickedDir == null) break;
                if (!pickedDir.equals(defaultPickedDir))
                {
                    pickedDir = defaultPickedDir;
                    ShowFile();
                }
                else
                {
                    ShowFile();
                    CommonUtils.showToast(getApplicationContext(), "Root directory", Toast.LENGTH_SHORT);
                }
                // Consumes the key so onBackPressed is not reached while a folder is open.
                return (true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the three parallel lists from pickedDir's children, skipping entries with no name
     * and, when isSearch is true, names that do not contain the search text. Every exception is
     * swallowed, so a null pickedDir leaves the lists empty. Example: a folder with scan1.jpg and
     * a subfolder A gives a file icon with a visible import icon, then a folder icon with a hidden
     * one, in provider order.
     */
    public void RefreshListView(boolean isSearch)
    {
        try
        {
            theNamesOfFiles.clear();
            intImages.clear();
            outputBrowseFiles.clear();
            canBrowse.clear();

            // Read even when not searching, but used only when isSearch is true.
            String searchMRN = EdBrowseSearchByMRN.getText().toString();

            ArrayList<DocumentFile> obj = new ArrayList<>();
            for (DocumentFile file : pickedDir.listFiles())
            {
                obj.add(file);
            }

            for (int i = 0; i < obj.size(); ++i)
            {
                String name = obj.get(i).getName();
                if(name == null)
                {
                    continue;
                }

                // String.contains with the search text; for example, "12" keeps "MRN123" and drops
                // "MRN45".
                if (isSearch && !name.contains(searchMRN))
                {
                    continue;
                }

                theNamesOfFiles.add(name);

                if (obj.get(i).isDirectory())
                {
                    intImages.add(R.drawable.ic_folder_black_24dp);
                    canBrowse.add(View.GONE);
                }
                else if(obj.get(i).isFile())
                {
                    intImages.add(R.drawable.ic_description_black_24dp);
                    canBrowse.add(View.VISIBLE);
                }
                else
                {
                    intImages.add(R.drawable.ic_description_black_24dp);
                    canBrowse.add(View.GONE);
                }
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Creates the adapter over the shared lists; this must run once before RefreshAdapter, which
     * would otherwise get a null adapter.
     */
    public void set_Adapter()
    {
        customList = new CustomList();
        lst_Folder.setAdapter(customList);
    }

    public void RefreshAdapter()
    {
        customList.notifyDataSetChanged();
    }

    /**
     * Records the folder being shown and puts a readable path for it in the path bar; pickedDir
     * must not be null here.
     */
    public void setPath()
    {
        txvPathPickedDir = pickedDir;
        txtPath.setText(getReadablePathFromSAFUri(pickedDir.getUri()));
    }

    /**
     * Relists the current folder, and toasts any exception instead of throwing it.
     */
    public void ShowFile()
    {
        try
        {
            if (pickedDir != null)
            {
                RefreshListView(false);
                RefreshAdapter();
                setPath();
            }
        } catch (Exception e)
        {
            CommonUtils.showToast(getApplicationContext(), e.toString(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Reads the activity's parallel lists directly, so it reflects whatever RefreshListView last
     * built once notified.
     */
    public class CustomList extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // intImages gets one entry per listed name, so its size matches the other two lists.
            return intImages.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return arg0;
        }

        public View getView(final int position, View arg1, ViewGroup arg2)
        {
            // A new row is inflated on every call; the recycled view is not used.
            View row = getLayoutInflater().inflate(R.layout.dicom_send_list, null);

            ImageView ItemIcon = (ImageView) row.findViewById(R.id.ItemIcon);
            TextView ItemName = (TextView) row.findViewById(R.id.ItemName);
            ImageView ItemBrowse = (ImageView) row.findViewById(R.id.ItemBrowse);

            // The visibility value from canBrowse shows the import icon only on file rows.
            ItemIcon.setImageResource(intImages.get(position));
            ItemName.setText(theNamesOfFiles.get(position));
            ItemBrowse.setVisibility(canBrowse.get(position));

            ItemBrowse.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The image is read from pickedMRNDir, the last folder tapped, under the
                    // listed name, and stored in a static Probe field for the screen that opened
                    // this activity.
                    Probe.screenSplitImportImg = ScreenSplitHelper.readImgFromDocumentFile(BrowseFileActivity.this, pickedMRNDir, theNamesOfFiles.get(position));
                    String fileName = theNamesOfFiles.get(position);

                    if (ScreenSplitHelper.mFolderType == 0)
                    {
                        // replace changes every "jpg" in the name, not only the extension:
                        // "scan1.jpg" becomes "scan1.txt". A folder type of 0 selects the text
                        // reader; any other value selects the JSON reader with a .json name.
                        fileName = fileName.replace("jpg", "txt");
                        Probe.screenSplitImportText = ScreenSplitHelper.readTextFromDocumentFile(BrowseFileActivity.this, DeviceConnActivity.uniqueProbe, pickedMRNDir, fileName);
                    }
                    else
                    {
                        fileName = fileName.replace("jpg", "json");
                        Probe.screenSplitImportJsonText = ScreenSplitHelper.readJsonTextFromDocumentFile(BrowseFileActivity.this, DeviceConnActivity.uniqueProbe, pickedMRNDir, fileName);
                    }

                    // Results travel only through the Probe fields; no result intent is set before
                    // finishing.
                    BrowseFileActivity.this.finish();
                }
            });

            return row;
        }
    }

    /**
     * Walks up parent links from pickedDir until it reaches defaultPickedDir, counting the steps,
     * and returns pickedDir's parent only when exactly three steps were taken; any other count, or
     * a null pickedDir, gives null. Example: root/A/B/C counts 3 and returns B; root/A counts 1
     * and returns null.
     */
    private DocumentFile TrimDirPath()
    {
        DocumentFile tmpPickedDir = pickedDir;
        int trimCount = 0;

        // 一直往上追溯，直到到達預設的根目錄
        while (tmpPickedDir != null && !isSameDocument(tmpPickedDir, defaultPickedDir))
        {
            tmpPickedDir = tmpPickedDir.getParentFile();
            // When getParentFile gives null the walk stops without counting that step, so a chain
            // that never reaches the root only gives three if three parents were found.
            if (tmpPickedDir == null)
            {
                // 無法再取 parent，表示可能到系統根目錄或已無法繼續
                Log.e("SAF", "無法取得 parentFile，可能已到達根目錄或系統限制");
                break;
            }
            trimCount++;
        }
        if (trimCount == 3 && pickedDir != null)
        {
            return pickedDir.getParentFile();
        }
        else
        {
            return null;
        }
    }

    /**
     * Two documents match when their URI strings are equal; null on either side never matches.
     */
    private boolean isSameDocument(DocumentFile a, DocumentFile b)
    {
        if (a == null || b == null) return false;
        return a.getUri().toString().equals(b.getUri().toString());
    }

    /**
     * A file is returned unchanged. A folder is searched for a direct child with the exact target
     * name, and only a folder child is returned; otherwise the result is null, which the click
     * handler turns into the "empty" toast. pickedDir must not be null.
     */
    private DocumentFile DropDirPath()
    {
        DocumentFile tmpPickedDir = pickedDir;

        if(!tmpPickedDir.isDirectory())
        {
            return tmpPickedDir;
        }

        final String FOLDER_TARGET_1 = "ImportImage";
        final String FOLDER_TARGET_2 = "DualScreenImportImage";

        // Example: with NormalDualScreen true, a tap on folder MRN001 lists
        // MRN001/DualScreenImportImage.
        String folderTarget = isNormalDualScreen ? FOLDER_TARGET_2 : FOLDER_TARGET_1;

        DocumentFile targetChild = null;

        for (DocumentFile file : tmpPickedDir.listFiles())
        {
            if (folderTarget.equals(file.getName()))
            {
                targetChild = file;
                break;
            }
        }

        if(targetChild != null && targetChild.isDirectory())
        {
            return targetChild;
        }
        else
        {
            return null;
        }
    }

    /**
     * Accepts the stored URI only when a persisted grant with the same URI and read access exists,
     * the tree id ends with folder_name, and the folder still exists; a folder that no longer
     * exists gives the failure alert, every other failure gives the setting dialog.
     */
    private void checkDocumentsPermissionOrRequest()
    {
        SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        String persistedUriStr = sp.getString(IMPORT_PERSISTED_DOCUMENT_URI, null);

        // 無儲存，直接跳出設定資料夾權限提示訊息
        if (persistedUriStr == null)
        {
            showExternalStoragePermissionSettingDlg();
            return;
        }

        try
        {
            Uri uri = Uri.parse(persistedUriStr);
            // Grants taken by takePersistableUriPermission stay after restarts, so this list is
            // where a past pick shows up.
            List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
            boolean isValidPersist = false;
            for (UriPermission p : persistedUriPermissions)
            {
                // 正常情況有對應的權限
                if (p.getUri().equals(uri) && p.isReadPermission())
                {
                    isValidPersist = true;
                    break;
                }
            }

            if (isValidPersist)
            {
                if(isDocumentAPPFolder(uri))
                {
                    DocumentFile selectedDocFile = DocumentFile.fromTreeUri(this, uri);
                    if (selectedDocFile != null && selectedDocFile.exists())
                    {
                        // 若 URI 有效，更新 defaultPickedDir 並繼續應用程式執行流程
                        pickedDir = selectedDocFile;
                        defaultPickedDir = selectedDocFile;
                        RefreshListView(false);
                        set_Adapter();
                        setPath();
                    }
                    else
                    {
                        //若 URI 無效，跳出錯誤訊息
                        showAccessFailedAlert();
                    }
                }
                else
                {
                    showExternalStoragePermissionSettingDlg();
                }
            }
            else
            {
                showExternalStoragePermissionSettingDlg();
            }
        }
        catch (Exception e)
        {
            // 若 URI 解析或存取失敗，跳出提示訊息
            showExternalStoragePermissionSettingDlg();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must either open the tree picker or leave the
     * activity.
     */
    private void showExternalStoragePermissionSettingDlg()
    {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.import_permission_alert_title))
            .setMessage(getString(R.string.import_permission_alert_message, getString(R.string.folder_name)))
            .setCancelable(false)
            .setPositiveButton
            (
                getString(R.string.import_permission_alert_next),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 開啟目錄選擇器
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // The persistable flag lets the picker result be passed to
                        // takePersistableUriPermission in the launcher callback.
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intent.addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );

                        documentPickerLauncher.launch(intent);
                    }
                }
            )
            .setNegativeButton
            (
                getString(R.string.import_permission_alert_back),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 使用者不選，關閉此頁
                        finish();
                        return;
                    }
                }
            )
            .create()
            .show();
    }

    /**
     * Only dismisses; the activity stays open with no folder, where back leaves and the list stays
     * empty.
     */
    void showAccessFailedAlert()
    {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.import_permission_alert_failed))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Compares the end of the tree's document id with the folder_name string; a folder whose name
     * merely ends with it also passes. getTreeDocumentId throws on a URI that is not a tree URI.
     */
    private boolean isDocumentAPPFolder(Uri uri)
    {
        String docId = DocumentsContract.getTreeDocumentId(uri);
        Log.d("LesonoDEBUG", "docId "+ docId);
        if (docId != null && docId.endsWith(getString(R.string.folder_name)))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a display path from the document URI's decoded path segments. Example: segments tree,
     * primary:X, document, primary:X/Y give "/storage/emulated/0/X/Y". The volume prefix before
     * the colon is dropped whatever the volume, and a URI without a "document" segment gives null.
     */
    @Nullable
    private static String getReadablePathFromSAFUri(@Nullable Uri uri)
    {
        if (uri == null) return null;

        // 針對常見的外部儲存體：如 primary:Download/xxx
        List<String> paths = uri.getPathSegments();

        // 取 "document" 之後的段落，去掉冒號前的儲存區前綴
        int docIndex = paths.indexOf("document");
        if (docIndex != -1 && docIndex + 1 < paths.size())
        {
            String rawPath = paths.get(docIndex + 1);  // "primary:Download/xxx/MRN"
            int colonIndex = rawPath.indexOf(':');
            String subPath = (colonIndex != -1) ? rawPath.substring(colonIndex + 1) : rawPath;
            return "/storage/emulated/0/" + subPath;
        }

        return null;
    }
}
