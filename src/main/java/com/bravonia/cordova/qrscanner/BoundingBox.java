package com.bravonia.cordova.qrscanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravonia.cordova.qrscanner.ui.GraphicOverlay;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeResult;

/**
 * Graphic instance for rendering QR code position, orientation, and content
 * information during preview detection.
 */
public class BoundingBox extends GraphicOverlay.Graphic {

    // Colours are RRGGBB (or AARRGGBB) values expressed as hex integers.
    private static int mCurrentColorIndex = 0;
    private static final int[] COLOR_CHOICES = {
            Color.GREEN,
    };

    private volatile BarcodeResult mBarcode;

    private volatile Rect mCroppingRect;

    // flag indicating if the text content of the qr code needs to be shown
    private boolean mShowTextContent = false;

    // factor by which the actual rectangle size of the barcode will be multiplied
    private float mBarcodeScale = 2;

    private Paint mRectPaint;
    private Paint mTextPaint;

    private int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public BarcodeResult getBarcode() {
        return mBarcode;
    }

    public void setCroppingRect(Rect r) {
        mCroppingRect = r;
    }

    BoundingBox(GraphicOverlay overlay) {
        super(overlay);

        // The index is static and shared by every instance; with one colour it is always 0, since
        // (0 + 1) % 1 is 0.
        mCurrentColorIndex = (mCurrentColorIndex + 1) % COLOR_CHOICES.length;
        final int selectedColor = COLOR_CHOICES[mCurrentColorIndex];

        mRectPaint = new Paint();
        mRectPaint.setColor(selectedColor);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint = new Paint();
        mTextPaint.setColor(selectedColor);
        mTextPaint.setTextSize(36.0f);
    }

    /**
     * Updates the barcode instance from the detection of the most recent
     * frame.  Invalidates the relevant portions of the overlay to trigger
     * a redraw.
     */
    void updateItem(BarcodeResult barcode) {
        mBarcode = barcode;
        // postInvalidate rather than invalidate, so this may be called off the UI thread.
        postInvalidate();
    }

    /**
     * Draws the barcode annotations for position, size, and raw value on the
     * supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // Reads the volatile field once so a concurrent updateItem cannot swap the result partway
        // through drawing.
        final BarcodeResult barcodeResult = mBarcode;
        if (barcodeResult == null) {
            return;
        }

        final float offsetX = this.getOffsetX();
        final float offsetY = this.getOffsetY();

        RectF rect = this.generateEnclosingRect(barcodeResult.getResultPoints());

        if (rect != null) {
            // The cropping offset is added after translateX/translateY, so it is not scaled with
            // the points.
            rect.left = this.translateX(rect.left) + offsetX;
            rect.top = this.translateY(rect.top) + offsetY;
            rect.right = this.translateX(rect.right) + offsetX;
            rect.bottom = this.translateY(rect.bottom) + offsetY;

            canvas.drawRect(rect, mRectPaint);

            // we only draw the text content if it is enabled
            if(this.mShowTextContent) {
                // The text baseline sits on the bottom edge, so the text is drawn just above it,
                // inside the box.
                canvas.drawText(barcodeResult.getText(), rect.left, rect.bottom, mTextPaint);
            }
        }
    }

    private float getOffsetX() {
        return mCroppingRect == null ? 0 : mCroppingRect.left;
    }

    private float getOffsetY() {
        return mCroppingRect == null ? 0 : mCroppingRect.top;
    }

    /**
     * Creates a rectangle which encloses all supplied points, applying a scaling factor to make the rectangle larger
     * if set. e.g. a scaling of 2 will double the rectangle size.
     * @param result the result points
     * @return the enclosing rectangle, or null if there are no points
     */
    private RectF generateEnclosingRect(ResultPoint[] result) {

        // No points gives null, and draw then draws nothing for this result.
        if((result == null) || (result.length == 0))
            return null;

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        // Starts at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, which
        // would lose negative coordinates.
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for(ResultPoint point : result) {
            minX = Math.min(minX, point.getX());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
            minY = Math.min(minY, point.getY());
        }

        float w = maxX - minX;
        float h = maxY - minY;
        float newW = mBarcodeScale * w;
        float newH = mBarcodeScale * h;

        // The box grows only right and down from the minimum corner, so it is not centred: points
        // spanning x 10..30 with scale 2 give left 10, right 50.
        return new RectF(minX, minY, minX + newW, minY + newH);
    }
}
