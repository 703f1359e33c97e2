/*
 * Shows the photos held in SelectionHolder as thumbnails in a draggable grid, where they can be
 * reordered, edited or deleted, and renders each photo with its stored edits into a canvas-sized
 * frame. SelectionHolder.selectedImages and SelectionHolder.imageEdits are parallel static lists
 * that must stay index-aligned, and each grid thumbnail's tag holds its list index. FrameRenderer
 * walks the photos one at a time: it loads a photo, draws it with its matrix and colour filter,
 * rebuilds the text overlay, then after a short delay composites the overlay. The isSavingDraft
 * and isExporting flags decide whether each frame is saved as a draft, exported for the video
 * screen, or added to the grid.
 */
package dalnotro.moviemaker.tovideo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import appp.selfiephoto.videoconvertor.R;

import com.birthdayvideo.maker.VideoMakerActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import dalnotro.moviemaker.images.editpack.ImageEditInfo;
import dalnotro.moviemaker.images.editpack.PhotoEditorActivity;
import dalnotro.moviemaker.images.editpack.TextInfo;
import dalnotro.moviemaker.images.editpack.TextOverlayView;
import dalnotro.moviemaker.sticker.text.TextStickerListener;
import dalnotro.moviemaker.sticker.text.TextStickerView;
import dalnotro.moviemaker.tovideo.database.DatabaseHelper;
import dalnotro.moviemaker.tovideo.model.ImageItem;
import dalnotro.moviemaker.tovideo.utils.PreferenceManager;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;
import dalnotro.moviemaker.tovideo.view.CustomTextView;
import dalnotro.moviemaker.views.DraggableGridView;
import dalnotro.moviemaker.views.OnRearrangeListener;

