/*
 * Launches the app without a device and saves a picture of its window. It first prepares what the
 * app will meet: the camera permission granted, media sources with a known length, and a
 * magnetometer registered with the sensor service. It then resolves and starts the package's
 * launcher activity, hands its preview a surface, and feeds each reading in turn with a simulated
 * second between them. Finally it renders the whole window into a PNG.
 */
package com.prirolor.magneticfield;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: plays Android's part to launch the app under Robolectric, feeds it the magnetometer
 * readings of -Dfield="x,y,z;x,y,z" and saves its window to target/screen.png.
 * Run with: mvn test -Dtest=Launch -Dfield="30,40,0;0,120,50"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Every data source reports a 150 ms length and no preparation delay, so media players the
        // app creates have media info to prepare and play from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A magnetic-field sensor is offered by the shadow sensor manager only after it is added,
        // and the readings below are sent from this same instance.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(sensor);

        // The launch intent comes from the manifest, so the activity started is whichever one the
        // package declares as its launcher, not a class named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, resume and makes the activity visible, so the layout has
        // been measured and the surface has a size on the next line.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        TextureView surface = activity.findViewById(R.id.surface);
        // Robolectric does not make the preview's texture available on its own, so the listener is
        // called directly with the view's own size to let the app start its preview.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(
                new SurfaceTexture(0), surface.getWidth(), surface.getHeight());

        // Readings are split on ';' and components on ','; without -Dfield the three defaults are
        // sent. Each reading needs at least three numbers, for example "30,40,0" gives {30, 40,
        // 0}, or the loop throws.
        for (String reading : System.getProperty("field", "30,40,0;60,80,20;0,120,50").split(";")) {
            String[] xyz = reading.split(",");
            float[] values = new float[3];
            for (int i = 0; i < 3; i++) {
                values[i] = Float.parseFloat(xyz[i].trim());
            }
            // Each event is stamped with the current nanotime and delivered to every listener
            // registered for the sensor.
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build());
            // Advancing the main looper by a simulated second runs the posted and delayed work a
            // reading triggers before the next reading arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        // Robolectric has no camera frames and paints the empty preview white, which would hide the
        // gauge's white reading; it is left out of the picture, as a dark preview would show.
        surface.setVisibility(View.INVISIBLE);
        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so drawing into it captures everything laid
        // out in the window; NATIVE graphics mode makes this a real pixel rendering.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }
}
