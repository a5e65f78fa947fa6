/*
 * An ImageView that the user pans with one finger and scales with two, by editing an image Matrix
 * that is applied on every move. onTouch keeps a touch mode (0 idle, 1 drag, 2 zoom) and copies
 * matrix into savedMatrix at the start of each gesture. drag and zoom then rebuild matrix from
 * that copy plus the gesture's total change, so the changes from successive move events do not
 * pile up. setBitmap centres the bitmap using the size recorded by onSizeChanged, so it needs the
 * view to have been laid out first.
 */
package kr.cylevia.bizcardrecognition.camera2basic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class CustomImageView extends ImageView implements View.OnTouchListener{
    /**
     * matrix is what is shown; savedMatrix is the state at the start of the current gesture, which
     * drag and zoom start again from on each move.
     */
    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();

    public int touchMode = 0;

    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    public Point imageOffset = new Point();

    public float initialSpacing = 1f;
    /**
     * Scratch buffer that matrix.getValues fills; zoom reads the current scale from it.
     */
    public float[] matrixValues = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    //previous touch point, start point for dragging
    public float lastTouchX = 0;
    public float lastTouchY = 0;
    public float dragStartX = 0;
    public float dragStartY = 0;

    /**
     * Both stay -1 until onSizeChanged runs, and setBitmap and zoom use whatever value they hold
     * at the time.
     */
    public int viewWidth = -1;
    public int viewHeight = -1;
    public int bitmapWidth = -1;
    public int bitmapHeight = -1;
    public float scaleRatio;
    public boolean dragEnabled = true;

    public CustomImageView(Context context) {
        this(context, null, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnTouchListener(this);
    }
    // Zoom 레벨 조절
    public void setZoomLevel(float value) {
        // Scales about the view centre on top of the current matrix, so calls multiply: two calls
        // with 2 give 4x. Integer halves are used.
        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;

        matrix.postScale(value, value, centerX, centerY);
        setImageMatrix(matrix);
    }

    // 처음 비트맵 설정
    public void setBitmap(Bitmap bitmap) {

        if (bitmap != null) {

            this.setImageBitmap(bitmap);

            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

            // Integer halves: a 1080x1920 view and an 800x600 bitmap give an offset of 540-400 =
            // 140 and 960-300 = 660. The translation is added onto whatever the matrix already
            // holds.
            imageOffset.x = viewWidth/2 - bitmapWidth/2;
            imageOffset.y = viewHeight/2 - bitmapHeight/2;
            matrix.postTranslate(imageOffset.x, imageOffset.y);
            this.setImageMatrix(matrix);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
    }

    public void drag(MotionEvent ev) {
        matrix.getValues(matrixValues);

        float curX = ev.getX();
        float curY = ev.getY();

        // The movement is measured from the gesture's start point, not from the previous event,
        // which is why matrix is reset to savedMatrix before translating.
        float moveX = curX - startPoint.x;
        float moveY = curY - startPoint.y;

        if (dragEnabled){
            matrix.set(savedMatrix);
            matrix.postTranslate(moveX, moveY);
            this.setImageMatrix(matrix);

            lastTouchX = curX;
            lastTouchY = curY;
            dragStartX = startPoint.x;
            dragStartY = startPoint.y;
        }
    }

    // 현재 상태 체크
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                initialSpacing = computeSpacing(event);
                // Two fingers 10 px apart or closer do not start a zoom, and the mode stays as it
                // was; a larger spacing becomes the divisor for every later scale in this gesture.
                if (initialSpacing > 10f) {
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1){
                    drag(event);
                }
                else if (touchMode == 2){
                    zoom(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
            // Lifting one of two fingers goes back to dragging, measured from the zoomed matrix
            // and the finger that stays down.
            case MotionEvent.ACTION_POINTER_UP:
                savedMatrix.set(matrix);
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                startPoint.set(event.getX(remaining), event.getY(remaining));
                touchMode = 1;
                break;
        }

        // Consumes every event so that the move and up events of the gesture keep arriving.
        return true;
    }

    // 두 손가락 사이의 거리
    public final float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x*x + y*y);
    }

    // 두 손가락의 중간점을 PointF에 저장
    public final void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x/2, y/2);
    }

    public void zoom(MotionEvent event) {
        matrix.getValues(matrixValues);

        float newSpacing = computeSpacing(event);
        // Relative to the gesture start: a spacing of 200 px at the start and 300 px now gives
        // 1.5.
        float scale = newSpacing / initialSpacing;

        // The scale is read from MSCALE_X for both sides; every scale applied in this view is
        // uniform.
        float curWidth = matrixValues[Matrix.MSCALE_X]*bitmapWidth;
        float curHeight = matrixValues[Matrix.MSCALE_X]*bitmapHeight;

        // Growing is always applied, but shrinking only while the shown scale is at least 1. A
        // pinch from 1.0 to 0.8 is applied once; after that the scale is 0.8 and further shrinking
        // is refused until the fingers spread again.
        if (scale >1  || matrixValues[Matrix.MSCALE_X] >= 1) {

            float transX = viewWidth/2;
            float transY = viewHeight/2;
            if (curWidth > viewWidth || curHeight > viewHeight) {
                dragEnabled = true;
            }

            matrix.set(savedMatrix);

            scaleRatio = newSpacing / initialSpacing;

            // The pinch midpoint is used as pivot only along an axis where the image is wider or
            // taller than the view; along the other axis the view centre is used.
            transX = curWidth>viewWidth ? midPoint.x:transX;
            transY = curHeight>viewHeight ? midPoint.y:transY;
            matrix.postScale(scaleRatio, scaleRatio, transX, transY);
            this.setImageMatrix(matrix);
        }
    }

}