public class ArrangeImageActivity
        extends Activity
        implements View.OnTouchListener, TextStickerListener {

    /**
     * Set once in onCreate; dialogs, toasts and views created by the renderer use this activity as
     * their context.
     */
    Context context;
    /**
     * Created lazily in onResume and closed in onDestroy; moveImage and StartupTask use it, so it
     * stays null if the constructor throws IOException.
     */
    DatabaseHelper database = null;
    ImageButton backButton;
    ImageButton nextButton;
    CustomTextView titleView;
    ProgressDialog progressDialog;
    /**
     * Index of the photo awaiting delete confirmation; showDeleteDialog sets it and removeImage
     * reads it.
     */
    int deletePosition = 0;
    /**
     * Holds the overlay views (drawn paths and text stickers) for the frame being rendered;
     * captureOverlay draws this layout onto the frame.
     */
    FrameLayout textManagerLayout;
    FrameLayout containerLayout;
    FrameLayout viewLayout;
    ImageView matrixImage;
    /**
     * Static so the grid is reachable without an activity reference; its children's tags are list
     * indices that onTouch parses to pick the photo.
     */
    public static DraggableGridView dragGridView;
    /**
     * Root folder on external storage for drafts; re-derived in onResume, saveDraft and the save
     * button if it is null.
     */
    private static String storyFolder = null;
    /**
     * Folder the renderer writes frames into; the FrameRenderer constructor sets it from
     * storyFolder and storyName, and the preview click overwrites it afterwards.
     */
    String tempFolderPath;
    /**
     * Next output file number. Exports start at 0 and drafts at 1, and it only advances when a
     * frame is written, so skipped photos leave no gaps.
     */
    int frameIndex = 1;
    /**
     * Number of photos the current render pass walks, taken from the selection size when a
     * FrameRenderer is built.
     */
    int frameCount;
    ImageLoader imageLoader = null;
    /**
     * Read from the "instaidx" extra. The value 11 keeps SelectionHolder.instaSelection on
     * preview, and only 0 makes back show the save-draft dialog; it is passed on to the video
     * screen.
     */
    int instaIndex = 0;
    /**
     * Once set by saveDraft, every later frame of a render pass is saved as a draft frame, since
     * frameRunnable checks this flag before isExporting.
     */
    boolean isSavingDraft = false;
    /**
     * Set by the preview click and cleared when the video screen returns with request 26, so grid
     * renders after that add thumbnails again.
     */
    boolean isExporting = false;
    Toolbar toolbar;
    ImageButton insertPhotoButton;
    /**
     * Output frame size in pixels, chosen by the FrameRenderer constructor from the orientation
     * preference; unchanged if the orientation matches none of its three cases.
     */
    int canvasHeight = 0;
    int canvasWidth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeping the screen on covers long render passes; onDestroy clears the flag.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_edit_photo);
        context = this;
        initImageLoader();
        SelectionHolder.editStep = 0;
        // A "foldername" extra means an existing draft is open, so its name becomes the default in
        // the save-draft dialog.
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            Log.i("==vv==", "in onCreate: ");
            storyName = getIntent().getStringExtra("foldername");
            instaIndex = getIntent().getIntExtra("instaidx", 0);
        }
        storyFolder = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);

        // Load objects
        toolbar = findViewById(R.id.toolbar);
        // The insert-photo button is built in code at 24dp and pinned to the toolbar's right edge
        // with an 8dp right margin.
        insertPhotoButton = new ImageButton(context);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                SelectionHolder.dpToPx(24), SelectionHolder.dpToPx(24));
        layoutParams.gravity = (Gravity.RIGHT | Gravity.CENTER);
        layoutParams.setMargins(0, 0, SelectionHolder.dpToPx(8), 0);
        insertPhotoButton.setLayoutParams(layoutParams);
        insertPhotoButton.setBackgroundResource(R.drawable.ic_insert_photo);
        insertPhotoButton.setOnClickListener(albumClickListener);
        toolbar.addView(insertPhotoButton);
        initViews();
        // Edit info must exist for every selected photo before loadImages, because renderFrame
        // reads imageEdits at the same index as selectedImages.
        ensureEditInfo();
        loadImages();
        loadInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The database is only opened here, so anything that needs it runs after the first
            // onResume.
            if (database == null) {
                database = new DatabaseHelper(getApplicationContext());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no photos in memory, the selection is reloaded from the database in the background;
        // StartupTask then pads the edits and fills the grid.
        if (SelectionHolder.selectedImages.size() <= 0) {
            new StartupTask().execute();
        }
        if (SelectionHolder.imageEdits.size() <= 0) {
            ensureEditInfo();
        }
        if (storyFolder == null) {
            storyFolder = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }
        // Runs on every resume and deletes loose .jpg files in the app folder; its returned path
        // is not used here.
        prepareOutputFolder();
    }

    private void initViews() {
        Log.i("==vv==", "in dragable gridviweqw: ");
        dragGridView = findViewById(R.id.dragView);
        // Each drag in the grid is mirrored into both SelectionHolder lists, the database
        // positions and the view tags by moveImage.
        dragGridView.setOnRearrangeListener(new OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                ArrangeImageActivity.this.moveImage(oldIndex, newIndex);
            }
        });
        if (dragGridView.getChildCount() > 0) {
            dragGridView.removeAllViews();
        }
        titleView = findViewById(R.id.toolbar_title);
        updateTitle();
        backButton = findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
        // The back arrow is hidden; the system back key still reaches onBackPressed.
        backButton.setVisibility(View.GONE);
        nextButton = findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(previewClickListener);

        textManagerLayout = findViewById(R.id.fl_tmanager);
        containerLayout = findViewById(R.id.flcontainer);
        viewLayout = findViewById(R.id.fl_view);
        matrixImage = findViewById(R.id.iv_matrix);
    }

    void updateTitle() {
        // The title shows the photo count and is refreshed by loadImages and removeImage.
        titleView.setPadding(SelectionHolder.dpToPx(16), 0, 0, 0);
        titleView.setText(getResources().getString(R.string.editphoto_title) + " ("
                + SelectionHolder.selectedImages.size() + ")");
    }

    View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the grid and finishing means the album screen starts this activity fresh
            // when the user comes back with more photos.
            if (dragGridView.getChildCount() > 0) {
                dragGridView.removeAllViews();
            }
            Intent intent = new Intent(ArrangeImageActivity.this, AlbumListActivity.class);
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing storyName gives a later draft dialog a fresh default name; it also makes
            // the FrameRenderer constructor's folder path end in "null" before it is overwritten
            // below.
            storyName = null;
            SelectionHolder.editPosition = -1;
            if (instaIndex != 11) {
                SelectionHolder.instaSelection = null;
            }
            if (SelectionHolder.imageEdits.size() <= 0) {
                ensureEditInfo();
            }
            // A video needs at least two photos, so one photo or none only shows a toast.
            if (SelectionHolder.selectedImages.size() <= 1) {
                Toast.makeText(context, "Select at Least 2 images", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Preparing Preview.. ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Clearing both image caches before rendering makes the loader decode the photos
                // again.
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                }
                // The renderer is built before tempFolderPath is set, because its constructor
                // overwrites that field; the assignment below then points the export at the fixed
                // temp folder.
                FrameRenderer renderer = new FrameRenderer();
                tempFolderPath = Environment.getExternalStorageDirectory()
                        .getPath()
                        + "/"
                        + getResources().getString(R.string.app_folder_name)
                        + "/"
                        + "QyzxcTmp";
                // Old .jpg and .png frames from an earlier export are deleted so the video screen
                // only sees frames from this pass.
                clearJpgFiles(tempFolderPath);
                isExporting = true;
                // Export files are named from 0 upward; after this, isExporting routes every
                // rendered frame to exportFrameAndAdvance.
                frameIndex = 0;
                File temp = new File(tempFolderPath);
                if (!temp.exists()) {
                    temp.mkdirs();
                }
                try {
                    // An empty .nomedia file keeps the temporary frames out of media scanners.
                    new File(temp, ".nomedia").createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                renderer.renderCurrentFrame();
            }
        }
    };

    int currentFrame = 0;
    String storyName = null;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = true;
        // Two 32dp corner squares along the bottom edge act as buttons; the bottom edge is
        // measured from the view's width, so the zones assume a square thumbnail.
        int size = SelectionHolder.dpToPx(32);
        int imageWidth = view.getWidth();
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Bottom-left corner opens the photo editor, bottom-right asks to delete; both act on
        // ACTION_DOWN and read the list index from the view's tag.
        if (x < size && y > (imageWidth - size)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    openPhotoEditor(Integer.parseInt(view.getTag().toString()));
                    break;
            }
        } else if (x > (imageWidth - size) && y > (imageWidth - size)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    showDeleteDialog(Integer.parseInt(view.getTag().toString()));
                    break;
            }
        } else {
            // Returning false elsewhere leaves the touch for the grid, which handles dragging.
            ret = false;
        }
        return ret;
    }

    private void loadImages() {
        // The title is refreshed first, so it shows the count even when there is nothing to load.
        updateTitle();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        // With an empty selection no renderer starts and no dialog is shown; StartupTask calls
        // this again after reloading from the database.
        if (SelectionHolder.selectedImages.size() > 0) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading images...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            FrameRenderer renderer = new FrameRenderer();
            renderer.renderCurrentFrame();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addImageView(Bitmap bitmap, int tag) {
        ImageView imageView = new ImageView(context);
        // The decoded frame becomes the background and the drag_image_frame drawable is drawn over
        // it as the image, so the frame art sits on top of the photo.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        BitmapDrawable bd = new BitmapDrawable(this.getResources(), bitmap);
        imageView.setBackground(bd);
        imageView.setImageResource(R.drawable.drag_image_frame);
        imageView.setOnTouchListener(this);
        // The tag is the list index that onTouch parses back with Integer.parseInt.
        imageView.setTag(Integer.valueOf(tag));
        dragGridView.addView(imageView);
        dragGridView.invalidate();
    }

    private void reloadImages() {
        // Same as loadImages but without updating the title; used after the photo editor returns
        // so the grid shows the new edits.
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        if (SelectionHolder.selectedImages.size() > 0) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading images.. ");
            progressDialog.setCancelable(false);
            progressDialog.show();
            FrameRenderer renderer = new FrameRenderer();
            renderer.renderCurrentFrame();
        }
    }

    void moveImage(int origIndex, int destinationIndex) {
        // Moving a photo shifts every photo between the two indices by one slot, in both lists, in
        // the database and in the view tags. Example: moving 3 to 1 copies slot 2 into 3, then
        // slot 1 into 2, and finally puts the saved photo into 1.
        if (origIndex != destinationIndex)
            if (origIndex > destinationIndex) {
                // The moved photo and its edits are held aside first because the loop overwrites
                // its slot.
                ArrayList<ImageItem> itemArrayList = new ArrayList<>();
                ArrayList<ImageEditInfo> infos = new ArrayList<>();
                itemArrayList.add(SelectionHolder.selectedImages.get(origIndex));
                infos.add(SelectionHolder.imageEdits.get(origIndex));
                // Child tags are relabelled by child index so each tag matches the photo's new
                // list position.
                dragGridView.getChildAt(origIndex).setTag(Integer.valueOf(destinationIndex));
                for (int d = origIndex; d > destinationIndex; d--) {
                    SelectionHolder.selectedImages.get(d - 1).position = d;
                    database.updatePosition(SelectionHolder.selectedImages.get(d - 1).id, d);
                    // Each shifted photo gets its new position in memory and in the database
                    // before it is copied one slot down the list.
                    SelectionHolder.selectedImages.set(d, SelectionHolder.selectedImages.get(d - 1));
                    SelectionHolder.imageEdits.set(d, SelectionHolder.imageEdits.get(d - 1));
                    dragGridView.getChildAt(d - 1).setTag(Integer.valueOf(d));
                }
                itemArrayList.get(0).position = destinationIndex;
                database.updatePosition(itemArrayList.get(0).id, destinationIndex);
                SelectionHolder.selectedImages.set(destinationIndex, itemArrayList.get(0));
                SelectionHolder.imageEdits.set(destinationIndex, infos.get(0));
            } else {
                // Forward move: the photos between move one slot up. Example: moving 1 to 3 copies
                // slot 2 into 1, then slot 3 into 2, and the saved photo goes into 3.
                ArrayList<ImageItem> itemArrayList = new ArrayList<>();
                ArrayList<ImageEditInfo> infos = new ArrayList<>();
                itemArrayList.add(SelectionHolder.selectedImages.get(origIndex));
                infos.add(SelectionHolder.imageEdits.get(origIndex));
                dragGridView.getChildAt(origIndex).setTag(Integer.valueOf(destinationIndex));
                for (int d = origIndex; d < destinationIndex; d++) {
                    SelectionHolder.selectedImages.get(d + 1).position = d;
                    database.updatePosition(SelectionHolder.selectedImages.get(d + 1).id, d);
                    SelectionHolder.selectedImages.set(d, SelectionHolder.selectedImages.get(d + 1));
                    SelectionHolder.imageEdits.set(d, SelectionHolder.imageEdits.get(d + 1));
                    dragGridView.getChildAt(d + 1).setTag(Integer.valueOf(d));
                }

                itemArrayList.get(0).position = destinationIndex;
                database.updatePosition(itemArrayList.get(0).id, destinationIndex);
                SelectionHolder.selectedImages.set(destinationIndex, itemArrayList.get(0));
                SelectionHolder.imageEdits.set(destinationIndex, infos.get(0));
            }
    }

    /**
     * These sticker callbacks do nothing here; stickers on this screen are only built to be
     * rendered into frames.
     */
    @Override
    public void onTextEdit(TextStickerView stickerView) {
    }

    @Override
    public void onImageChanged() {
    }

    @Override
    public void onLayoutChanged(FrameLayout.LayoutParams layoutParams) {
    }

    @Override
    public void onEditingDone() {
    }

    @Override
    public void onTapListener(View view) {
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public boolean isBackAllowed(boolean allowed) {
        return false;
    }

    public void openPhotoEditor(int imageIndex) {
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        // Request code 99 makes onActivityResult rebuild the grid when the editor returns,
        // whatever its result.
        intent.putExtra("position", imageIndex);
        intent.putExtra("viewsave", 0);
        startActivityForResult(intent, 99);
    }

    public void showDeleteDialog(int imageIndex) {
        // The index is kept in a field because the dialog's OK handler runs later and has no other
        // way to know which photo to remove.
        deletePosition = imageIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure to delete this photo?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                removeImage();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(dialog.getWindow().getAttributes());

        // Screens reported as 720 or wider get a fixed 320dp dialog; narrower ones get a
        // full-width dialog with an 8dp horizontal margin value.
        if (SelectionHolder.getScreenWidth() >= 720) {
            //tablet
            windowParams.width = SelectionHolder.dpToPx(320);
        } else {
            //mobile
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.horizontalMargin = SelectionHolder.dpToPx(8);
        }
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The attributes are applied after show(), once the dialog's window has been set up.
        dialog.getWindow().setAttributes(windowParams);
    }

    public void removeImage() {
        // Both parallel lists are trimmed at the same index so they stay aligned.
        SelectionHolder.selectedImages.remove(this.deletePosition);
        SelectionHolder.imageEdits.remove(this.deletePosition);
        updateTitle();
        dragGridView.removeViewAt(this.deletePosition);
        dragGridView.invalidate();
        if (SelectionHolder.selectedImages.size() > 0) {
            // Children after the removed one have moved down one place, so their tags are
            // rewritten to their new list indices. Example: deleting index 1 of 4 retags the
            // children now at 1 and 2 as 1 and 2.
            for (int d = this.deletePosition; d < SelectionHolder.selectedImages.size(); d++) {
                dragGridView.getChildAt(d).setTag(Integer.valueOf(d));
            }
            dragGridView.invalidate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result for request 98 restores the grid only if it is empty, and pads the edit
        // list for any photos added meanwhile.
        if (resultCode != RESULT_OK) {
            if (requestCode == 98) {
                if (dragGridView.getChildCount() <= 0) {
                    loadImages();
                }
                extendEditInfo();
            }
        }
        // Request 99 is the photo editor; the grid is cleared and fully re-rendered so changed
        // edits show.
        if (requestCode == 99 && SelectionHolder.selectedImages.size() > 0) {
            dragGridView.removeAllViews();
            reloadImages();
        }
        if (requestCode == 26) {
            // The export ended when the video screen opened, so later renders fill the grid.
            isExporting = false;
        }
        if (resultCode == RESULT_OK
                && requestCode == 26) {
            // When the video screen reports a finished video, the result is passed up to this
            // screen's caller and this screen closes.
            if (data != null && data.getBooleanExtra("video", false)) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        if (resultCode == RESULT_OK
                && requestCode == 11) {
            // Request 11 reloads only when the result says images were added.
            // The grid is rebuilt, and the edits padded for the added images.
            if (data != null && data.getBooleanExtra("add", false)) {
                dragGridView.removeAllViews();
                extendEditInfo();
                loadImages();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The super call is left out, so back never closes the screen by itself; it only shows the
        // save-draft dialog when instaIndex is 0.
        PreferenceManager.setScreenIndex(2);
        if (instaIndex == 0) {
            showSaveDraftDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Both caches are cleared before the screen goes; the database is closed after
        // super.onDestroy and close errors are ignored.
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (database != null) {
            try {
                database.close();
            } catch (Exception e) {
            }
        }
    }

    private void showSaveDraftDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ask_savedrafts);
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        windowParams.copyFrom(window.getAttributes());

        if (SelectionHolder.getScreenWidth() >= 720) {
            //tablet
            windowParams.width = SelectionHolder.dpToPx(320);
        } else {
            //mobile
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.horizontalMargin = SelectionHolder.dpToPx(8);
        }
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(windowParams);

        // An open draft offers its own name; otherwise the default is "Draft " plus the current
        // time as month, day, year, hours, minutes and seconds separated by spaces.
        final EditText text = dialog.findViewById(R.id.edDraftName);
        if (storyName != null) {
            text.setText(storyName);
        } else {
            long time = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            String date = new SimpleDateFormat("MMM dd yyyy HH mm ss")
                    .format(calendar.getTime());
            text.setText("Draft " + date);
        }
        text.requestFocus();
        // Selecting all the text lets typing replace the default name, and the soft keyboard is
        // asked to appear.
        text.selectAll();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        CustomTextView discardText = dialog.findViewById(R.id.tvDiscard);
        CustomTextView saveText = dialog.findViewById(R.id.tvSave);
        CustomTextView cancel = dialog.findViewById(R.id.tvCancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        discardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discard goes back to the splash screen without writing anything.
                Intent intent = new Intent(ArrangeImageActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
                dialog.dismiss();
            }
        });
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isAbleToGo = false;
                if (storyFolder == null) {
                    storyFolder = Environment.getExternalStorageDirectory().getPath()
                            + "/" + getResources().getString(R.string.app_folder_name);
                }
                storyName = text.getText().toString();

                // The name must be non-empty and must not match an existing entry in storyFolder;
                // on failure storyName is reset to null so the dialog can be used again.
                if (storyName.equals("")) {
                    Toast.makeText(context, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    text.setFocusable(true);
                    text.setSelected(true);
                    storyName = null;
                } else if (new File(storyFolder, storyName).exists()) {
                    Toast.makeText(context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                    text.setFocusable(true);
                    text.setSelected(true);
                    storyName = null;
                } else {
                    isAbleToGo = true;
                }

                if (isAbleToGo) {
                    // saveDraft dismisses the dialog itself, and only when it starts saving.
                    saveDraft(dialog);
                }
            }
        });

        dialog.show();
    }

    private void saveDraft(Dialog dialog) {
        int size = SelectionHolder.selectedImages.size();
        // A draft needs at least two photos; zero or one only shows a toast and the dialog stays
        // open.
        if (size == 0) {
            Toast.makeText(context, "Select At Least 1 Images.", Toast.LENGTH_SHORT).show();
        } else if (size == 1) {
            Toast.makeText(context, "Select At Least 2 Images For Good Video Story.", Toast.LENGTH_SHORT).show();
        } else {
            isSavingDraft = true;
            // Draft frames are numbered from 1, also after a preview has used the counter.
            frameIndex = 1;
            // Always true here because of the size checks above.
            if (SelectionHolder.selectedImages.size() > 0) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Saving Draft.. ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                storyFolder = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name);
                FrameRenderer renderer = new FrameRenderer();
                File temp = null;
                // storyName is set by the save button before this is called; the "tmp" folder is
                // only used if it is null.
                if (storyName == null) {
                    temp = new File(storyFolder + "/" + "tmp");
                } else {
                    temp = new File(storyFolder + "/" + storyName);
                }
                if (!temp.exists()) {
                    temp.mkdirs();
                }
                try {
                    new File(temp, ".nomedia").createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The renderer's constructor already pointed tempFolderPath at this draft folder,
                // so frames land in it as frame_00001.jpg, frame_00002.jpg and so on.
                renderer.renderCurrentFrame();
            }
            dialog.dismiss();
        }
    }

    private String prepareOutputFolder() {
        String folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);
        File folder = new File(folderPath);
        // Only files directly in the app folder ending in .jpg are removed; subfolders, such as
        // drafts, are not touched.
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File photo : files) {
                    if (photo.getName().endsWith(".jpg")) {
                        photo.delete();
                    }
                }
            }
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folderPath;
    }

    private void initImageLoader() {
        // The loader is the library's shared singleton, set up with a weak memory cache, disk
        // caching, RGB_565 bitmaps and a 400 ms fade-in.
        if (imageLoader == null) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .displayer(new FadeInBitmapDisplayer(400))
                            .build())
                    .build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
    }

    public void finishAndExit() {
        // Called by CoverTask after a draft is saved; it closes the progress dialog, empties the
        // caches and returns to the splash screen when a draft name is set.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        if (storyName != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    private static int calculateSampleSize(BitmapFactory.Options options,
                                           int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    void ensureEditInfo() {
        // Builds a fresh list when empty, otherwise appends entries only for photos beyond the
        // current count. Defaults of brightness 0, contrast 0 and saturation 256 make the colour
        // filter leave the photo unchanged.
        if (SelectionHolder.imageEdits.size() <= 0) {
            SelectionHolder.imageEdits = new ArrayList<ImageEditInfo>();
            int size = SelectionHolder.selectedImages.size();
            for (int i = 0; i < size; i++) {
                ImageEditInfo info = new ImageEditInfo();
                info.matrix = null;
                info.drawPaths = null;
                info.brightness = 0;
                info.contrast = 0;
                info.saturation = 256;
                SelectionHolder.imageEdits.add(info);
            }
        } else {
            int from = SelectionHolder.imageEdits.size();
            int size = SelectionHolder.selectedImages.size();
            for (int i = from; i < size; i++) {
                ImageEditInfo info = new ImageEditInfo();
                info.matrix = null;
                info.drawPaths = null;
                info.brightness = 0;
                info.contrast = 0;
                info.saturation = 256;
                SelectionHolder.imageEdits.add(info);
            }
        }
    }

    void extendEditInfo() {
        // Pads imageEdits up to the selection size with default entries; existing entries are
        // kept, and a longer edit list is left as is.
        int size = SelectionHolder.selectedImages.size();
        int from = SelectionHolder.imageEdits.size();
        for (int i = from; i < size; i++) {
            ImageEditInfo info = new ImageEditInfo();
            info.matrix = null;
            info.drawPaths = null;
            info.brightness = 0;
            info.contrast = 0;
            info.saturation = 256;
            SelectionHolder.imageEdits.add(info);
        }
    }

    /**
     * Renders photos one after another: each call to renderCurrentFrame loads photo currentFrame,
     * and the chosen step method advances and calls it again until currentFrame reaches
     * frameCount. A new renderer is created for each pass because its constructor resets the
     * counters and canvas size.
     */
    public class FrameRenderer {

        public FrameRenderer() {
            // Both counters live in the activity, so only one render pass should run at a time.
            frameCount = SelectionHolder.selectedImages.size();
            currentFrame = 0;
            // Square uses the square side for both dimensions; portrait puts the short side across
            // and landscape puts the long side across.
            if (PreferenceManager.getOrientation().equals("square")) {
                canvasWidth = PreferenceManager.getSquareSide();
                canvasHeight = PreferenceManager.getSquareSide();
            } else if (PreferenceManager.getOrientation().equals("portrait")) {
                canvasWidth = PreferenceManager.getShortSide();
                canvasHeight = PreferenceManager.getLongSide();
            } else if (PreferenceManager.getOrientation().equals("landscape")) {
                canvasWidth = PreferenceManager.getLongSide();
                canvasHeight = PreferenceManager.getShortSide();
            }

            // The three layouts are sized to the canvas so the overlay captured later lines up
            // pixel for pixel with the frame.
            textManagerLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
            containerLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
            viewLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));

            tempFolderPath = storyFolder + "/" + storyName;
        }

        void renderCurrentFrame() {
            loadFrameImage(currentFrame);
        }

        /**
         * Created on the main thread, so the runnable and the next frame's rendering run on the UI
         * thread.
         */
        Handler handler = new Handler();
        Runnable frameRunnable = new Runnable() {
            @Override
            public void run() {
                // The rendered overlay is drawn at (0, 0) on top of the image already on canvas.
                // Draft saving takes priority over export, and export over display. A photo that
                // could not be decoded has no frame, so nothing is drawn for it.
                if (frameBitmap != null) {
                    canvas.drawBitmap(captureOverlay(canvasWidth, canvasHeight), 0, 0, null);
                }
                // Any pending copy of this runnable is removed, so a frame is only processed once.
                handler.removeCallbacks(frameRunnable);
                if (isSavingDraft) {
                    saveFrameAndAdvance();
                } else if (isExporting) {
                    exportFrameAndAdvance();
                } else {
                    showFrameInView();
                }
            }
        };

        public void loadFrameImage(final int imgIndex) {
            String path;
            if (SelectionHolder.selectedImages.get(imgIndex).isFile) {
                path = "file://" + SelectionHolder.selectedImages.get(imgIndex).path;
            } else {
                path = SelectionHolder.selectedImages.get(imgIndex).path;
            }
            imageLoader.loadImage(path, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed or cancelled load still calls renderFrame, with null, so the pass
                    // always advances.
                    renderFrame(null, imgIndex);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    renderFrame(bitmap, imgIndex);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    renderFrame(null, imgIndex);
                }
            });
        }

        /**
         * The frame being built for the current photo; null tells the step methods to skip this
         * photo.
         */
        Bitmap frameBitmap;

        public void renderFrame(Bitmap bitmap, int imgIndex) {
            if (bitmap == null) {
                // When the loader returns nothing, the photo is decoded directly in two passes:
                // bounds only first, then with the sample size from calculateSampleSize, so large
                // photos decode smaller.
                if (SelectionHolder.selectedImages.get(imgIndex).isFile) {
                    String imagePath = SelectionHolder.selectedImages.get(imgIndex).path;
                    final BitmapFactory.Options options =
                            new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    options.inSampleSize = calculateSampleSize(
                            options, canvasWidth, canvasHeight);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(imagePath,
                            options);
                } else {
                    String imagePath = SelectionHolder.selectedImages.get(imgIndex).path;
                    final BitmapFactory.Options options =
                            new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Content URIs are opened twice because the bounds pass reads its stream
                    // through and it cannot be reused for the full decode.
                    try (InputStream boundsStream = getContentResolver()
                            .openInputStream(Uri.parse(imagePath))) {
                        BitmapFactory.decodeStream(boundsStream, null, options);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    options.inSampleSize = calculateSampleSize(options,
                            canvasWidth, canvasHeight);
                    options.inJustDecodeBounds = false;
                    try (InputStream imageStream = getContentResolver()
                            .openInputStream(Uri.parse(imagePath))) {
                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The hidden matrix image view shows the decoded bitmap, or is cleared when decoding
            // failed.
            matrixImage.setImageBitmap(bitmap);

            if (bitmap != null) {
                Matrix matrix;
                // Without a saved matrix, the photo is scaled by the larger of the two ratios so
                // it covers the whole canvas, then centred. Example: 1000x500 on 720x720 gives
                // ratios 0.72 and 1.44; 1.44 makes it 1440x720, shifted by -360 and 0.
                if (SelectionHolder.imageEdits.get(imgIndex).matrix == null) {
                    int bitmapHeight = bitmap.getHeight();
                    int bitmapWidth = bitmap.getWidth();
                    float scaleX = (float) canvasWidth / (float) bitmapWidth;
                    float scaleY = (float) canvasHeight / (float) bitmapHeight;
                    float scale;
                    scale = scaleX >= scaleY ? scaleX : scaleY;
                    matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate((int)(canvasWidth / 2 - bitmapWidth
                            * scale / 2), (int)(canvasHeight / 2 - bitmapHeight * scale / 2));
                    // A copy of the default matrix is stored in the edit info, so later renders of
                    // this photo reuse the same framing.
                    SelectionHolder.imageEdits.get(imgIndex).matrix = new Matrix(
                            matrix);
                } else {
                    matrix = new Matrix(SelectionHolder.imageEdits.get(imgIndex).matrix);
                }

                frameBitmap = Bitmap.createBitmap(canvasWidth,
                        canvasHeight, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                // Brightness, contrast and saturation from the photo's edit info are applied while
                // drawing it onto the canvas.
                paint.setColorFilter(new ColorMatrixColorFilter(buildColorMatrix(imgIndex)));
                canvas = new Canvas(frameBitmap);
                canvas.drawBitmap(bitmap, matrix, paint);

                if (textManagerLayout != null) {
                    // The previous photo's overlay views are removed so only this photo's drawings
                    // and texts are captured.
                    textManagerLayout.removeAllViews();
                }
                buildOverlayLayer(imgIndex, canvasWidth, canvasHeight,
                        SelectionHolder.imageEdits.get(imgIndex).drawPaths);
            } else {
                // The previous photo's frame is not kept, so the step skips this photo.
                frameBitmap = null;
            }
            // The 120 ms delay lets a layout pass run on the overlay views just added before
            // frameRunnable draws them onto the frame.
            handler.postDelayed(frameRunnable, 120);
        }

        private ColorMatrix buildColorMatrix(int frameIdx) {
            ColorMatrix finalMatrix = new ColorMatrix();
            // Brightness is applied first, then contrast, then saturation. The contrast setting is
            // divided by 20 with integer division, so settings 0 to 19 give no contrast change.
            finalMatrix.postConcat(brightnessMatrix(SelectionHolder.imageEdits.get(frameIdx).brightness));
            finalMatrix.postConcat(contrastMatrix(SelectionHolder.imageEdits.get(frameIdx).contrast / 20));
            finalMatrix.postConcat(saturationMatrix(SelectionHolder.imageEdits.get(frameIdx).saturation));
            return finalMatrix;
        }

        private Bitmap captureOverlay(int width, int height) {
            // The bitmap starts transparent, so only what the overlay views draw covers the photo.
            Bitmap overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);
            textManagerLayout.draw(overlayCanvas);
            return overlayBitmap;
        }

        private void buildOverlayLayer(int frameIdx, int width, int height, ArrayList<TextInfo> texts) {
            // The path layer is added first and the text layer second, so texts are drawn above
            // paths.
            TextOverlayView overlayView = new TextOverlayView(context, 0, width, height);
            overlayView.setDrawingCacheEnabled(true);
            textManagerLayout.addView(overlayView);
            overlayView.setPathArr(texts);

            FrameLayout viewImage = new FrameLayout(context);
            viewImage.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            textManagerLayout.addView(viewImage);
            TextStickerView stickerView;
            if (viewImage != null) {
                viewImage.removeAllViews();
                if (SelectionHolder.imageEdits.get(frameIdx).textItems != null) {
                    int stickerCount = SelectionHolder.imageEdits.get(frameIdx).textItems.size();
                    // Each saved text item becomes a sticker carrying its text, colour, font and
                    // position, so the captured overlay shows the texts as placed in the editor.
                    for (int pos = 0; pos < stickerCount; pos++) {
                        stickerView = new TextStickerView(context, "Some Text Here...");
                        stickerView.setControlIcons(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete,
                                R.drawable.border_textview, SelectionHolder.dpToPx(24));

                        stickerView.setStickerText(SelectionHolder.imageEdits.get(frameIdx).textItems.get(pos).text);
                        stickerView.setStickerColor(
                                SelectionHolder.imageEdits.get(frameIdx).textItems.get(pos).textColor);
                        String fontName = SelectionHolder.imageEdits.get(frameIdx).textItems.get(pos).fontName;
                        // An empty font name keeps the sticker's default typeface; a font that
                        // fails to load from assets also leaves the default in place.
                        if (!fontName.equals("")) {
                            Typeface typeface = null;
                            try {
                                typeface = Typeface.createFromAsset(getAssets(), fontName);
                                stickerView.setStickerTypeface(typeface, fontName);
                            } catch (Exception e) {
                            }
                        }
                        stickerView.setStickerPosition(SelectionHolder.imageEdits.get(frameIdx).textItems.get(pos).x,
                                SelectionHolder.imageEdits.get(frameIdx).textItems.get(pos).y);
                        viewImage.addView(stickerView);
                        stickerView.refreshLayout();
                    }
                }
            }
        }

        /**
         * Canvas over frameBitmap; frameRunnable draws the overlay through it, so renderFrame must
         * assign it before the runnable runs.
         */
        Canvas canvas;

        // Writes frame_00000.jpg as a copy of the first saved frame, then leaves the screen
        class CoverTask extends AsyncTask<Void, Void, Boolean> {
            /**
             * Copies frame_00001.jpg into frame_00000.jpg at JPEG quality 70 and then finishes the
             * screen. If the folder is missing or a stream cannot be opened, it returns early and
             * still finishes.
             */
            @Override
            protected Boolean doInBackground(Void... params) {
                FileOutputStream coverStream;
                try {
                    File temp = new File(tempFolderPath);
                    File coverFile = temp.exists()
                            ? new File(temp, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg") : null;
                    try {
                        coverStream = new FileOutputStream(coverFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                try {
                    // If the first photo was skipped, frame_00001.jpg holds the first photo that
                    // did render; if no file exists, decoding gives null and the exception path
                    // closes the stream.
                    Bitmap coverBitmap = BitmapFactory.decodeFile(tempFolderPath + "/frame_00001.jpg");
                    coverBitmap.compress(Bitmap.CompressFormat.JPEG, 70, coverStream);
                    coverStream.flush();
                    coverStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        coverStream.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Runs on the main thread after the copy, whatever the result.
                finishAndExit();
            }
        }

        private void saveFrameAndAdvance() {
            // A skipped photo uses no file number, so the saved draft frames stay numbered without
            // gaps.
            if (frameBitmap == null) {
                currentFrame++;
                if (currentFrame < frameCount) {
                    renderCurrentFrame();
                } else {
                    new CoverTask().execute();
                }
            } else {
                FileOutputStream fos = null;
                // Draft frames use five-digit zero-padded names from 1 upward, for example
                // frame_00003.jpg for the third saved frame.
                File file = new File(tempFolderPath, "frame_" + String.format(Locale.US, "%05d", frameIndex) + ".jpg");
                frameIndex++;
                try {
                    fos = new FileOutputStream(file);
                    try {
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        fos.close();
                        // A write failure skips this frame but still moves on, so the pass always
                        // reaches CoverTask.
                        currentFrame++;
                        if (currentFrame < frameCount) {
                            renderCurrentFrame();
                        } else {
                            new CoverTask().execute();
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentFrame++;
                    if (currentFrame < frameCount) {
                        renderCurrentFrame();
                    } else {
                        new CoverTask().execute();
                    }
                    return;
                }
                // After the last photo, CoverTask writes the cover and leaves the screen.
                currentFrame++;
                if (currentFrame < frameCount) {
                    renderCurrentFrame();
                } else {
                    new CoverTask().execute();
                }
            }
        }

        private void exportFrameAndAdvance() {
            // After the last photo, even a skipped one, the progress dialog is closed and the
            // video screen opens with request 26; an interstitial is shown if one has loaded.
            if (frameBitmap == null) {
                currentFrame++;
                if (currentFrame < frameCount) {
                    renderCurrentFrame();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent(ArrangeImageActivity.this, VideoMakerActivity.class);
                    intent.putExtra("instaidx", instaIndex);
                    startActivityForResult(intent, 26);
                    showInterstitialAd();
                }
            } else {
                FileOutputStream fos = null;
                // Export frames are named by plain numbers from 0 upward, such as 0.jpg and 1.jpg,
                // in the temporary folder.
                File file = new File(tempFolderPath, frameIndex + ".jpg");
                frameIndex++;

                try {
                    fos = new FileOutputStream(file);
                    try {
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        // A failed write skips the frame but the pass continues, so the video
                        // screen still opens after the last photo.
                        e.printStackTrace();
                        fos.close();
                        currentFrame++;
                        if (currentFrame < frameCount) {
                            renderCurrentFrame();
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent(ArrangeImageActivity.this, VideoMakerActivity.class);
                            intent.putExtra("instaidx", instaIndex);
                            startActivityForResult(intent, 26);
                            showInterstitialAd();
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentFrame++;
                    if (currentFrame < frameCount) {
                        renderCurrentFrame();
                        return;
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent(ArrangeImageActivity.this, VideoMakerActivity.class);
                        intent.putExtra("instaidx", instaIndex);
                        startActivityForResult(intent, 26);
                        showInterstitialAd();
                        return;
                    }
                }
                currentFrame++;
                if (currentFrame < frameCount) {
                    renderCurrentFrame();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent(ArrangeImageActivity.this, VideoMakerActivity.class);
                    intent.putExtra("instaidx", instaIndex);
                    startActivityForResult(intent, 26);
                    showInterstitialAd();
                }
            }
        }

        private void showFrameInView() {
            // A photo that could not be decoded gets no thumbnail; the pass moves on and the
            // progress dialog closes after the last photo.
            if (frameBitmap == null) {
                currentFrame++;
                if (currentFrame < frameCount) {
                    renderCurrentFrame();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                // The thumbnail's tag is the photo's list index, even when an earlier photo was
                // skipped.
                addImageView(frameBitmap, currentFrame);
                currentFrame++;
                if (currentFrame < frameCount) {
                    renderCurrentFrame();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }

        public ColorMatrix brightnessMatrix(int brightnessProgress) {
            // Adds the setting to red, green and blue alike; 0 leaves colours unchanged, and
            // positive values brighten.
            float brightnessValue = brightnessProgress;
            ColorMatrix colorMatrix = new ColorMatrix(new float[]{1, 0, 0, 0,
                    brightnessValue, 0, 1, 0, 0, brightnessValue, 0, 0, 1, 0,
                    brightnessValue, 0, 0, 0, 1, 0});
            return colorMatrix;
        }

        public ColorMatrix contrastMatrix(int contrastProgress) {
            // Scales each colour channel by setting+1 and shifts it so mid-grey stays put.
            // Example: setting 2 scales by 3 and adds (-1.5+0.5)*255 = -255; setting 0 gives scale
            // 1 and shift 0.
            float contrastValue = contrastProgress + 1;
            float translateValue = (-.5f * (contrastProgress + 1) + .5f) * 255.0f;
            ColorMatrix colorMatrix = new ColorMatrix(new float[]{contrastValue,
                    0, 0, 0, translateValue, 0, contrastValue, 0, 0,
                    translateValue, 0, 0, contrastProgress + 1, 0,
                    translateValue, 0, 0, 0, 1, 0});
            return colorMatrix;
        }

        public ColorMatrix saturationMatrix(int saturationProgress) {
            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation is the setting over 256, so 256 keeps colours, 0 gives greyscale and
            // larger values boost colour.
            colorMatrix.setSaturation((float) saturationProgress / 256.0f);
            return colorMatrix;
        }
    }

    private void clearJpgFiles(String source) {
        // Only files directly in the folder ending in .jpg or .png are deleted; a missing folder
        // is ignored.
        File tempFolder = new File(source);
        if (tempFolder.exists()) {
            File[] files = tempFolder.listFiles();
            if (files != null) {
                for (File photo : files) {
                    if (photo.getName().endsWith(".jpg") || photo.getName().endsWith(".png")) {
                        photo.delete();
                    }
                }
            }
        }
    }

    InterstitialAd interstitialAd;

    private void loadInterstitialAd() {
        // The ad is loaded when the screen is created so it may be ready when an export ends; the
        // ID comes from a string resource.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // A new ad is loaded after each dismissal so a later export can show another.
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    private void showInterstitialAd() {
        // Nothing is shown if no ad has loaded yet, so exporting never waits on an ad.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    class StartupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Named helper called by doInBackground; it fills the selection from the database and
         * reports failure as false.
         */
        protected Boolean loadInBackground(Void... params) {
            try {
                database.loadSelection();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        protected void onLoadResult(Boolean success) {
            // Calls the base onPostExecute directly, as onPostExecute itself hands off to this
            // method.
            super.onPostExecute(success);
            // A failed load or an empty selection sends the user back to the splash screen;
            // otherwise the edits are padded and the grid is filled.
            if (!success) {
                Intent intent = new Intent(ArrangeImageActivity.this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                if (SelectionHolder.selectedImages.size() > 0) {
                    if (SelectionHolder.imageEdits.size() <= 0) {
                        ensureEditInfo();
                    }
                    loadImages();
                } else {
                    Intent intent = new Intent(ArrangeImageActivity.this,
                            SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // The AsyncTask callbacks delegate to the named helpers, so the database work runs off
            // the main thread and the result is handled on it.
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onLoadResult(success);
        }
    }
}
