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

/**
 * Half-circle gauge drawn from -180 to 0 degrees. It fills in proportion to currSpeed / speedMax.
 */
public class Speedmeter extends View {

    /**
     * Default maximum, and also the size in pixels used when the parent sets no limit.
     */
    public static final float MAX_SPEED_VALUE = 201;
    private Paint markerOn;
    private Paint markerOff;
    private float currSpeed;
    private float speedMax;
    private float zentralX;
    private float zentralY;
    private float radius;
    private float fixReadSize = 60;
    private float fixScaleSize = 26;
    final RectF round = new RectF();
    private Paint readSize;
    private Paint paintSize;
    private int noColor = getResources().getColor(R.color.colorGrey);
    private int colorSize = Color.argb(255, 255, 255, 255);
    private int onColor = getResources().getColor(android.R.color.holo_red_dark);
    private Path pathOing;
    private Path pathOff;

    public Speedmeter(Context context) {
        this(context, null);
    }

    public Speedmeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index, so the indices must follow the attribute order in
        // R.styleable.Speedmeter.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.Speedmeter, 0, 0
        );
        try {
            currSpeed = a.getFloat(0, 0);
            colorSize = a.getColor(5, colorSize);
            fixScaleSize = a.getDimension(6, fixScaleSize);
            noColor = a.getColor(2, noColor);
            onColor = a.getColor(3, onColor);
            speedMax = a.getFloat(1, MAX_SPEED_VALUE);
            fixReadSize = a.getDimension(4, fixReadSize);
        } finally {
            a.recycle();
        }
        initDrawingTools();

    }

    private void initDrawingTools() {
        markerOn = new Paint();
        markerOn.setStyle(Paint.Style.STROKE);
        markerOn.setShadowLayer(5, 0, 0, onColor);
        markerOn.setStrokeWidth(35);
        markerOn.setColor(onColor);
        markerOn.setAntiAlias(true);

        markerOff = new Paint(markerOn);
        markerOff.setStyle(Paint.Style.FILL_AND_STROKE);
        markerOff.setColor(noColor);
        markerOff.setShadowLayer(0, 0, 0, noColor);
        markerOff.setShadowLayer(3, 0, 0, Color.WHITE);

        paintSize = new Paint(markerOff);
        paintSize.setTextSize(fixScaleSize);
        paintSize.setStrokeWidth(1);
        paintSize.setColor(colorSize);

        readSize = new Paint(paintSize);
        readSize.setStyle(Paint.Style.FILL_AND_STROKE);
        readSize.setColor(Color.WHITE);
        readSize.setTextSize(fixReadSize);
        readSize.setTypeface(Typeface.SANS_SERIF);

        pathOff = new Path();
        pathOing = new Path();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = chooseDimension(wMode, wSize);
        int height = chooseDimension(hMode, hSize);

        // The view is square. The shorter side is used for both, and the centre sits at half of
        // it.
        int dim = Math.min(width, height);

        zentralX = dim / 2;
        zentralY = dim / 2;

        setMeasuredDimension(dim, dim);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        if (width > height) {
            // A third of the shorter side. For example, 600 px gives a radius of 200.
            radius = height / 3;
        } else {
            radius = width / 3;
        }
        round.set(zentralX - radius, zentralY - radius, zentralX + radius, zentralY + radius);
    }

    private int chooseDimension(int mode, int i) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return i;
        } else {
            // Reached only when the parent's mode is UNSPECIFIED.
            return getSizeRef();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        createScaleBackground(canvas);
        createLegend(canvas);
        createScale(canvas);
        createReading(canvas);
    }

    private void createScale(Canvas canvas) {
        pathOing.reset();
        // Draws a 2-degree tick every 4 degrees up to the filled fraction. For example, 100 of 201
        // fills to about -90 degrees.
        for (int i = -180; i < (-180 + 180 * currSpeed / speedMax); i = i + 4) {
            pathOing.addArc(round, i, 2);
        }
        canvas.drawPath(pathOing, markerOn);

    }

    private void createScaleBackground(Canvas canvas) {
        pathOff.reset();
        for (int i = -180; i < 0; i = i + 4) {
            pathOff.addArc(round, i, 2);
        }
        canvas.drawPath(pathOff, markerOff);
    }

    private void createLegend(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // The canvas is turned 180 degrees so labels along the circle start at the arc's left end
        // and run over the top.
        canvas.rotate(-180, zentralX, zentralY);
        Path textPath = new Path();
        // Half the circumference, matching the arc's length. Label i sits at t * i / speedMax,
        // e.g. 90 of 201 sits about 45% along. Labels run 0 to 180 in steps of 30.
        double t = Math.PI * radius;
        for (int i = 0; i < speedMax; i = (int) (i + 30)) {
            textPath.addCircle(zentralX, zentralY, radius, Path.Direction.CW);
            String test = String.format("%d", (int) (i));
            canvas.drawTextOnPath(test, textPath, (float) (t * i / speedMax), -30, paintSize);
        }
        canvas.restore();
    }

    private void createReading(Canvas canvas) {
        Path textPath2 = new Path();
        String h = String.format("%d \u00b5T", (int) currSpeed);
        int cnt = h.length();
        float[] val = new float[cnt];
        readSize.getTextWidths(h, val);

        float width = 0;
        for (float item : val) {
            width += item;
        }
        // Centred horizontal path whose length is the summed glyph widths, so the reading is
        // centred on the gauge.
        textPath2.moveTo(zentralX - width / 2, zentralY);
        textPath2.lineTo(zentralX + width / 2, zentralY);
        canvas.drawTextOnPath(h, textPath2, 0, 0, readSize);
    }

    public void onSpeedChanged(float magnitude) {
        // Uses the same thresholds as MainActivity's beep bands. The arc turns from red toward
        // green as the field rises.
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
        invalidate();
    }


    /**
     * Clamped to [0, speedMax] so the fill never passes the half circle.
     */
    public void setCurrspeed(float v) {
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
