/*
 * Shows images from MediaStoreManager in a two-column grid, with handling for storage permission
 * and a delete mode. The activity registers as a manager listener in onResume and unregisters in
 * onPause, so callbacks reach it only while it is resumed. Loading goes through loadImages, which
 * asks either for the image list or for permission. The manager's callbacks then refresh the
 * adapter and the placeholder views. Tapping an image opens ImageShowActivity through a result
 * launcher, and an OK result reloads the list.
 */
package com.galsanex.screenshot.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsanex.baseandroidlib.base.BasePresenter;
import com.galsanex.baseandroidlib.base.activity.ToolbarActivity;
import com.galsanex.screenshot.Const;
import com.galsanex.screenshot.R;
import com.galsanex.screenshot.gallery.adapter.ImageAdapter;
import com.galsanex.screenshot.imageshow.ImageShowActivity;
import com.galsanex.screenshot.managers.MediaStoreManager;

import java.util.List;

public class GalleryActivity extends ToolbarActivity<BasePresenter> implements ImageAdapter.ImageAdapterListener, MediaStoreManager.Listener, MediaStoreManager.PermissionListener, View.OnClickListener {

    private RecyclerView vGalleryList;
    private ImageView vBox;
    private TextView vClickToAllow, vEmpty;
    private ImageAdapter mImageAdapter;
    private ActivityResultLauncher<Intent> mImageShowLauncher;
    private MenuItem menuSelectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launchers must be registered before the activity is started. Only RESULT_OK reloads; any
        // other result leaves the grid unchanged.
        mImageShowLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) loadImages();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These are paired with the removals in onPause, so manager callbacks arrive only while
        // this activity is resumed.
        MediaStoreManager.getInstance().addListener(this);
        MediaStoreManager.getInstance().addPermissionListener(this);

        showNoPermissionViews(MediaStoreManager.getInstance().isGrantStoragePermission(this), false);
        // Without permission, nothing is requested on resume. The prompt comes only from
        // loadImages, for example after a tap on the allow text.
        if (MediaStoreManager.getInstance().isGrantStoragePermission(this)) {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        MediaStoreManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is forwarded; resultCode and data are not passed on.
        MediaStoreManager.getInstance().onActivityResult(this, requestCode);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MediaStoreManager.getInstance().removeListener(this);
        MediaStoreManager.getInstance().removePermissionListener(this);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_gallery;
    }

    @Override
    protected BasePresenter initPresenter() {
        return null;
    }

    @Override
    protected void initToolbar() {
        setToolbarHomeResourceId(R.drawable.ic_back);
        super.initToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);

        menuSelectAll = menu.findItem(R.id.all);
        // Select-all stays hidden until the delete item turns delete mode on.
        menuSelectAll.setVisible(false);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each title is rebuilt as a span over its full length so that it renders white.
            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
            item.setTitle(s);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.all) {
            // If not every item is selected, select all and offer Unselect All; otherwise clear
            // the selection and offer Select All.
            if (!mImageAdapter.isSelectFull()) {
                mImageAdapter.setAll(true);

                SpannableString s = new SpannableString("Unselect All");
                s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                item.setTitle(s);

            } else {
                mImageAdapter.setAll(false);

                SpannableString s = new SpannableString("Select All");
                s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                item.setTitle(s);
            }
        } else if (itemId == R.id.delete) {
            // The delete item is a toggle: the first tap enters delete mode and shows select-all,
            // the second tap leaves it and hides select-all.
            mImageAdapter.setDeleteMode(!mImageAdapter.isDeleteMode());
            menuSelectAll.setVisible(mImageAdapter.isDeleteMode());

            // Leaving delete mode removes the selected images
            if (!mImageAdapter.isDeleteMode()) {
                // The spinner is hidden in onMediaStoreGetListImageStatus, after the delete
                // callback triggers a reload.
                showLoading();
                MediaStoreManager.getInstance().removeImage(this, mImageAdapter.getSelectItem());
            }
        } else if (itemId == android.R.id.home) {
            finish();
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Override
    protected void initUI() {
        setShowHomeButton(true);
        setToolbarId(R.id.toolbar);
        super.initUI();
        initRecyclerView();

        vBox = findViewById(R.id.iv_box);
        vClickToAllow = findViewById(R.id.tv_request_permission);
        // The allow text starts with this activity as its click handler, and onClick reloads.
        // loadImages later replaces that handler with a lambda that requests permission directly.
        vClickToAllow.setOnClickListener(this);
        vEmpty = findViewById(R.id.tv_empty);
    }

    @Override
    public void onMediaStorePermissionStatus(boolean isGrant, boolean isShowPermissionRequest) {
        // isShowPermissionRequest is ignored; a denial only shows the permission placeholder.
        if (isGrant) loadImages();
        else showNoPermissionViews(false, false);
    }

    @Override
    public void onMediaStoreSaveImageStatus(boolean isSuccess, Uri uri, String exceptionMsg) {
        // A non-empty message is toasted even when the save succeeded; only success triggers a
        // reload.
        if (!TextUtils.isEmpty(exceptionMsg)) showToast(exceptionMsg);
        if (isSuccess) loadImages();
    }

    @Override
    public void onMediaStoreGetListImageStatus(boolean isSuccess, List<MediaStoreManager.ImageModel> imageModelList, String exceptionMsg) {
        // The spinner is hidden on failure too. On failure the adapter keeps its previous data and
        // the message is not shown.
        hideLoading();
        if (isSuccess) {
            // An empty list hides the grid and shows the box and the empty text.
            showNoPermissionViews(true, imageModelList.isEmpty());
            mImageAdapter.setData(imageModelList);
        }
    }

    @Override
    public void onMediaStoreDeleteStatus(boolean isSuccess, String exceptionMsg) {
        // Reloads whatever the outcome, so the grid is read again from the store.
        loadImages();
    }

    private void loadImages() {
        boolean isGrantStoragePermission = MediaStoreManager.getInstance().isGrantStoragePermission(this);
        // Shows the grid state before the query returns; the empty-list case is settled only in
        // onMediaStoreGetListImageStatus.
        showNoPermissionViews(isGrantStoragePermission, false);

        vClickToAllow.setOnClickListener(v -> MediaStoreManager.getInstance().requestStoragePermission(this));

        if (isGrantStoragePermission) {
            MediaStoreManager.getInstance().getListImage(this, getString(R.string.app_name));
        } else {
            // Every call made without permission prompts again, including each tap on the allow
            // text.
            MediaStoreManager.getInstance().requestStoragePermission(this);
        }
    }

    private void initRecyclerView() {
        mImageAdapter = new ImageAdapter(this);
        mImageAdapter.setListener(this);

        vGalleryList = findViewById(R.id.rv_gallery);
        vGalleryList.setLayoutManager(new GridLayoutManager(this, 2));
        vGalleryList.setAdapter(mImageAdapter);
    }

    @Override
    public void onImageSelect(MediaStoreManager.ImageModel imageModel) {
        Intent intent = new Intent(this, ImageShowActivity.class);
        // The content URI travels as a string under EXTRA_URI. Launching through the launcher is
        // what lets an OK return reload the grid.
        intent.putExtra(Const.EXTRA_URI, imageModel.getContentUri().toString());
        mImageShowLauncher.launch(intent);
    }

    private void showNoPermissionViews(boolean isGrant, boolean isEmpty) {
        // Not granted shows the allow text and the box. Granted and empty shows the box and the
        // empty text. Granted with items shows only the grid.
        vClickToAllow.setVisibility(isGrant ? View.GONE : View.VISIBLE);

        vGalleryList.setVisibility(isGrant && !isEmpty ? View.VISIBLE : View.GONE);
        vBox.setVisibility(isGrant && !isEmpty ? View.GONE : View.VISIBLE);
        vEmpty.setVisibility(isGrant && isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Reached only from the allow text, and only until loadImages swaps its listener.
        loadImages();
    }
}
