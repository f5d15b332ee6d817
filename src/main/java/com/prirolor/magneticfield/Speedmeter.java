/*
 * Draws a half-circle gauge: grey background ticks, colored ticks up to the current value, labels
 * every 30 units and the value in µT at the center. onMeasure makes the view square and sets the
 * center, onSizeChanged sets the radius and the arc bounds, and onDraw paints the layers in order.
 * onSpeedChanged picks a color band, clamps the value through setCurrspeed and requests a redraw.
 */
package com.prirolor.magneticfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class Speedmeter extends View {

    /**
     * Default maximum when the XML attribute is absent; getSizeRef also uses it as the fallback
     * size in pixels.
     */
    public static final float MAX_SPEED_VALUE = 201;
    private Paint markerOn;
    private Paint markerOff;
    /**
     * Kept within [0, speedMax] by setCurrspeed.
     */
    private float currSpeed;
    private float speedMax;
    private float centerX;
    private float centerY;
    private float radius;
    private float readingTextSize = 60;
    private float scaleTextSize = 26;
    /**
     * Square bounds of the arcs, recomputed in onSizeChanged from centerX, centerY and radius.
     */
    final RectF round = new RectF();
    private Paint readingPaint;
    private Paint scalePaint;
    /**
     * Resource colors serve as defaults that XML attributes may replace in the constructor.
     */
    private int offColor = getResources().getColor(R.color.colorGrey);
    private int scaleColor = Color.WHITE;
    private int onColor = getResources().getColor(android.R.color.holo_red_dark);
    private Path pathOn;
    private Path pathOff;

    public Speedmeter(Context context) {
        this(context, null);
    }

    public Speedmeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.Speedmeter, 0, 0
        );
        try {
            currSpeed = a.getFloat(R.styleable.Speedmeter_currentValue, 0);
            scaleColor = a.getColor(R.styleable.Speedmeter_scaleTextColor, scaleColor);
            scaleTextSize = a.getDimension(R.styleable.Speedmeter_scaleTextSize, scaleTextSize);
            offColor = a.getColor(R.styleable.Speedmeter_offColor, offColor);
            onColor = a.getColor(R.styleable.Speedmeter_onColor, onColor);
            speedMax = a.getFloat(R.styleable.Speedmeter_maximum, MAX_SPEED_VALUE);
            readingTextSize = a.getDimension(R.styleable.Speedmeter_readingTextSize, readingTextSize);
        } finally {
            // Recycled in finally so the TypedArray is returned even when reading an attribute
            // throws.
            a.recycle();
        }
        // The paints are built only after the attributes are read, because they use the final
        // colors and text sizes.
        initDrawingTools();

    }

    private void initDrawingTools() {
        markerOn = new Paint();
        markerOn.setStyle(Paint.Style.STROKE);
        markerOn.setShadowLayer(5, 0, 0, onColor);
        markerOn.setStrokeWidth(35);
        markerOn.setColor(onColor);
        markerOn.setAntiAlias(true);

        // Copies the 35 px stroke and antialiasing from markerOn, then changes the style, color
        // and glow.
        markerOff = new Paint(markerOn);
        markerOff.setStyle(Paint.Style.FILL_AND_STROKE);
        markerOff.setColor(offColor);
        markerOff.setShadowLayer(0, 0, 0, offColor);
        markerOff.setShadowLayer(3, 0, 0, Color.WHITE);

        // Text paint taken from markerOff with a 1 px stroke so the glyph outlines stay thin.
        scalePaint = new Paint(markerOff);
        scalePaint.setTextSize(scaleTextSize);
        scalePaint.setStrokeWidth(1);
        scalePaint.setColor(scaleColor);

        readingPaint = new Paint(scalePaint);
        readingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        readingPaint.setColor(Color.WHITE);
        readingPaint.setTextSize(readingTextSize);
        readingPaint.setTypeface(Typeface.SANS_SERIF);

        pathOff = new Path();
        pathOn = new Path();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = chooseDimension(wMode, wSize);
        int height = chooseDimension(hMode, hSize);

        // The view is a square sized to the smaller dimension; integer division makes a side of
        // 401 give a center of 200.
        int dim = Math.min(width, height);

        centerX = dim / 2;
        centerY = dim / 2;

        setMeasuredDimension(dim, dim);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        if (width > height) {
            // A third of the smaller side, so a 600x600 view gets radius 200 and arcs 400 px
            // across.
            radius = height / 3;
        } else {
            radius = width / 3;
        }
        round.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    private int chooseDimension(int mode, int i) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return i;
        } else {
            // UNSPECIFIED modes fall back to 201 px.
            return getSizeRef();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background ticks are drawn first so the colored ticks cover them.
        createScaleBackground(canvas);
        createLegend(canvas);
        createScale(canvas);
        createReading(canvas);
    }

    private void createScale(Canvas canvas) {
        pathOn.reset();
        // Android arc angles run clockwise from 3 o'clock, so -180 to 0 spans the top half from
        // left to right, with a 2-degree tick every 4 degrees. For example, a value of 100 with a
        // maximum of 201 gives a limit of -90.45, so ticks start at -180 through -92, which is 23
        // ticks; the background draws 45.
        for (int i = -180; i < (-180 + 180 * currSpeed / speedMax); i = i + 4) {
            pathOn.addArc(round, i, 2);
        }
        canvas.drawPath(pathOn, markerOn);

    }

    private void createScaleBackground(Canvas canvas) {
        pathOff.reset();
        for (int i = -180; i < 0; i = i + 4) {
            pathOff.addArc(round, i, 2);
        }
        canvas.drawPath(pathOff, markerOff);
    }

    private void createLegend(Canvas canvas) {
        // The rotation is saved and later restored so it does not affect the scale and reading
        // drawn afterwards.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(-180, centerX, centerY);
        Path textPath = new Path();
        // Half the circumference. After the 180-degree rotation the circle path starts at the left
        // and runs over the top, so label i sits at the fraction i/speedMax of that half. With the
        // default maximum, the labels are 0 through 180 in steps of 30, placed 30 px off the
        // circle.
        double t = Math.PI * radius;
        for (int i = 0; i < speedMax; i = i + 30) {
            textPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
            String label = String.format("%d", i);
            canvas.drawTextOnPath(label, textPath, (float) (t * i / speedMax), -30, scalePaint);
        }
        canvas.restore();
    }

    private void createReading(Canvas canvas) {
        Path textPath = new Path();
        // The value is truncated to a whole number before display.
        String reading = String.format("%d \u00b5T", (int) currSpeed);
        int cnt = reading.length();
        float[] val = new float[cnt];
        // The glyph widths are summed so the text line can be centered horizontally on the gauge
        // center.
        readingPaint.getTextWidths(reading, val);

        float width = 0;
        for (float item : val) {
            width += item;
        }
        textPath.moveTo(centerX - width / 2, centerY);
        textPath.lineTo(centerX + width / 2, centerY);
        canvas.drawTextOnPath(reading, textPath, 0, 0, readingPaint);
    }

    public void onSpeedChanged(float magnitude) {
        // The color thresholds match soundLoop's bands in MainActivity, so the tick color changes
        // exactly where the beep rate changes.
        if (magnitude > 150) {
            markerOn.setColor(getResources().getColor(android.R.color.holo_green_dark));
        } else if (magnitude > 120) {
            markerOn.setColor(getResources().getColor(android.R.color.holo_green_light));
        } else if (magnitude > 105) {
            markerOn.setColor(getResources().getColor(android.R.color.holo_orange_light));
        } else if (magnitude > 85) {
            markerOn.setColor(getResources().getColor(android.R.color.holo_orange_dark));
        } else {
            markerOn.setColor(getResources().getColor(android.R.color.holo_red_dark));
        }

        setCurrspeed(magnitude);
        // invalidate schedules onDraw with the new value and color.
        invalidate();
    }


    public void setCurrspeed(float v) {
        // Clamps into [0, speedMax]; for example, -5 is stored as 0.
        if (v > speedMax) {
            currSpeed = speedMax;
        } else if (v < 0) {
            currSpeed = 0;
        } else {
            currSpeed = v;
        }
    }

    private int getSizeRef() {
        return (int) MAX_SPEED_VALUE;
    }
}
