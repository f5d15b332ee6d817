/*
 * Checks MainActivity under Robolectric: its first screen, how a magnetometer reading reaches the
 * graph, the gauge and the beeping note, muting, the camera permission and preview, the rate
 * buttons and dialog, Back, and pausing. Each test builds the activity through start(), which can
 * grant the camera first. Readings are pushed with field(), and idle() advances the main looper so
 * timed work runs. Private state such as the gauge's fields and the activity's camera is read by
 * reflection through get(). setUp resets statics the app keeps, because they outlive each test's
 * activity.
 */
package com.prirolor.magneticfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The store URI the app is expected to open, built from the package name
     * com.prirolor.magneticfield.
     */
    private static final String STORE_PAGE = "market://details?id=com.prirolor.magneticfield";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * A magnetometer created for each test instance; setUp registers it, and field() sends every
     * reading from it.
     */
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // These statics belong to the classes, not to an activity, so a note, mute state or
        // exceptionOne left set by one test would carry into the next. A null note1 means no note
        // has been made yet.
        SavedNotes.note1 = null;
        MainActivity.sound = true;
        MainActivity.exceptionOne = false;
        // Gives every media source a 150 ms length so the note's player can prepare inside the
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        shadowOf(sensorManager).addSensor(sensor);
    }

    /**
     * The grant must come before setup(), since the activity checks the permission during setup.
     * With false it requests the camera instead, which cameraIsAskedForThenPreviews relies on.
     */
    private void start(boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Sends one reading, then lets millis of simulated time pass so the activity's timed graph
     * updates and beeps can run.
     */
    private void field(float x, float y, float z, long millis) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).setTimestamp(1).build());
        idle(millis);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's runtime class, so fields declared on a
        // superclass cannot be read this way.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private LineGraphSeries<?> series() {
        // The graph holds a single series, as launcherOpensMainScreen checks, so index 0 is the
        // field-strength line.
        return (LineGraphSeries<?>) ((GraphView) activity.findViewById(R.id.graph)).getSeries().get(0);
    }

    /**
     * Registers a fake activity that resolves the store intent. Without it, resolveActivity finds
     * nothing and the rate buttons start nothing, as rateWithoutStoreStartsNothing shows.
     */
    private void addStoreApp() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Page";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), store);
    }

    private Camera openPreview(int width, int height) throws Exception {
        TextureView surface = activity.findViewById(R.id.surface);
        // Plays the system's part of making the preview texture available at the given size, then
        // returns the camera the activity opened, or null if it opened none.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        return (Camera) get(activity, "camera");
    }

    private boolean beeping() {
        // A beep counts only while the shared note exists and its player is playing.
        return SavedNotes.note1 != null && SavedNotes.note1.sound.isPlaying();
    }

    @Test
    public void launcherOpensMainScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(true);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(1, ((GraphView) activity.findViewById(R.id.graph)).getSeries().size());
        assertNotNull(activity.findViewById(R.id.Speedometer));
        assertEquals(R.drawable.sound_on,
                shadowOf(((ImageView) activity.findViewById(R.id.soundimg)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void readingReachesGraphAndGauge() throws Exception {
        start(true);
        // (30, 40, 0) has strength sqrt(900 + 1600 + 0) = 50, so both the graph's peak and the
        // gauge must read 50. After 4 s the series' lowest x is 299 below its highest, and the
        // viewport ends one past the newest point.
        field(30, 40, 0, 4000);
        LineGraphSeries<?> series = series();
        assertEquals(50, series.getHighestValueY(), 0.001);
        assertEquals(series.getHighestValueX() - 299, series.getLowestValueX(), 0.001);
        GraphView graph = activity.findViewById(R.id.graph);
        assertEquals(series.getHighestValueX() + 1, graph.getViewport().getMaxX(false), 0.001);
        Speedmeter gauge = activity.findViewById(R.id.Speedometer);
        assertEquals(50f, (float) get(gauge, "currSpeed"), 0.001);
        // At a reading of 50 the gauge's marker paint is red.
        assertEquals(app.getColor(android.R.color.holo_red_dark),
                ((Paint) get(gauge, "markerOn")).getColor());
    }

    @Test
    public void fieldIsCappedAt200() {
        start(true);
        // (300, 0, 0) has strength 300, and the graph holds 200 in its place.
        field(300, 0, 0, 100);
        assertEquals(200, series().getHighestValueY(), 0.001);
    }

    @Test
    public void strongFieldBeeps() {
        start(true);
        field(0, 0, 100, 100);
        assertTrue(beeping());
    }

    @Test
    public void beepBandsFollowTheField() {
        start(true);
        field(0, 0, 85, 1000);
        assertNull(SavedNotes.note1);
        assertEquals(10, MainActivity.timeticks);
        // Pairs of strength and expected timeticks. At 85 no note is made and timeticks stays 10,
        // while 86, 106, 121 and 151 give 800, 600, 450 and 250, so a stronger field gives a
        // smaller value.
        float[][] bands = {{86, 800}, {106, 600}, {121, 450}, {151, 250}};
        for (float[] band : bands) {
            field(0, 0, band[0], 1000);
            assertEquals((int) band[1], MainActivity.timeticks);
        }
    }

    @Test
    public void soundIconMutesAndUnmutes() {
        start(true);
        ImageView icon = activity.findViewById(R.id.soundimg);
        icon.performClick();
        assertFalse(MainActivity.sound);
        assertEquals(R.drawable.sound_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertTrue(MainActivity.sound);
        assertEquals(R.drawable.sound_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void muteStopsBeepAndMutedOrPausedNoteStaysSilent() {
        start(true);
        field(0, 0, 100, 100);
        assertTrue(beeping());
        activity.findViewById(R.id.soundimg).performClick();
        assertFalse(beeping());
        // With sound off, a direct playNote() stays silent. With sound back on it also stays
        // silent while pause is set.
        SavedNotes.note1.playNote();
        assertFalse(beeping());
        MainActivity.sound = true;
        MainActivity.pause = true;
        SavedNotes.note1.playNote();
        assertFalse(beeping());
    }

    @Test
    public void cameraIsAskedForThenPreviews() throws Exception {
        start(false);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result arrives with request code 101. A grant finishes the activity and starts it
        // again with its own intent, and the freshly started activity, already holding the
        // permission, previews.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());

        start(true);
        assertTrue(shadowOf(openPreview(300, 400)).isPreviewing());
    }

    @Test
    public void refusedCameraChangesNothing() {
        start(false);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        shadowOf(activity).getNextStartedActivity(); // the permission prompt
        // Nothing is started after the prompt, and the activity keeps running.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void previewSizeMatchesRatioElseClosestHeight() throws Exception {
        start(true);
        // The camera offers 320x240 and 640x480.
        Camera.Size size = openPreview(300, 400).getParameters().getPreviewSize();
        // Both offered sizes are 4:3. The 300x400 view gets 480; the 400x250 view matches no size
        // by ratio, and gets 240, the offered height nearest its own 250.
        assertEquals(480, size.height);
        controller.pause().stop();
        size = openPreview(400, 250).getParameters().getPreviewSize();
        assertEquals(240, size.height);
    }

    /** A camera that another app holds: Camera.open() throws. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraFailureShowsErrorDialogOnce() throws Exception {
        start(true);
        openPreview(300, 400);
        openPreview(300, 400);
        // Two failed opens still leave only one dialog shown, so the failure is reported just
        // once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A device without a back-facing camera: Camera.open() returns null. */
    @Implements(Camera.class)
    public static class ShadowNoBackCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoBackCamera.class)
    public void noBackCameraShowsNoErrorDialog() throws Exception {
        start(true);
        // A null camera stands for a missing back camera, not a failure. openPreview returns null,
        // and destroying the surface must raise no dialog.
        assertNull(openPreview(300, 400));
        ((TextureView) activity.findViewById(R.id.surface)).getSurfaceTextureListener()
                .onSurfaceTextureDestroyed(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotateTurnsPreviewAndIsKept() throws Exception {
        start(true);
        Camera camera = openPreview(300, 400);
        activity.findViewById(R.id.rotate).performClick();
        // One tap turns the open preview from 90 to 270 degrees, the base plus 180.
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
        Counter.rotate = 0;
        start(true);
        // Counter.rotate was zeroed, yet the new activity sets it back to 180, so the choice is
        // restored from somewhere other than that static. Another tap returns it to 0.
        assertEquals(180, Counter.rotate);
        activity.findViewById(R.id.rotate).performClick();
        assertEquals(0, Counter.rotate);
    }

    @Test
    public void rateOpensStorePageThenInfo() {
        addStoreApp();
        start(true);
        activity.findViewById(R.id.rate).performClick();
        // The first rate tap opens the store. After rateb has also been tapped, a further rate tap
        // shows an AlertDialog instead of starting the store again.
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.rateb).performClick();
        activity.findViewById(R.id.rate).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void rateWithoutStoreStartsNothing() {
        start(true);
        activity.findViewById(R.id.rate).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateDialogOnceThenInfo() {
        addStoreApp();
        start(true);
        activity.findViewById(R.id.rateb).performClick();
        // The first rateb tap shows the custom rate dialog. Its rate button opens the store and
        // dismisses it, and the next rateb tap shows an AlertDialog instead.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof CustomDialog);
        rate.findViewById(R.id.dialog_rate).performClick();
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(rate.isShowing());
        activity.findViewById(R.id.rateb).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void backSilencesAndClosesApp() {
        start(true);
        field(0, 0, 100, 100);
        // Back stops the beep and starts Framework instead of only finishing. Creating Framework
        // with that intent leaves it finishing, which ends the app's task.
        activity.onBackPressed();
        assertFalse(beeping());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Framework.class.getName(), next.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(Framework.class, next).create().get().isFinishing());
    }

    @Test
    public void pauseStopsAndResumeRestarts() {
        start(true);
        field(0, 0, 100, 100);
        controller.pause();
        // Pausing unregisters the sensor listener and silences the note, and the graph stops: a
        // second of idling adds no new x-value.
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        assertFalse(beeping());
        double last = series().getHighestValueX();
        idle(1000);
        assertEquals(last, series().getHighestValueX(), 0.001);
        controller.resume();
        // Resuming registers the listener again, and 5 ms later the last strong reading beeps
        // again with no new event.
        assertTrue(shadowOf(sensorManager).hasListener(activity));
        idle(5);
        assertTrue(beeping());
    }

    @Test
    public void bannerLoadsAd() {
        start(true);
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void gaugeReadsLayoutAndClamps() throws Exception {
        start(true);
        Speedmeter gauge = activity.findViewById(R.id.Speedometer);
        // Text size 13 comes from the layout's attributes.
        assertEquals(13f, ((Paint) get(gauge, "scalePaint")).getTextSize(), 0.001);
        // Speeds are held between 0 and 201: 250 becomes 201, and -5 becomes 0.
        gauge.onSpeedChanged(250);
        assertEquals(201f, (float) get(gauge, "currSpeed"), 0.001);
        gauge.onSpeedChanged(-5);
        assertEquals(0f, (float) get(gauge, "currSpeed"), 0.001);

        // A gauge built in code, with no attributes, still accepts a speed and draws without
        // failing.
        gauge = new Speedmeter(activity);
        gauge.onSpeedChanged(100);
        gauge.draw(new Canvas());
        assertEquals(100f, (float) get(gauge, "currSpeed"), 0.001);
    }
}
