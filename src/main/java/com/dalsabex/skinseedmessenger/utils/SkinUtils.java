/*
 * Renders small bitmaps from a character skin texture: a full-body thumbnail, and an 8x8 face
 * avatar from a bitmap or an image file. The thumbnail can optionally show the back view beside
 * the front and draw the outer layer over the base. Each body part is cut from a fixed rectangle
 * of the texture with Bitmap.createBitmap and drawn onto a new canvas. Textures 64 pixels high
 * have separate regions for the left limbs; any other height reuses the right limbs mirrored by
 * flip. The "ALEX" type narrows the arms by one pixel. addShadow is independent: it scales a
 * bitmap into a target size and draws a blurred, offset, colored shadow under it.
 */
package com.dalsabex.skinseedmessenger.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;

public class SkinUtils {

    /**
     * Returns null when texture is null; type must not be null, since equalsIgnoreCase is called
     * on it. The front view is 16 pixels wide and 32 high: an 8x8 head, an 8x12 body with a 4-wide
     * arm on each side, and two 4-wide legs below. It starts at x=8 so it is centered on a
     * 32-pixel canvas. With bFrontBack it starts at x=0 and the back view is at x=17 on a 33x33
     * canvas.
     */
    public static Bitmap MakeThumbnailImage(Bitmap texture, final String type, boolean bFrontBack, boolean bWith2ndLayer) {
        Bitmap image;
        BitmapFactory.Options op;
        op = new BitmapFactory.Options();
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        op.inSampleSize = 1;
        op.inPurgeable = true;
        op.inDither = true;


        // In front/back mode the extra pixel makes room for two 16-pixel figures and a one-pixel
        // gap, covering x 0..15 and 17..32.
        image = Bitmap.createBitmap(32 + (bFrontBack ? 1 : 0), 32 + (bFrontBack ? 1 : 0), Bitmap.Config.ARGB_8888);
        if (texture == null) {
            image = null;
        } else {
            Canvas canvas = new Canvas(image);
            Paint paint = new Paint();

            // px is 1 for "ALEX". Each arm crop is then one pixel narrower (3 instead of 4), and
            // arms drawn on the left side shift one pixel right so they still touch the body at
            // x=4. Back-view arm crops in a 64-high texture also start px further left.
            int px = 0;
            if (type.equalsIgnoreCase("ALEX")) {
                px = 1;
            }

            //Front Back Mode
            if (bFrontBack) {
                Bitmap head;
                Bitmap rightArm;
                Bitmap leftArm;
                Bitmap rightLeg;
                Bitmap leftLeg;
                Bitmap body;

                // Back-view parts come from regions beside the front ones. In a 64-high texture
                // the left limbs have their own regions; otherwise they are mirrors of the right
                // ones.
                if (texture.getHeight() == 64) {
                    head = Bitmap.createBitmap(texture, 8 + 16, 8, 8, 8);

                    body = Bitmap.createBitmap(texture, 32, 20, 8, 12);

                    rightArm = Bitmap.createBitmap(texture, 44 + 8 - px, 20, 4 - px, 12);
                    leftArm = Bitmap.createBitmap(texture, 44 - px, 32 + 20, 4 - px, 12);
                    rightLeg = Bitmap.createBitmap(texture, 12, 20, 4, 12);
                    leftLeg = Bitmap.createBitmap(texture, 28, 52, 4, 12);
                } else {
                    head = Bitmap.createBitmap(texture, 8 + 16, 8, 8, 8);

                    body = Bitmap.createBitmap(texture, 32, 20, 8, 12);

                    rightArm = Bitmap.createBitmap(texture, 44 + 8, 20, 4 - px, 12);
                    leftArm = flip(rightArm, Direction.HORIZONTAL);

                    rightLeg = Bitmap.createBitmap(texture, 12, 20, 4, 12);
                    leftLeg = flip(rightLeg, Direction.HORIZONTAL);

                    Bitmap.createBitmap(texture, 24 + 32, 8, 8, 8);
                }

                // The back view starts at x=17. Seen from behind, the left arm and leg are drawn
                // on the figure's left and the right ones on its right, the reverse of the front
                // view.
                int centerPos = 17;
                canvas.drawBitmap(head, 4 + centerPos, 0, paint);

                canvas.drawBitmap(body, 4 + centerPos, 8, paint);

                canvas.drawBitmap(leftArm, 0 + px + centerPos, 8, paint);
                canvas.drawBitmap(rightArm, 12 + centerPos, 8, paint);

                canvas.drawBitmap(leftLeg, 4 + centerPos, 20, paint);
                canvas.drawBitmap(rightLeg, 4 + 4 + centerPos, 20, paint);
            }

            // The front view is drawn next on the same canvas; in front/back mode it lands at x=0,
            // beside the back view already drawn.
            int centerPos;
            Bitmap head;
            Bitmap rightArm;
            Bitmap leftArm;
            Bitmap rightLeg;
            Bitmap leftLeg;
            Bitmap body;

            // Outer-layer parts stay null unless cropped, and each is drawn only when not null, so
            // a missing part is simply left out.
            Bitmap helmet = null;
            Bitmap jacket = null;
            Bitmap rightSleeve = null;
            Bitmap leftSleeve = null;
            Bitmap rightPant = null;
            Bitmap leftPant = null;

            // Any height other than 64 takes the old-layout branch, where the left limbs are
            // mirrored copies of the right ones and the helmet is the only outer-layer part.
            if (texture.getHeight() == 64) { //new Layout

                head = Bitmap.createBitmap(texture, 8, 8, 8, 8); //X,Y,W,H

                body = Bitmap.createBitmap(texture, 20, 20, 8, 12); //X,Y,W,H

                rightArm = Bitmap.createBitmap(texture, 36 + 8, 20, 4 - px, 12); //X,Y,W,H
                leftArm = Bitmap.createBitmap(texture, 36, 52, 4 - px, 12); //X,Y,W,H

                rightLeg = Bitmap.createBitmap(texture, 4, 20, 4, 12); //X,Y,W,H
                leftLeg = Bitmap.createBitmap(texture, 20, 52, 4, 12); //X,Y,W,H

                if (bWith2ndLayer) {
                    // Outer-layer crops for head, body, arms and legs, taken only when
                    // bWith2ndLayer is set.
                    helmet = Bitmap.createBitmap(texture, 32 + 8, 8, 8, 8);
                    jacket = Bitmap.createBitmap(texture, 20, 36, 8, 12); //X,Y,W,H

                    rightSleeve = Bitmap.createBitmap(texture, 36 + 8, 36, 4 - px, 12); //X,Y,W,H
                    leftSleeve = Bitmap.createBitmap(texture, 44 + 8, 48 + 4, 4 - px, 12); //X,Y,W,H

                    rightPant = Bitmap.createBitmap(texture, 4, 36, 4, 12); //X,Y,W,H
                    leftPant = Bitmap.createBitmap(texture, 4, 52, 4, 12); //X,Y,W,H
                }
            } else { //old Layout

                head = Bitmap.createBitmap(texture, 8, 8, 8, 8); //X,Y,W,H

                body = Bitmap.createBitmap(texture, 20, 20, 8, 12); //X,Y,W,H

                rightArm = Bitmap.createBitmap(texture, 36 + 8, 20, 4 - px, 12); //X,Y,W,H
                leftArm = flip(rightArm, Direction.HORIZONTAL);

                rightLeg = Bitmap.createBitmap(texture, 4, 20, 4, 12); //X,Y,W,H
                leftLeg = flip(rightLeg, Direction.HORIZONTAL);

                // The helmet is cropped here even without bWith2ndLayer, but it is drawn only
                // inside the bWith2ndLayer block below.
                helmet = Bitmap.createBitmap(texture, 32 + 8, 8, 8, 8);
            }

            // 8 centers the 16-pixel figure on the 32-pixel canvas: (32 - 16) / 2 = 8.
            centerPos = 8;
            if (bFrontBack) centerPos = 0;

            // Base parts are drawn before the outer layer so outer pixels cover them, while
            // transparent outer pixels let the base show through.
            canvas.drawBitmap(head, 4 + centerPos, 0, paint);

            canvas.drawBitmap(body, 4 + centerPos, 8, paint);

            canvas.drawBitmap(rightArm, 0 + px + centerPos, 8, paint);
            canvas.drawBitmap(leftArm, 12 + centerPos, 8, paint);

            canvas.drawBitmap(rightLeg, 4 + centerPos, 20, paint);
            canvas.drawBitmap(leftLeg, 4 + 4 + centerPos, 20, paint);

            // Overlays use the same positions as their base parts, so each layer lines up pixel
            // for pixel.
            if (bWith2ndLayer) {
                if (helmet != null) canvas.drawBitmap(helmet, 4 + centerPos, 0, paint);
                if (jacket != null) canvas.drawBitmap(jacket, 4 + centerPos, 8, paint);

                if (rightSleeve != null) canvas.drawBitmap(rightSleeve, 0 + px + centerPos, 8, paint);
                if (leftSleeve != null) canvas.drawBitmap(leftSleeve, 12 + centerPos, 8, paint);

                if (rightPant != null) canvas.drawBitmap(rightPant, 4 + centerPos, 20, paint);
                if (leftPant != null) canvas.drawBitmap(leftPant, 4 + 4 + centerPos, 20, paint);

                // Back-view overlays are drawn only when both flags are set. They reuse the front
                // overlay variables, which is fine because the front overlays have already been
                // drawn.
                if (bFrontBack) {
                    if (texture.getHeight() == 64) { //new Layout
                        helmet = Bitmap.createBitmap(texture, 32 + 24, 8, 8, 8); //X,Y,W,H

                        jacket = Bitmap.createBitmap(texture, 32, 36, 8, 12); //X,Y,W,H

                        rightSleeve = Bitmap.createBitmap(texture, 44 + 8 - px, 36, 4 - px, 12); //X,Y,W,H

                        leftSleeve = Bitmap.createBitmap(texture, 44 + 16 - px, 48 + 4, 4 - px, 12); //X,Y,W,H

                        rightPant = Bitmap.createBitmap(texture, 12, 36, 4, 12); //X,Y,W,H

                        leftPant = Bitmap.createBitmap(texture, 12, 52, 4, 12); //X,Y,W,H
                    } else { //old Layout

                        // In the old layout only the helmet has a back region; jacket, sleeves and
                        // pants stay null and are skipped.
                        helmet = Bitmap.createBitmap(texture, 32 + 24, 8, 8, 8);
                    }

                    // Back-view positions again, with left and right swapped as in the base back
                    // view.
                    centerPos = 17;

                    if (helmet != null) {
                        canvas.drawBitmap(helmet, 4 + centerPos, 0, paint);
                    }

                    if (jacket != null) {
                        canvas.drawBitmap(jacket, 4 + centerPos, 8, paint);
                    }

                    if (leftSleeve != null) {
                        canvas.drawBitmap(leftSleeve, 0 + px + centerPos, 8, paint);
                    }

                    if (rightSleeve != null) {
                        canvas.drawBitmap(rightSleeve, 12 + centerPos, 8, paint);
                    }

                    if (leftPant != null) {
                        canvas.drawBitmap(leftPant, 4 + centerPos, 20, paint);
                    }

                    if (rightPant != null) {
                        canvas.drawBitmap(rightPant, 4 + 4 + centerPos, 20, paint);
                    }
                }
            }
        }

        return image;

    }

