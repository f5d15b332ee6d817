/*
 * Shows the strength of the magnetic-field sensor as a scrolling line graph and a Speedmeter dial
 * over a live camera preview, and beeps faster as the field grows. onSensorChanged only stores the
 * latest capped magnitude in a field. Two Handler runnables started in onResume read that field:
 * graphLoop plots it every 10 ms, and soundLoop plays SavedNotes.note1 at an interval picked from
 * magnitude bands. onPause unregisters the sensor and removes both runnables. The camera is opened
 * in onSurfaceTextureAvailable only when permission is true, and released in
 * onSurfaceTextureDestroyed.
 */
package com.prirolor.magneticfield;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SensorEventListener, TextureView.SurfaceTextureListener {

    /**
     * Latest field strength in microtesla, capped at 200 by onSensorChanged and read on every tick
     * of both loops.
     */
    private float magnitude;
    private LineGraphSeries<DataPoint> series;
    /**
     * X coordinate of the next graph point, incremented once per graphLoop tick.
     */
    private int lastX = 0;
    /**
     * Right edge of the visible window; it runs one unit ahead of the newest point, so after the
     * first tick the point is at x 0 and the window is [-299, 1].
     */
    private float graphViews = 0;
    /**
     * Width of the visible window in samples, and also the most points appendData keeps in the
     * series.
     */
    private final int GRAPH_X_MAX_VIEW = 300;
    /**
     * Fixed y ceiling, kept above the 200 cap so a capped reading still shows inside the graph.
     */
    private final int GRAPH_Y_MAX_VIEW = 210;
    private SensorManager sensorManager;
    /**
     * Both handlers are created while the activity is constructed on the main thread, so the loops
     * run on the UI thread and can touch the views.
     */
    final Handler graphHandler = new Handler();
    final Handler soundHandler = new Handler();
    private Runnable soundLoop;
    private Runnable graphLoop;
    private Speedmeter speedmeter;
    private TextureView textureView;
    private boolean previewOn = false;
    /**
     * Gates camera opening in the surface callbacks; set only when camera permission is known to
     * be granted.
     */
    private boolean permission = false;
    private Camera camera;
    /**
     * Static, so parameters read from one camera instance are applied again when the camera is
     * reopened later in the same process.
     */
    private static Camera.Parameters mParameters;
    /**
     * Delay in milliseconds before the next soundLoop run, chosen from the current magnitude band.
     */
    public static int timeticks = 10;
    private Context ctx;
    /**
     * Read by Note.playNote so no sound starts while the activity is paused.
     */
    public static boolean pause;
    /**
     * Mute switch toggled by mute and read by Note.playNote.
     */
    public static boolean sound = true;
    private ImageView soundImg;
    /**
     * Set before showErrorDialog so that a burst of camera failures raises only one dialog.
     */
    public static boolean exceptionOne;
    private final int REQUEST_CODE = 101;
    /**
     * True once a preview size has been chosen and applied; cleared in onPause and onStop so the
     * next surface setup chooses again.
     */
    private boolean cameraConfigured = false;
    private GraphView graph;
    /**
     * While true, the stopPreview call before reconfiguring is skipped; it is cleared on every
     * surface setup.
     */
    private static boolean noPrev;
    private Camera.Size mPreviewSize;
    private Viewport viewport;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; the action bar is then
        // hidden straight away.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        ctx = this;

        SharedPreferences rotate = ctx.getSharedPreferences(
                "ROTATE", Context.MODE_PRIVATE);
        // The stored flag is 0 or 1 as written by swap; 0 gives Counter.rotate 0 and any other
        // value gives 180.
        int ra = rotate.getInt("ROTATE", 0);
        if (ra == 0) {
            Counter.rotate = 0;
        } else {
            Counter.rotate = 180;
        }
        // Below API 23 the permission is granted at install, so the texture listener is attached
        // at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                // While this request is pending no listener is attached; on a grant,
                // onRequestPermissionsResult restarts the activity, and the next onCreate takes
                // the granted branch.
                this.requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE);
            } else if (this.checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                textureView = findViewById(R.id.surface);
                textureView.setSurfaceTextureListener(this);
                permission = true;
            }
        } else {
            textureView = findViewById(R.id.surface);
            textureView.setSurfaceTextureListener(this);
            permission = true;
        }
        // Looked up again so textureView is set even while the permission request is pending.
        textureView = findViewById(R.id.surface);
        soundImg = findViewById(R.id.soundimg);



        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        graph = findViewById(R.id.graph);
        int colorBackground = getResources().getColor(R.color.colorBackground);
        graph.setBackgroundColor(colorBackground);
        // Android reports magnetic-field values in microtesla, hence the axis title.
        graph.getGridLabelRenderer().setVerticalAxisTitle("\u00b5Tesla");
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
        // X values are only sample counts, so their labels are hidden.
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorGrey));
        graph.getGridLabelRenderer().setVerticalLabelsColor(getResources().getColor(R.color.colorGrey));
        graph.getGridLabelRenderer().setHighlightZeroLines(false);
        graph.getGridLabelRenderer().reloadStyles();
        series = new LineGraphSeries<DataPoint>();
        series.setThickness(3);
        series.setColor(getResources().getColor(R.color.colorSeries));
        graph.addSeries(series);

        viewport = graph.getViewport();
        viewport.setScrollable(true);
        // Manual bounds stop the graph from autoscaling; graphLoop moves the x window itself on
        // each tick.
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        // The window starts at [-300, 0], and graphLoop shifts it right by one unit per sample.
        viewport.setMinX(-GRAPH_X_MAX_VIEW);
        viewport.setMaxX(0);
        viewport.setMinY(0);
        viewport.setMaxY(GRAPH_Y_MAX_VIEW);
        speedmeter = findViewById(R.id.Speedometer);
        // Sensor updates start here as well; onResume registers again after each onPause removes
        // the listener.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);

        // Initializes the ads library with the app id, then loads one banner request into the
        // layout's ad view.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant the activity finishes and starts again with its own intent, so the surface
        // listener gets attached. On a denial nothing changes: the graph, dial and sound still
        // work, but there is no camera preview.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permission = true;
                finish();
                startActivity(getIntent());
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clearing pause lets Note start sounds again.
        pause = false;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);

        // Each run picks a delay from the current magnitude band, plays the shared note, and then
        // reschedules itself. For example, a magnitude of 130 falls in the band above 120, so the
        // note plays and the next check comes 450 ms later. At 85 or below nothing plays and the
        // check repeats every 10 ms, so a rise is heard almost at once.
        soundLoop = new Runnable() {
            @Override
            public void run() {
                if (magnitude > 150) {
                    timeticks = 250;
                    try {
                        // The Note is created lazily on the first beep and shared through the
                        // static SavedNotes.note1. Exceptions are swallowed so the loop still
                        // reschedules.
                        if (SavedNotes.note1 == null) {
                            SavedNotes.note1 = new Note(R.raw.sound, ctx);
                        }
                        SavedNotes.note1.playNote();
                    } catch (Exception e) {
                    }
                } else if (magnitude > 120) {
                    timeticks = 450;
                    try {
                        if (SavedNotes.note1 == null) {
                            SavedNotes.note1 = new Note(R.raw.sound, ctx);
                        }
                        SavedNotes.note1.playNote();
                    } catch (Exception e) {
                    }
                } else if (magnitude > 105) {
                    timeticks = 600;
                    try {
                        if (SavedNotes.note1 == null) {
                            SavedNotes.note1 = new Note(R.raw.sound, ctx);
                        }
                        SavedNotes.note1.playNote();
                    } catch (Exception e) {
                    }
                } else if (magnitude > 85) {
                    timeticks = 800;
                    try {
                        if (SavedNotes.note1 == null) {
                            SavedNotes.note1 = new Note(R.raw.sound, ctx);
                        }
                        SavedNotes.note1.playNote();
                    } catch (Exception e) {
                    }
                } else {
                    timeticks = 10;
                }
                // The loop repeats until onPause removes it with removeCallbacks.
                soundHandler.postDelayed(this, timeticks);
            }
        };
        graphLoop = new Runnable() {
            @Override
            public void run() {
                // With scrollToEnd false and a cap of 300, the series keeps only the latest 300
                // points. After 500 ticks the newest point is at x 499, and the lines below set
                // the window to [200, 500].
                series.appendData(new DataPoint(lastX++, magnitude), false, GRAPH_X_MAX_VIEW);
                graphViews++;
                viewport.setMinX(graphViews - GRAPH_X_MAX_VIEW);
                viewport.setMaxX(graphViews);
                // The dial gets the same sample as the graph on every tick, about 100 times a
                // second.
                speedmeter.onSpeedChanged(magnitude);
                graphHandler.postDelayed(this, 10);
            }
        };


        // Both loops start 1 ms after resume and then keep rescheduling themselves.
        soundHandler.postDelayed(soundLoop, 1);
        graphHandler.postDelayed(graphLoop, 1);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float mag_x = event.values[0];
            float mag_y = event.values[1];
            float mag_z = event.values[2];
            // Euclidean length of the three axis readings; for example, (30, 40, 0) gives 50 µT.
            magnitude = (float) (Math.sqrt((mag_x * mag_x) + (mag_y * mag_y) + (mag_z * mag_z)));
            // The cap matches the dial range and stays under the graph's y ceiling of 210.
            if (magnitude > 200) {
                magnitude = 200;
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Without permission this returns with no camera opened.
        if (permission) {
            try {
                // Camera.open takes the first back-facing camera and returns null when there is
                // none, so the preview is then skipped.
                camera = Camera.open();
                if (camera == null) {
                    return;
                } else {
                    // Parameters saved from an earlier open are applied to the new instance before
                    // anything else.
                    if (mParameters != null) {
                        camera.setParameters(mParameters);
                    }
                    // The base 90 degrees fits a portrait display, and Counter.rotate adds 0 or
                    // 180, so the result is 90 or 270.
                    camera.setDisplayOrientation(90 + Counter.rotate);

                    camera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            if (mParameters == null) {
                                return;
                            }
                        }
                    });
                }
                // A running preview is stopped before its parameters change.
                if (previewOn && !noPrev) {
                    camera.stopPreview();
                }
                noPrev = false;
                // A preview size is chosen only on the first setup after onPause or onStop.
                if (!cameraConfigured) {
                    mParameters = camera.getParameters();
                    // Querying or setting focus modes may throw; any failure is ignored and the
                    // preview runs without auto focus.
                    try {
                        if (mParameters.getSupportedFocusModes().contains(
                                Camera.Parameters.FOCUS_MODE_AUTO)) {
                            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    } catch (Exception e) {
                    }

                    mPreviewSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), width, height);
                    // When no size is found, cameraConfigured stays false, so the next surface
                    // setup tries again.
                    if (mPreviewSize != null) {
                        mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                        camera.setParameters(mParameters);
                        cameraConfigured = true;
                    }
                }
                try {
                    // An IOException here shows the error dialog, but startPreview below is still
                    // attempted.
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!exceptionOne) {
                        exceptionOne = true;
                        showErrorDialog();
                    }
                }
                camera.startPreview();
                previewOn = true;
            } catch (Exception e) {
                // Any other camera failure shows the error dialog, once per exceptionOne flag.
                if (!exceptionOne) {
                    exceptionOne = true;
                    showErrorDialog();
                }
            }
        }
    }

    /**
     * Non-cancelable dialog whose OK button sends the task to the back and ends the process.
     */
    public void showErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_info1title));
        alert.setMessage(getString(R.string.app_info1msg));
        alert.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                exceptionOne = false;
            }
        }).show();
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            // On a resize, the preview switches to the first entry of the supported size list and
            // restarts; failures are ignored.
            if (camera != null) {
                mParameters.setPreviewSize(mParameters.getSupportedPreviewSizes().get(0).width, mParameters.getSupportedPreviewSizes().get(0).height);
                camera.setParameters(mParameters);
                camera.startPreview();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        try {
            if (permission && camera != null) {
                // The preview callback is cleared before stopPreview and release so no frames are
                // delivered during teardown.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewOn = false;
                camera.release();
            }
        } catch (Exception e) {
            if (!exceptionOne) {
                exceptionOne = true;
                showErrorDialog();
            }
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * The first pass keeps sizes whose width/height ratio is within 0.1 of h/w and picks the one
     * whose height is closest to h; ties keep the earlier size. Example: for a 1080x1920 view the
     * target is 1.78, so a 1920x1080 size (ratio 1.78) qualifies. The view is given as height over
     * width because camera sizes are landscape. The result is null only for a null or empty list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        double minDiff1 = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
                if (Math.abs(size.height - targetHeight) < minDiff1) {
                    optimalSize = size;
                    minDiff1 = Math.abs(size.height - targetHeight);
                }
            }
        }


        // No size matches the aspect ratio: fall back to the closest height
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Forces the next surface setup to choose a preview size again.
        cameraConfigured = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        cameraConfigured = false;
        // Stops sensor updates and both loops, and silences any note already playing.
        sensorManager.unregisterListener(this);
        soundHandler.removeCallbacks(soundLoop);
        graphHandler.removeCallbacks(graphLoop);
        pause = true;
        stopPlaying();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so instead of finishing, Back silences the sound and opens
        // Framework.
        stopPlaying();
        pause = true;
        MainActivity.this.startActivity(new Intent(MainActivity.this, Framework.class));
    }

    public void stopPlaying() {
        // note1 is null until the first beep; the NullPointerException is caught and ignored.
        try {
            SavedNotes.note1.stopPlaying();
        } catch (Exception e) {
        }
    }

    public void mute(View v) {
        // Muting also stops the current note. Unmuting only swaps the icon, and the next soundLoop
        // beep is heard again.
        if (sound) {
            soundImg.setImageResource(R.drawable.sound_off);
            stopPlaying();
        } else {
            soundImg.setImageResource(R.drawable.sound_on);
        }
        sound = !sound;
    }

    public void showRatedDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_info1title));
        alert.setMessage(getString(R.string.app_info3msg));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }).show();
    }

    public void review(View v) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(
                    "RATER", Context.MODE_PRIVATE);
            int u = prefs.getInt("LAUNCHES", 0);
            // LAUNCHES equal to 1 means reviewb has already shown its dialog. Otherwise the store
            // page for this package opens, but only when some app can handle the intent.
            if (u != 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, (Uri.parse("market://details?id=" + getPackageName())));
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
            } else {
                showRatedDialog();
            }
        } catch (Exception e) {

        }
    }

    public void reviewb(View v) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(
                    "RATER", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            int u = prefs.getInt("LAUNCHES", 0);
            // The first call stores LAUNCHES as 1 with a synchronous commit and shows CustomDialog
            // in a transparent window; later calls show showRatedDialog instead.
            if (u != 1) {
                editor.putInt("LAUNCHES", 1).commit();
                final CustomDialog rateD = new CustomDialog(this, ctx);
                rateD.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                rateD.setCanceledOnTouchOutside(false);
                rateD.show();

            } else {
                showRatedDialog();
            }
        } catch (Exception e) {

        }
    }

    public void swap(View r) {
        try {
            SharedPreferences rotate = ctx.getSharedPreferences(
                    "ROTATE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = rotate.edit();

            // Flips the stored flag between 0 and 1 and Counter.rotate between 0 and 180, then
            // applies the new orientation to an open camera at once.
            int ra = rotate.getInt("ROTATE", 0);
            if (ra == 0) {
                editor.putInt("ROTATE", 1).commit();
                Counter.rotate = 180;
            } else {
                editor.putInt("ROTATE", 0).commit();
                Counter.rotate = 0;
            }
            if (camera != null) {
                camera.setDisplayOrientation(90 + Counter.rotate);
            }
        } catch (Exception e) {
        }
    }
}
