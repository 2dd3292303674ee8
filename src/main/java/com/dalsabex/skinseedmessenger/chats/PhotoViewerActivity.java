/*
 * Shows one picture from the URL in the intent extras in a full-screen, zoomable view, with the
 * sender's avatar and name from the other extras. onCreate builds the views and attacher in InitUI
 * before loadInfo, because the load callback in loadImage uses the attacher and the profile,
 * renderer and label views. When the load succeeds, zoom is turned on. Pictures with transparency
 * get a toggle that reloads the same URL with the bOriginal flag flipped. Taps on or beside the
 * photo slide the top bar in or out, and the right button saves the picture to a file.
 */
package com.dalsabex.skinseedmessenger.chats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;

import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import utils.Logger;

public class PhotoViewerActivity extends FragmentActivity{
    public static final String EXTRA_PICTURE_URL = "PICTURE_URL";
    public static final String EXTRA_AVATAR_URL = "AVATAR_URL";
    public static final String EXTRA_USERNAME = "USERNAME";

    Context mContext;
    PhotoView mImageView;
    PhotoViewAttacher mAttacher;
    ImageView mAvatarView;
    TextView mUsername;

    private Toast mCurrentToast;
    /**
     * Tracks whether the top bar is shown; each photo tap inverts it through showTopBar.
     */
    boolean bVisibleTopBar;
    View mTopBar;
    View profile, renderer;
    TextView tvRender;
    /**
     * Starts false, so the first load passes true for the flag handed to Helper.displayUrlImage.
     */
    boolean bOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        // Hides the status bar so the picture gets the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;
        InitUI();
        loadInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the attacher's hold on the PhotoView; this relies on InitUI having created it
        // in onCreate.
        mAttacher.cleanup();
    }

    @Override
    public void finish() {
        super.finish();
    }


    static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %% ID: %d";
    static final String SCALE_TOAST_STRING = "Scaled to: %.2ff";
    static final String FLING_LOG_STRING = "Fling velocityX: %.2f, velocityY: %.2f";


    private void InitUI(){
        // get Reference of Views
        mImageView = (PhotoView) findViewById(R.id.iv_photo);
        // The progress drawable stays as a placeholder until loadImage replaces it.
        mImageView.setImageResource(R.drawable.progress_animation);
        profile = findViewById(R.id.profile);
        renderer = findViewById(R.id.renderer);
        tvRender = (TextView) findViewById(R.id.txt_renderer);

        // Stays hidden until a loaded bitmap with an alpha channel makes it visible.
        renderer.setVisibility(View.GONE);
        renderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the mode and reloads the same URL; the completion callback then rewrites
                // the label for the new mode.
                bOriginal = !bOriginal;
                loadImage();
            }
        });



        // Create Attacher
        mAttacher = new PhotoViewAttacher(mImageView);
        // Zoom stays off while the placeholder is shown and is enabled only after a successful
        // load.
        mAttacher.setZoomable(false);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Logger.W(Logger.getTag(), " :::: " + mAttacher.getMaximumScale() + ", " +  mAttacher.getMinimumScale());


        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
        mAttacher.setOnSingleFlingListener(new SingleFlingListener());

        mAvatarView = (ImageView) findViewById(R.id.iv_thumbnail);
        mAvatarView.setImageResource(R.drawable.progress_animation);

        mUsername = (TextView) findViewById(R.id.txt_username);
        mUsername.setText(getString(R.string.loading));


        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String skinPicUrl;
                try {
                    skinPicUrl = getIntent().getStringExtra(EXTRA_PICTURE_URL);
                    // The name comes from the current time in milliseconds, so saves made at
                    // different moments get different files.
                    String fileName = System.currentTimeMillis() + ".png";
                    Helper.downloadUrl(skinPicUrl, fileName, mContext);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only an IOException from the download leads to the failure toast; the user
                    // is told and the viewer stays open.
                    showToast(getString(R.string.toast_picture_save_failed));
                }
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Top bar, toggled by tapping the photo
        mTopBar = findViewById(R.id.top_bar_container);

    }

    private void loadInfo(){
        String avatarUrl = getIntent().getStringExtra(EXTRA_AVATAR_URL);
        String username = getIntent().getStringExtra(EXTRA_USERNAME);
        Helper.displayUrlImage(mAvatarView, avatarUrl);
        loadImage();
        mUsername.setText(username);
    }

    private void loadImage(){
        // The URL is read from the intent on every call, so the toggle always reloads the same
        // picture.
        String skinPicUrl = getIntent().getStringExtra(PhotoViewerActivity.EXTRA_PICTURE_URL);
        Helper.displayUrlImage(mImageView, skinPicUrl, false, true, !bOriginal, new Helper.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, Object result) {
                if(bSuccess) {
                    mAttacher.setZoomable(true);
                    // After a load the bar counts as shown, so the next tap hides it.
                    bVisibleTopBar = true;
                    if (result instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) result;
                        // An alpha channel selects the toggle view in place of the profile view;
                        // opaque pictures show the profile and hide the toggle.
                        if (bitmap.hasAlpha()) {
                            profile.setVisibility(View.GONE);
                            renderer.setVisibility(View.VISIBLE);
                            // The label names the mode that was just loaded, not the one the next
                            // click will switch to.
                            if(bOriginal) {
                                tvRender.setText(getString(R.string.photo_view_skin_preview_original));
                            } else {
                                tvRender.setText(getString(R.string.photo_view_skin_preview_rendered));
                            }
                        } else {
                            profile.setVisibility(View.VISIBLE);
                            renderer.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    private void showTopBar(final boolean bShow){
        if(mTopBar != null) {
            // The slide distance is 48dp converted to pixels. Showing moves the bar from that far
            // above down to its place, and hiding reverses the move.
            int posY = ResolutionUtils.dpToPx(48);
            Animation animation = null;
            if(bShow) {
                animation = new TranslateAnimation(0,0,-posY,0);
            } else {
                animation = new TranslateAnimation(0,0,0,-posY);
            }

            // The flag changes before the 300 ms animation ends, so a second tap during the slide
            // starts the opposite slide.
            bVisibleTopBar = bShow;

            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (bShow) {
                        mTopBar.setVisibility(View.VISIBLE);
                        // Fill-after keeps the bar at its final shown position once the slide-in
                        // ends.
                        animation.setFillAfter(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!bShow) {
                        // The bar leaves the layout only after the slide-out has finished, so it
                        // is seen moving off screen first.
                        mTopBar.setVisibility(View.GONE);
                        animation.setFillAfter(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mTopBar.startAnimation(animation);
        }
    }

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            Logger.W(Logger.getTag(), ":::: " + rect.toString());
        }
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            Logger.W(Logger.getTag(), "Tap.. todo animate " + bVisibleTopBar);
            // Taps on the photo and taps outside it both toggle the top bar.
            showTopBar(!bVisibleTopBar);
        }

        @Override
        public void onOutsidePhotoTap() {
            Logger.W(Logger.getTag(), "Outside Tap.. todo animate");
            showTopBar(!bVisibleTopBar);
        }
    }

    private class SingleFlingListener implements PhotoViewAttacher.OnSingleFlingListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.W(Logger.getTag(), String.format(FLING_LOG_STRING, velocityX, velocityY));
            // Returns true so the fling is reported as handled after logging.
            return true;
        }
    }

    private void showToast(CharSequence text) {
        // Cancelling the previous toast stops repeated failures from queuing one toast after
        // another.
        if (null != mCurrentToast) {
            mCurrentToast.cancel();
        }
        mCurrentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mCurrentToast.show();
    }
}