    /**
     * Returns a new dstWidth x dstHeight ARGB bitmap with bm scaled into it and a blurred shadow
     * of color under it, offset by dx and dy. size is the blur radius. bm is only read and stays
     * with the caller; the temporary mask is recycled before returning.
     */
    public static Bitmap addShadow(final Bitmap bm, final int dstHeight, final int dstWidth, int color,
                                   int size, float dx, float dy) {
        // Create a new bitmap with the target size ( the size for the
        // bitmap with the shadow included )
        final Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        // The matrix to scale the bitmap to fit into the dimensions given
        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        // The size we want, but smaller for the shadow offset
        RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);

        // Get the matrix to scale to fit the dimensions given
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        // Use the matrix to make a copy
        Matrix dropShadow = new Matrix(scaleToFit);
        // Offset the shadow
        dropShadow.postTranslate(dx, dy);

        // Create a canvas to draw on the new image
        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Draw the image scaled small to fit
        maskCanvas.drawBitmap(bm, scaleToFit, paint);

        // Punch out the shadow
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // With SRC_OUT, the offset drawing keeps only the pixels the unshifted image did not
        // cover, so the mask holds just the part of the shadow that shows beside the image.
        maskCanvas.drawBitmap(bm, dropShadow, paint);

        // Create the blur
        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        // reset clears the SRC_OUT mode, so the shadow is drawn onto the new bitmap normally
        // rather than composited with that mode.
        paint.reset();
        paint.setAntiAlias(true);
        // Drawing the alpha-only mask with this paint fills it with color, blurred by the mask
        // filter.
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        // Create the new image
        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        Canvas retCanvas = new Canvas(ret);
        // Draw the shadow
        retCanvas.drawBitmap(mask, 0, 0, paint);

