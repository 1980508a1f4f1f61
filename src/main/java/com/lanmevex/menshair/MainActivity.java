/*
 * Builds the start screen, wires its buttons, tint bar and style icons to AppState, and moves the
 * picture between the live camera and a still image. onCreate picks Camera2Controller from API 21
 * and Camera1Controller below it, and hides the view the other controller would use. AppState.init
 * receives this activity and hairView before the icons are built and before reset runs. The screen
 * field records which picture is in front, and changePictureMode is the one place that sets it.
 * The camera opens in onResume once the container has been laid out, and closes in onPause.
 */
package com.lanmevex.menshair;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;
import java.io.InputStream;

import ads.InterstitialAd;

/**
 * The start screen: the camera picture or an album photo with the chosen hairstyle over it, the
 * style icons and the mode buttons. AppState calls back into it to show the current selection.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private HairView hairView;
    private ImageView stillView;
    private AspectFitLayout camera;
    /**
     * Starts on the live preview, so the first shutter press takes a photo rather than going back
     * to the camera.
     */
    private Screen screen = Screen.CameraPreview;

    /** The sample size the icons were last built with; 0 until they are built. */
    private int iconSampleSize = 0;

    /** Icon rows, Category.ordinal() order. */
    private LinearLayout[] iconRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FrameLayout container = findViewById(R.id.container);
        TextureView textureView = findViewById(R.id.textureView);
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        stillView = findViewById(R.id.stillView);
        hairView = findViewById(R.id.hairView);
        CheckView checkView = findViewById(R.id.checkView);
        // Each view is handed the other, so the two are linked both ways before AppState receives
        // hairView.
        checkView.setHairView(hairView);
        hairView.setCheckView(checkView);
        // changeHairMode and ensureIconsBuilt index this array for every Category value, so each
        // category needs a row here.
        iconRows = new LinearLayout[]{
                findViewById(R.id.mensIcons), findViewById(R.id.bizIcons)};

        Display display = getWindowManager().getDefaultDisplay();
        // Camera2 exists from API 21. The unused view is set GONE so it takes no room in the
        // container.
        if (Build.VERSION.SDK_INT >= 21) {
            camera = new Camera2Controller(display, container,
                    (CameraManager)getSystemService(CAMERA_SERVICE), textureView, stillView);
            surfaceView.setVisibility(View.GONE);
        }
        else {
            camera = new Camera1Controller(display, container, surfaceView, stillView);
            textureView.setVisibility(View.GONE);
        }
        // Set after the branch so that whichever controller was built gets the listener.
        camera.setLayoutListener(new StillModeListener(this));

        int[] buttonIds = {R.id.mensButton, R.id.bizButton, R.id.tateYokoButton, R.id.tateButton,
                R.id.yokoButton, R.id.shutterButton, R.id.switchButton, R.id.albumButton, R.id.webButton};
        // Style icons get this same listener in ensureIconsBuilt, which is why onClick ends in a
        // catch-all branch for them.
        for (int id : buttonIds)
            findViewById(id).setOnClickListener(this);
        ((SeekBar)findViewById(R.id.tintBar)).setOnSeekBarChangeListener(this);

        // init must come first, because ensureIconsBuilt asks AppState for the sample size,
        // drawable ids and each category's chosen value.
        AppState.init(getPackageName(), getResources(), 1, this, hairView);
        ensureIconsBuilt(AppState.getSampleSize());
        // reset runs after the icons exist, so any selectHairIcon call it leads to finds the rows
        // already filled.
        AppState.reset();

        // Without CAMERA the activity still starts with no camera open. After a grant, onResume is
        // where the camera opens.
        if (!cameraGranted())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first layout, TextureListener or PreviewSurfaceCallback opens the camera.
        if (cameraGranted() && ViewCompat.isLaidOut(findViewById(R.id.container)))
            camera.openCamera();
    }

    private boolean cameraGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        // The camera is released before the superclass pauses the activity, so the camera is
        // closed by the time the activity is paused.
        camera.closeCamera();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mensButton)
            AppState.setCategory(Category.Mens);
        else if (id == R.id.bizButton)
            AppState.setCategory(Category.Biz);
        else if (id == R.id.tateYokoButton)
            AppState.setOrientation(Orientation.TateYoko);
        else if (id == R.id.tateButton)
            AppState.setOrientation(Orientation.Tate);
        else if (id == R.id.yokoButton)
            AppState.setOrientation(Orientation.Yoko);
        else if (id == R.id.shutterButton)
            takeOrRetake();
        else if (id == R.id.switchButton)
            camera.setFrontFacing(!camera.isFrontFacing());
        else if (id == R.id.albumButton) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The request code is the Album ordinal, and onActivityResult ignores results that
            // carry any other code.
            startActivityForResult(intent, ImageSource.Album.ordinal());
        }
        else if (id == R.id.webButton) {
            Intent intent = new Intent(this, WebActivity.class);
            // WebActivity receives the category as a boolean and the current style index.
            intent.putExtra("IsMens", AppState.getCategory() == Category.Mens);
            intent.putExtra("Index", AppState.getCurrentValue());
            startActivity(intent);
        }
        else {
            // A style icon: its row gives the category, its tag the style index.
            Category category = v.getParent() == iconRows[Category.Biz.ordinal()] ? Category.Biz : Category.Mens;
            // Every clicked view that matches no id above must carry the Integer index tag set in
            // ensureIconsBuilt, because this cast relies on it.
            AppState.setCategoryValue(category, (Integer)v.getTag());
        }
    }

    /** The shutter takes a photo on the live camera; on a still picture it goes back to the camera. */
    private void takeOrRetake() {
        if (screen == Screen.CameraPreview) {
            camera.takePicture();
        }
        else {
            // Switching modes first hides stillView, then the camera reopens. The dialog's OK
            // button is handled by ReloadClickListener.
            changePictureMode(Screen.CameraPreview);
            camera.openCamera();
            new AlertDialog.Builder(this)
                    .setMessage(R.string.reload_message)
                    .setPositiveButton(android.R.string.ok, new ReloadClickListener(this))
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a different request returns here and leaves the screen unchanged.
        if (requestCode != ImageSource.Album.ordinal() || resultCode != RESULT_OK)
            return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Uses the same sample size as the icons. For example, a sample size of 2 decodes a
        // 3000x4000 photo as 1500x2000.
        options.inSampleSize = AppState.getSampleSize();
        // The stream for the picked content URI is closed by try-with-resources, including on
        // failure.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            stillView.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
        }
        catch (IOException e) {
            e.printStackTrace();
            // On a read failure the mode does not switch, so the screen stays as it was.
            return;
        }
        changePictureMode(Screen.AlbumStill);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The raw progress goes to AppState. Its range is whatever maximum the layout gives the
        // seek bar.
        AppState.setRatio(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /** Shows the still image on CameraStill and AlbumStill, the live camera on CameraPreview. */
    void changePictureMode(Screen value) {
        screen = value;
        // INVISIBLE rather than GONE, so the still view keeps its place and size in the layout
        // while it is hidden.
        stillView.setVisibility(value == Screen.CameraPreview ? View.INVISIBLE : View.VISIBLE);
    }

    /** Asks for a review until one was asked for, then shows an ad. */
    void showReviewOrAd() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is a string resource. Without a stored value the default false leads to the
        // review dialog.
        if (prefs.getBoolean(getString(R.string.reviewWasShown), false)) {
            InterstitialAd.show(this);
        }
        else {
            // Both buttons share one listener, which is handed the preferences editor.
            ReviewDialogListener listener = new ReviewDialogListener(this, prefs.edit());
            new AlertDialog.Builder(this)
                    .setMessage(R.string.review_message)
                    .setPositiveButton(R.string.review_positive, listener)
                    .setNegativeButton(R.string.review_negative, listener)
                    .show();
        }
    }

    /** Marks the chosen icon of the category's row. */
    void selectHairIcon(Category category, int value) {
        LinearLayout row = iconRows[category.ordinal()];
        // A value outside the row's range selects nothing. For example, -1 leaves every icon in
        // the row unselected.
        for (int i = 0; i < row.getChildCount(); i++)
            row.getChildAt(i).setSelected(i == value);
    }

    /**
     * Exactly one of the three buttons ends up selected for each Orientation value.
     */
    void changeScaleMode(Orientation value) {
        findViewById(R.id.tateYokoButton).setSelected(value == Orientation.TateYoko);
        findViewById(R.id.tateButton).setSelected(value == Orientation.Tate);
        findViewById(R.id.yokoButton).setSelected(value == Orientation.Yoko);
    }

    /** Marks the category's button and shows its icon row only. */
    void changeHairMode(Category value) {
        findViewById(R.id.mensButton).setSelected(value == Category.Mens);
        findViewById(R.id.bizButton).setSelected(value == Category.Biz);
        // The row's parent view is toggled, not the row itself, so whatever wraps the row hides
        // and shows with it.
        for (Category category : Category.values())
            ((View)iconRows[category.ordinal()].getParent())
                    .setVisibility(category == value ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one icon per style and category, decoded with the given sample size; a style exists
     * while its hair image does. Nothing is rebuilt for the sample size already built.
     */
    void ensureIconsBuilt(int sampleSize) {
        // iconSampleSize starts at 0, so the first call with a non-zero size always builds.
        if (sampleSize == iconSampleSize)
            return;
        iconSampleSize = sampleSize;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        for (Category category : Category.values()) {
            LinearLayout row = iconRows[category.ordinal()];
            // Old icons are removed so that a rebuild at a new sample size does not add
            // duplicates.
            row.removeAllViews();
            int id;
            // Indices count up from 0 until getDrawableId returns 0 for the next name, so styles
            // must be numbered without gaps. With images for 0, 1 and 3, only icons 0 and 1
            // appear.
            for (int i = 0; (id = AppState.getDrawableId(HairView.styleImageName(category, i, true))) != 0; i++) {
                ImageButton icon = new ImageButton(this);
                icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), id, options));
                icon.setBackgroundResource(R.drawable.button_background);
                // This tag is the index that onClick reads back for the style.
                icon.setTag(i);
                icon.setOnClickListener(this);
                row.addView(icon);
            }
            // New buttons start unselected, so the category's current choice is marked again after
            // every rebuild.
            selectHairIcon(category, AppState.getCategoryValue(category));
        }
    }
}
