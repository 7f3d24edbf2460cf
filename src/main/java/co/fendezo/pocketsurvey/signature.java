/*
 * Draws a finger-drawn signature as a black, round-jointed stroke and saves a view of it as a PNG.
 * One Path is shared by the touch handler, onDraw, clear and save. A down event starts a new
 * subpath, move and up events extend it through every batched point, and each redraw strokes the
 * whole path. mGetSign must be assigned before the first move, because onTouchEvent enables it
 * there.
 */
package co.fendezo.pocketsurvey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;

/**
 * A panel the user signs on with a finger. The first stroke enables mGetSign (the Save button);
 * save writes the given view, normally the panel's container mContent, as a PNG file.
 */
public class signature extends View {
    public Button mGetSign;
    public LinearLayout mContent;
    private Paint paint = new Paint();
    private Path path = new Path();

    public signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    /**
     * The caller creates the parent folder. A failure is logged and leaves no file.
     */
    public void save(View v, String strPath) {
        // The bitmap takes the view's current size, so the view must already be laid out. White is
        // painted first because the PNG keeps alpha and the path is drawn on a transparent
        // background.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        v.draw(canvas);
        try {
            FileOutputStream out = new FileOutputStream(strPath);
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("signature", "save failed: " + e.getMessage());
        }
    }

    public void clear() {
        // Resetting drops every subpath. mGetSign keeps whatever enabled state it had.
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move event batches the points sampled since the previous event. Drawing
                // through each historical point before the current one keeps fast strokes from
                // turning into straight chords.
                for (int i = 0; i < event.getHistorySize(); i++)
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                path.lineTo(x, y);
                mGetSign.setEnabled(true);
                break;
            default:
                // Cancel and any other action fall here. They add nothing to the path and are
                // reported as not handled.
                return false;
        }
        invalidate();
        // Returning true for the down event is what makes the view receive the following move and
        // up events of the gesture.
        return true;
    }
}