        // Draw the image on top
        retCanvas.drawBitmap(bm, scaleToFit, null);
        // Clean up
        mask.recycle();
        return ret;
    }

    /**
     * Returns null for a null texture. Otherwise it returns an 8x8 face: the head region with the
     * helmet region drawn over it. Both layout branches crop the same rectangles, so the texture
     * height doesn't change the result.
     */
    public static Bitmap MakeAvatarImage(Bitmap texture) {
        Bitmap image;
        BitmapFactory.Options op;
        op = new BitmapFactory.Options();
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        op.inSampleSize = 1;
        op.inPurgeable = true;
        op.inDither = true;

        image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        if (texture == null) {
            image = null;
        } else {
            Canvas canvas = new Canvas(image);
            Paint paint = new Paint();

            Bitmap head;
            Bitmap helmet;

            if (texture.getHeight() == 64) { //new Layout
                head = Bitmap.createBitmap(texture, 8, 8, 8, 8); //X,Y,W,H
                helmet = Bitmap.createBitmap(texture, 32 + 8, 8, 8, 8); //X,Y,W,H
            } else { //old Layout
                head = Bitmap.createBitmap(texture, 8, 8, 8, 8); //X,Y,W,H
                helmet = Bitmap.createBitmap(texture, 32 + 8, 8, 8, 8); //X,Y,W,H
            }

            canvas.drawBitmap(head, 0, 0, paint);
            if (helmet != null) {
                canvas.drawBitmap(helmet, 0, 0, paint);
            }
        }

        return image;

    }

    /**
     * Returns null when the path is null, the file doesn't exist, or decoding fails or throws;
     * otherwise it returns the face avatar of the decoded texture.
     */
    public static Bitmap MakeAvatarImage(String imagePath) {
        Bitmap texture;
        Bitmap bitmap = null;

        if (imagePath == null) return bitmap;

        File tmp = new File(imagePath);
        if (!tmp.exists()) {
            return bitmap;
        }

        BitmapFactory.Options op;

        op = new BitmapFactory.Options();
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        op.inSampleSize = 1;
        op.inPurgeable = true;
        op.inDither = true;

        texture = null;
        try {
            texture = BitmapFactory.decodeFile(imagePath, op);
        }
        catch (Exception e) {
            texture = null;
            Log.w("Exception", "MakeAvatarImage Exception..");
        }

        if(texture != null) {
            bitmap = MakeAvatarImage(texture);
        }

        return bitmap;
    }

    public enum Direction {VERTICAL, HORIZONTAL}

    ;

    /**
     * Returns a new bitmap of the same size, mirrored left-right or top-bottom, with filtering. A
     * null type returns src itself rather than a copy, so recycling src would then invalidate the
     * result.
     */
    public static Bitmap flip(Bitmap src, Direction type) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // if vertical
        if (type == Direction.VERTICAL) {
            // y = y * -1
            matrix.preScale(1.0f, -1.0f);
        }
        // if horizonal
        else if (type == Direction.HORIZONTAL) {
            // x = x * -1
            matrix.preScale(-1.0f, 1.0f);
            // unknown direction
        } else {
            // createBitmap with a matrix moves the mirrored pixels back into the visible area, so
            // no translation step is needed.
            return src;
        }

        // return transformed image
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
