/*
 * Lists the locally stored "Skins" entries and hands the chosen one back to the caller as a
 * media-store content Uri. onCreate creates a DataModelLocalImpl and registers a refresh callback.
 * When the refresh finishes, that callback makes sure each entry has a skin.png in its local
 * directory, registers new copies with the media store, and then adds a SkinDataView. A click on
 * an item resolves that entry's skin.png through imagePathToUri, sets it as the OK result and
 * finishes. The lookup can only succeed once the media store holds a row whose DATA column equals
 * that exact path.
 */
package plus.mcpe.mcpe_plus;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;

import java.io.File;
import java.io.FileNotFoundException;

import plus.mcpe.mcpe_plus.model.bmob.DataModelLocalImpl;
import plus.mcpe.mcpe_plus.utils.PackUtils;
import plus.mcpe.mcpe_plus.view.LocalDataView;

public class SkinPickerActivity extends BackActivity {
    @Override
    public int getResId() {
        return R.layout.activity_skin_picker;
    }
    /**
     * Receives the SkinDataView; dataView stays null until the model's first refresh completes.
     */
    LinearLayout rootView;
    SkinDataView dataView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without a pick reports a cancel.
        setResult(RESULT_CANCELED);
        rootView = (LinearLayout) findViewById(R.id.root_view);
        final DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Model of the current Bmob user's local entries in the "Skins" category.
        final DataModelLocalImpl model = new DataModelLocalImpl(SkinPickerActivity.this, BmobUser.getCurrentUser(), "Skins");
        model.addRefreshedCallback(new Runnable() {
            @Override
            public void run() {
                // The loop touches views and shows Toasts, so it is moved onto the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int position = 0; position < model.getCount(); position++) {
                            try {
                                // Built with getCanonicalPath here and again in the click handler,
                                // so both strings match exactly for the equality test in
                                // imagePathToUri.
                                String skinPath = model.getLocalDir(position).getCanonicalPath() + "/skin.png";
                                // An existing skin.png is left alone, so the copy and the media
                                // registration happen only the first time an entry is seen.
                                if (!new File(skinPath).exists()) {
                                    PackUtils.copyFile(model.getLocalFile(position).getPath(), skinPath);
                                    initImage(skinPath, "skin.png");
                                }
                            } catch (Exception e) {
                                // A failure on one entry shows a toast and the loop goes on with
                                // the next entry.
                                Toast.makeText(SkinPickerActivity.this, "Error", Toast.LENGTH_LONG).show();
                            }
                        }
                        // Built after the loop, so every skin.png copy has been attempted before
                        // the list appears.
                        dataView = new SkinDataView(model, metric);
                        rootView.addView(dataView);
                    }
                });
            }
        });
        model.refresh(true);
    }

    public class SkinDataView extends LocalDataView<DataModelLocalImpl> {
        public SkinDataView(DataModelLocalImpl model, DisplayMetrics metric) {
            super(SkinPickerActivity.this, model, metric);
            // Its holders are Holder instances, so every row click becomes a pick.
            setAdapter(new ViewAdapter());
        }

        class ViewAdapter extends LocalDataViewAdapter {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder();
            }
        }

        class Holder extends ViewHolder {

            @Override
            public void setId(final String id, final ViewHolder holder) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getLayoutPosition();
                        try {
                            String skinPath = model.getLocalDir(position).getCanonicalPath() + "/skin.png";
                            // Throws when the media store has no row for this path, for example if
                            // scanning has not yet indexed the copy.
                            Uri uri = imagePathToUri(skinPath);
                            Intent it = new Intent(Intent.ACTION_PICK, uri);
                            setResult(RESULT_OK, it);
                        } catch (Exception e) {
                            Toast.makeText(SkinPickerActivity.this,"Failed to load skin", Toast.LENGTH_LONG).show();
                            // Returns without finishing, so the result stays a cancel and another
                            // skin can be tried.
                            return;
                        }
                        finish();
                    }
                });
            }
        }
    }

    public Uri imagePathToUri(String path) throws Exception {
        Uri mUri = Uri.parse("content://media/external/images/media");

        //建立图片游标
        Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        // On an empty cursor this leaves isAfterLast true, so the loop body never runs and the
        // method throws.
        cursor.moveToFirst();
        Uri mImageUri = null;
        while (!cursor.isAfterLast()) {
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            if (path.equals(data)) {
                int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                mImageUri = Uri.withAppendedPath(mUri, "" + imageId);
                break;
            }
            cursor.moveToNext();
        }
        if (mImageUri == null)
            throw new Exception("Bad Path!");
        return mImageUri;
    }

    /**
     * insertImage adds a separate copy to the media store; the scan broadcast asks for the file at
     * path itself to be indexed, which is the row imagePathToUri searches for.
     */
    public void initImage(String path, String name) {
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), path, null, null);
        } catch (FileNotFoundException e) {
            // A missing file is only logged; the scan broadcast is still sent.
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
    }
}
