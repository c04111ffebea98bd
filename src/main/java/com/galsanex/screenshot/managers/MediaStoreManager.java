/*
 * Wraps storage permission handling and MediaStore image saving, listing and deletion behind one
 * shared instance that reports results to registered listener sets. For permissions,
 * requestStoragePermission asks for read and write access with request code 3. The host forwards
 * onRequestPermissionsResult and onActivityResult, and the manager either notifies
 * PermissionListeners or shows a dialog leading to the app's settings screen. Each storage
 * operation runs its work inside an RxJava Observable on the computation scheduler and notifies
 * every Listener on the main thread. onDestroy empties both listener sets, drops the dialog and
 * disposes the latest subscription.
 */
package com.galsanex.screenshot.managers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStoreManager {

    /**
     * Created on the first getInstance call with no locking, then returned by every later call for
     * the life of the process.
     */
    private static MediaStoreManager instance;
    /**
     * Holds only the subscription of the most recently started save, list or remove call, since
     * each call replaces it; onDestroy disposes whatever it holds at that moment.
     */
    private Disposable mDisposable;
    /**
     * Being a HashSet, adding the same listener twice registers it once, and the order in which
     * listeners are notified is not defined.
     */
    private Set<PermissionListener> permissionListeners = new HashSet<>();
    private Set<Listener> listeners = new HashSet<>();
    /**
     * Built on the first permission result that needs it and reused until onDestroy sets it back
     * to null.
     */
    private AlertDialog alertDialog;
    /**
     * Used both for the runtime permission request and for the settings-screen launch, so both
     * kinds of result are recognised by this single value.
     */
    private int REQUEST_CODE = 3;

    // some default string
    private String dialogPermissionTitle = "Storage Permission";
    private String dialogPermissionMessage = "Storage permission is require to read/write screenshot. Please go to setting to open permission for this app";
    private String dialogPermissionNegativeButton = "Cancel";
    private String dialogPermissionPositiveButton = "Open Setting";

    public static MediaStoreManager getInstance() {
        if (instance == null) {
            instance = new MediaStoreManager();
        }
        return instance;
    }

    public void addPermissionListener(PermissionListener permissionListener) {
        this.permissionListeners.add(permissionListener);
    }

    public void removePermissionListener(PermissionListener permissionListener) {
        this.permissionListeners.remove(permissionListener);
    }

    /**
     * Returns the live set rather than a copy, so changes made through it change who gets
     * notified.
     */
    public Set<PermissionListener> getPermissionListener() {
        return permissionListeners;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Set<Listener> getListener() {
        return listeners;
    }

    public String getDialogPermissionTitle() {
        return dialogPermissionTitle;
    }

    /**
     * The four dialog texts are read only when the dialog is first built; changing them afterwards
     * has no visible effect until onDestroy discards the built dialog.
     */
    public void setDialogPermissionTitle(String dialogPermissionTitle) {
        this.dialogPermissionTitle = dialogPermissionTitle;
    }

    public String getDialogPermissionMessage() {
        return dialogPermissionMessage;
    }

    public void setDialogPermissionMessage(String dialogPermissionMessage) {
        this.dialogPermissionMessage = dialogPermissionMessage;
    }

    public String getDialogPermissionNegativeButton() {
        return dialogPermissionNegativeButton;
    }

    public void setDialogPermissionNegativeButton(String dialogPermissionNegativeButton) {
        this.dialogPermissionNegativeButton = dialogPermissionNegativeButton;
    }

    public String getDialogPermissionPositiveButton() {
        return dialogPermissionPositiveButton;
    }

    public void setDialogPermissionPositiveButton(String dialogPermissionPositiveButton) {
        this.dialogPermissionPositiveButton = dialogPermissionPositiveButton;
    }

    /**
     * After this no callbacks reach the old listeners, and a dialog that is still showing is
     * cancelled.
     */
    public void onDestroy() {
        listeners.clear();
        permissionListeners.clear();

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.cancel();
            }
            alertDialog = null;
        }

        if ((mDisposable != null) && (!mDisposable.isDisposed())) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * The host activity must forward its permission results here. Results with another request
     * code, or an empty permissions array from a cancelled request, are ignored.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if ((permissions.length != 0) && (requestCode == REQUEST_CODE)) {
            // Starts true, so an empty grantResults array counts as granted and nothing further
            // happens.
            boolean granted = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            if (!granted) {
                boolean needShowDialog = false;
                // Each permission is handled separately, so with both read and write requested,
                // listeners may be notified once per permission. Example: read granted and write
                // denied with a rationale gives one (true, false) call and one (false, false)
                // call.
                for (String permission : permissions) {
                    // The system would show a rationale for this permission, so it is reported as
                    // a plain denial without the dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        for (PermissionListener permissionListener : getPermissionListener()) {
                            permissionListener.onMediaStorePermissionStatus(false, false);
                        }
                    } else if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                        for (PermissionListener permissionListener : getPermissionListener()) {
                            permissionListener.onMediaStorePermissionStatus(true, false);
                        }
                    } else {
                        // Neither a rationale nor a grant applies to this permission, so the route
                        // offered is the dialog pointing to the app settings.
                        needShowDialog = true;
                    }
                }
                if (needShowDialog) {
                    // Reuses an existing dialog, so its title, message and button texts are the
                    // ones in force when it was first built.
                    if (alertDialog == null) {
                        alertDialog = new AlertDialog.Builder(activity)
                                .setTitle(dialogPermissionTitle)
                                .setMessage(dialogPermissionMessage)
                                .setNegativeButton(dialogPermissionNegativeButton, (dialogInterface, i) -> {
                                    for (PermissionListener permissionListener : getPermissionListener()) {
                                        // The negative button is the only place that reports
                                        // isShowingDialog as true.
                                        permissionListener.onMediaStorePermissionStatus(false, true);
                                    }
                                    alertDialog.cancel();
                                }).setPositiveButton(dialogPermissionPositiveButton, (dialog, which) -> {
                                    alertDialog.cancel();
                                    // Opens this app's details page in system settings using the
                                    // same request code, so the return trip arrives through
                                    // onActivityResult.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivityForResult(intent, REQUEST_CODE);
                                }).create();
                    }
                    // Prevents showing the same dialog a second time when another result arrives
                    // while it is still on screen.
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Only a grant is reported; returning from settings without read access notifies nobody.
     */
    public void onActivityResult(Activity activity, int requestCode) {
        if (requestCode == REQUEST_CODE) {
            if (isGrantStoragePermission(activity)) {
                for (PermissionListener permissionListener : getPermissionListener()) {
                    permissionListener.onMediaStorePermissionStatus(true, false);
                }
            }
        }
    }

    /**
     * Below Android M the permission check returns true, so listeners are notified at once without
     * any system prompt.
     */
    public void requestStoragePermission(Activity activity) {
        if (getPermissionListener() == null) {
            Toast.makeText(activity, "Please set permission listener first", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isGrantStoragePermission(activity)) {
            // The answer arrives later in the activity's onRequestPermissionsResult, which must be
            // passed on to this manager.
            activity.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_CODE);
        } else {
            for (PermissionListener permissionListener : getPermissionListener()) {
                permissionListener.onMediaStorePermissionStatus(true, false);
            }
        }
    }

    /**
     * Checks read access alone; on versions before API 23 it returns true without checking
     * anything.
     */
    public boolean isGrantStoragePermission(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Save choose image to Android MediaStore
     *
     * @param context    context of the activity
     * @param inputUri   the uri of a file that needs to be save to media storage
     * @param folder     name of the folder you want to save
     * @param fileName   name of the file
     * @param fileType   file type
     */
    public void saveImage(final Context context, final Uri inputUri, final String folder, final String fileName, final FileType fileType) {
        if (getListener() == null) {
            Toast.makeText(context, "Please set listener first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Emits one Uri and completes. Any exception thrown inside, including the IOExceptions
        // below, reaches the error callback instead.
        mDisposable = Observable.<Uri>create(emitter -> {
            OutputStream out = null;
            InputStream inputStream = null;
            File file = null;
            Uri uri = null;
            try {
                // From Android Q onward the file is created through MediaStore with a relative
                // path. Example: folder Shots, fileName a and JPG give display name a, MIME type
                // image/jpeg and relative path Pictures/Shots.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final ContentResolver resolver = context.getContentResolver();

                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + fileType.getFileExtension());
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder);

                    // insert returns null when the provider cannot create the row, and that case
                    // is turned into an error.
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    if (uri == null) {
                        throw new IOException("Failed to create new MediaStore record.");
                    }

                    out = resolver.openOutputStream(uri);
                } else {
                    // Before Q the file is written directly under the public Pictures directory.
                    // Example: folder Shots, fileName a and JPG give Pictures/Shots/a.jpeg.
                    File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + folder);

                    // mkdir creates a single level. If the directory still does not exist, opening
                    // the output stream throws and the failure goes to the listeners.
                    if (!directory.exists()) {
                        // create sub directory if this one not exist
                        directory.mkdir();
                    }
                    // create a file to write the image data
                    file = new File(directory, fileName + "." + fileType.getFileExtension());
                    out = new FileOutputStream(file);
                }

                // Copies in 1 KB chunks until read reports the end. If the input stream is null,
                // the destination stays empty and success is still reported.
                inputStream = context.getContentResolver().openInputStream(inputUri);
                byte[] buf = new byte[1024];
                int len;

                if (inputStream != null) {
                    while ((len = inputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }

                out.flush();
            } finally {
                // Closes both streams on both the success and the failure path.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (out != null) {
                    out.close();
                }
            }

            // for api < 29
            if (file != null) {
                // Only the pre-Q path has a File. The scan lets the media database index it, and
                // listeners get a file Uri instead of a content Uri.
                MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
                uri = Uri.fromFile(file);
            }
            emitter.onNext(uri);
            emitter.onComplete();
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(value -> {
            // Runs on the main thread because of observeOn, and every listener receives the same
            // Uri.
            for (Listener listener : getListener()) {
                listener.onMediaStoreSaveImageStatus(true, value, "");
            }
        }, error -> {
            for (Listener listener : getListener()) {
                // The failure message comes from the exception and can be null when the exception
                // carries none.
                listener.onMediaStoreSaveImageStatus(false, null, error.getMessage());
            }
        });
    }

    /**
     * Save choose image to Android MediaStore
     *
     * @param context    context of the activity
     * @param bitmap     bitmap that needs to be save as image
     * @param quality    quality needs to be saved (<= 100)
     * @param folder     name of the folder you want to save
     * @param fileName   name of the file
     * @param fileType   file type
     */
    public void saveImage(final Context context, final Bitmap bitmap, final int quality, final String folder, final String fileName, final FileType fileType) {
        if (getListener() == null) {
            Toast.makeText(context, "Please set listener first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Same two storage paths as the copy-based save above; only the way the bytes are produced
        // differs.
        mDisposable = Observable.<Uri>create(emitter -> {
            OutputStream out = null;
            File file = null;
            Uri uri = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final ContentResolver resolver = context.getContentResolver();

                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + fileType.getFileExtension());
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder);

                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    if (uri == null) {
                        throw new IOException("Failed to create new MediaStore record.");
                    }

                    out = resolver.openOutputStream(uri);
                } else {
                    File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + folder);

                    if (!directory.exists()) {
                        // create sub directory if this one not exist
                        directory.mkdir();
                    }
                    // create a file to write bitmap data
                    file = new File(directory, fileName + "." + fileType.getFileExtension());
                    out = new FileOutputStream(file);
                }

                // JPG maps to JPEG and every other value maps to PNG, which is lossless and
                // ignores quality. A false return from compress becomes an error.
                if (!bitmap.compress(fileType == FileType.JPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out)) {
                    throw new IOException("Failed to save bitmap.");
                }
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }


            if (file != null) {
                // Same pre-Q indexing step as the copy-based save, again handing listeners a file
                // Uri.
                MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
                uri = Uri.fromFile(file);
            }
            emitter.onNext(uri);
            emitter.onComplete();
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(value -> {
            for (Listener listener : getListener()) {
                listener.onMediaStoreSaveImageStatus(true, value, "");
            }
        }, error -> {
            for (Listener listener : getListener()) {
                listener.onMediaStoreSaveImageStatus(false, null, error.getMessage());
            }
        });
    }

    public void getListImage(final Context context, final String folder) {
        if (getListener() == null) {
            Toast.makeText(context, "Please set listener first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Emits one list, possibly empty, ordered newest first.
        mDisposable = Observable.<List<ImageModel>>create(emitter -> {
            List<ImageModel> listImage = new ArrayList<>();

            Uri collection;
            // On Q and later the external volume collection is named explicitly; earlier versions
            // use the fixed external images URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            final String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME
            };

            // Match only images whose path contains the folder name
            final String selection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? MediaStore.Images.Media.RELATIVE_PATH + " like ? "
                    : MediaStore.Images.Media.DATA + " like ? ";

            // Newest images first
            final String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

            // The folder becomes a LIKE pattern matched anywhere in the path. Folder Shots matches
            // Pictures/Shots/ but also Pictures/MyShots2/. On Q and later RELATIVE_PATH is
            // matched, earlier the full DATA path.
            Cursor cursor = context.getContentResolver().query(collection, projection, selection, new String[]{"%" + folder + "%"}, sortOrder);

            // getColumnIndexOrThrow throws if a projected column is missing, failing the whole
            // list through the error callback.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);

                // Appending the row ID to the external images URI gives a content URI that callers
                // can use to open the image or pass to removeImage.
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                listImage.add(new ImageModel(contentUri, name));
            }
            cursor.close();
            emitter.onNext(listImage);
            emitter.onComplete();
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(value -> {
            for (Listener listener : getListener()) {
                listener.onMediaStoreGetListImageStatus(true, value, "");
            }
        }, error -> {
            for (Listener listener : getListener()) {
                listener.onMediaStoreGetListImageStatus(false, null, error.getMessage());
            }
        });
    }

    public void removeImage(final Context context, final Uri uri) {
        // The emitted value is the number of rows deleted, but listeners receive only a flag. Any
        // delete that returns without throwing, even one that removed 0 rows, is reported as
        // success.
        mDisposable = Observable.<Object>create(emitter -> {
            int removeCount = context.getContentResolver().delete(uri, null, null);
            emitter.onNext(removeCount);
            emitter.onComplete();
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(value -> {
            if (value instanceof Integer) {
                for (Listener listener : getListener()) {
                    listener.onMediaStoreDeleteStatus(true, "");
                }
            } else {
                for (Listener listener : getListener()) {
                    listener.onMediaStoreDeleteStatus(false, "no image");
                }
            }
        }, error -> {
            for (Listener listener : getListener()) {
                listener.onMediaStoreDeleteStatus(false, error.getMessage());
            }
        });
    }

    /**
     * Every item is tried. If any deletion throws, the last such exception is reported as a
     * failure after the rest are done. An empty list reports success.
     */
    public void removeImage(final Context context, final List<ImageModel> listUri) {
        // Uses the same delete callbacks as the single-URI version; the summed removeCount is not
        // passed on to listeners.
        mDisposable = Observable.<Object>create(emitter -> {
            int removeCount = 0;
            Exception failure = null;
            ContentResolver contentResolver = context.getContentResolver();
            for (ImageModel imageModel : listUri) {
                try {
                    removeCount += contentResolver.delete(imageModel.getContentUri(), null, null);
                } catch (Exception e) {
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
            emitter.onNext(removeCount);
            emitter.onComplete();
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(value -> {
            if (value instanceof Integer) {
                for (Listener listener : getListener()) {
                    listener.onMediaStoreDeleteStatus(true, "");
                }
            } else {
                for (Listener listener : getListener()) {
                    listener.onMediaStoreDeleteStatus(false, "no image");
                }
            }
        }, error -> {
            for (Listener listener : getListener()) {
                listener.onMediaStoreDeleteStatus(false, error.getMessage());
            }
        });
    }

    /**
     * isShowingDialog is true only when the user dismisses the settings dialog with its negative
     * button.
     */
    public interface PermissionListener {

        /**
         * @param isGranted        return true if user accept the permissions
         * @param isShowingDialog  return true if user cancel showing the dialog
         */
        void onMediaStorePermissionStatus(boolean isGranted, boolean isShowingDialog);
    }

    public interface Listener {

        /**
         * @param isSuccessful return true if the save action is successful
         * @param contentUri   the content of the image
         * @param message      message in string format
         */
        void onMediaStoreSaveImageStatus(boolean isSuccessful, Uri contentUri, String message);

        /**
         * @param isSuccessful return true if the list action is successful
         * @param listImage    list whole image in the folder
         * @param message      message in string format
         */
        void onMediaStoreGetListImageStatus(boolean isSuccessful, List<ImageModel> listImage, String message);

        /**
         * @param isSuccessful return true if the delete action is successful
         * @param message      message in string format
         */
        void onMediaStoreDeleteStatus(boolean isSuccessful, String message);
    }

    /**
     * The first value serves as both the file extension and the MIME subtype, so JPG produces
     * .jpeg files with type image/jpeg. typeName is not read anywhere in this class.
     */
    public enum FileType {
        PNG("png", "PNG"),
        JPG("jpeg", "JPEG");

        private String fileExtension;
        private String typeName;

        FileType(String fileExtension, String typeName) {
            this.fileExtension = fileExtension;
            this.typeName = typeName;
        }

        public String getFileExtension() {
            return fileExtension;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * A non-static inner class, so each instance is bound to a MediaStoreManager and outside code
     * needs an outer instance to construct one. isSelected starts false and is changed only by
     * callers, never by the manager.
     */
    public class ImageModel {

        // content uri of the image
        private Uri contentUri;

        // name of the image
        private String displayName;

        // if the image is selected or not
        private boolean isSelected = false;

        public ImageModel(Uri contentUri, String displayName) {
            this.contentUri = contentUri;
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setContentUri(Uri contentUri) {
            this.contentUri = contentUri;
        }

        public Uri getContentUri() {
            return contentUri;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

}
