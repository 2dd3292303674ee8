// Stand-in for PhotoView 1.3's uk.co.senab.photoview.PhotoViewAttacher (served 1.2.4 lacks OnSingleFlingListener).
// Pinch and double-tap zoom and drag through the ImageView's matrix; taps, flings and matrix changes go to the listeners.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    public interface OnSingleFlingListener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    /**
     * These limits are fixed in this stub, whereas PhotoView has setters that change them.
     */
    private static final float MIN_SCALE = 1f, MID_SCALE = 1.75f, MAX_SCALE = 3f;

    private ImageView mImageView;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final Matrix mBaseMatrix = new Matrix(), mSuppMatrix = new Matrix(), mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private boolean mZoomEnabled = true;
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private OnMatrixChangedListener mMatrixChangeListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnSingleFlingListener mSingleFlingListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        if (imageView instanceof PhotoView) {
            ((PhotoView) imageView).mAttacher = this;
        }
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!mScaleDetector.isInProgress()) {
                    mSuppMatrix.postTranslate(-dx, -dy);
                    checkAndDisplayMatrix();
                }
                return true;
            }

            // The fling only goes to the listener here. PhotoView also scrolls a zoomed picture
            // onward with momentum, which this stub never does.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return mSingleFlingListener != null && mSingleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mPhotoTapListener == null) {
                    return false;
                }
                RectF rect = getDisplayRect();
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                } else {
                    mPhotoTapListener.onOutsidePhotoTap();
                }
                return true;
            }

            // The jump to the next scale is instant here, while PhotoView animates its double-tap
            // zoom.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < MID_SCALE ? MID_SCALE : scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE;
                mSuppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        update();
    }

    public float getMinimumScale() {
        return MIN_SCALE;
    }

    public float getMaximumScale() {
        return MAX_SCALE;
    }

    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    public RectF getDisplayRect() {
        Drawable d = mImageView == null ? null : mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    public void setZoomable(boolean zoomable) {
        mZoomEnabled = zoomable;
        update();
    }

    /**
     * MATRIX is silently ignored here, where PhotoView throws IllegalArgumentException for it.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType != ImageView.ScaleType.MATRIX) {
            mScaleType = scaleType;
            update();
        }
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        mSingleFlingListener = listener;
    }

    public void cleanup() {
        if (mImageView != null) {
            mImageView.setOnTouchListener(null);
            mImageView.removeOnLayoutChangeListener(this);
            if (mImageView instanceof PhotoView && ((PhotoView) mImageView).mAttacher == this) {
                ((PhotoView) mImageView).mAttacher = null;
            }
        }
        mImageView = null;
        mMatrixChangeListener = null;
        mPhotoTapListener = null;
        mSingleFlingListener = null;
    }

    /** Recomputes the fitted matrix after the picture, size, scale type or zoom switch changed. */
    public void update() {
        if (mImageView == null) {
            return;
        }
        mSuppMatrix.reset();
        if (!mZoomEnabled) {
            mImageView.setScaleType(mScaleType);
            return;
        }
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        Drawable d = mImageView.getDrawable();
        int vw = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int vh = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        mBaseMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            float fit = Math.min(vw / dw, vh / dh);
            switch (mScaleType) {
                case CENTER:
                    mBaseMatrix.postTranslate((vw - dw) / 2, (vh - dh) / 2);
                    break;
                case CENTER_CROP:
                case CENTER_INSIDE:
                    float s = mScaleType == ImageView.ScaleType.CENTER_CROP ? Math.max(vw / dw, vh / dh) : Math.min(1f, fit);
                    mBaseMatrix.postScale(s, s);
                    mBaseMatrix.postTranslate((vw - dw * s) / 2, (vh - dh * s) / 2);
                    break;
                default:
                    Matrix.ScaleToFit stf = mScaleType == ImageView.ScaleType.FIT_START ? Matrix.ScaleToFit.START
                            : mScaleType == ImageView.ScaleType.FIT_END ? Matrix.ScaleToFit.END
                            : mScaleType == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER;
                    mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh), stf);
            }
        }
        checkAndDisplayMatrix();
    }

    private void checkAndDisplayMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        RectF rect = getDisplayRect();
        if (rect != null) {
            int align = mScaleType == ImageView.ScaleType.FIT_START ? 0 : mScaleType == ImageView.ScaleType.FIT_END ? 2 : 1;
            mSuppMatrix.postTranslate(
                    offset(rect.left, rect.right, mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight(), align),
                    offset(rect.top, rect.bottom, mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom(), align));
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mSuppMatrix);
        }
        mImageView.setImageMatrix(mDrawMatrix);
        if (mMatrixChangeListener != null && rect != null) {
            mMatrixChangeListener.onMatrixChanged(getDisplayRect());
        }
    }

    /** The shift that keeps the picture's edges on screen, aligned as the scale type says when it is smaller than the view. */
    private static float offset(float start, float end, float view, int align) {
        if (end - start <= view) {
            return align == 0 ? -start : align == 2 ? view - end : (view - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : end < view ? view - end : 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mZoomEnabled || mImageView == null || mImageView.getDrawable() == null) {
            return false;
        }
        // The parent stays blocked from intercepting for the whole gesture. PhotoView, by default,
        // lets the parent take over again once a drag reaches the picture's edge, as a swiping
        // ViewPager needs.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
