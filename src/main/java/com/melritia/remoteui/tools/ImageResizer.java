package com.melritia.remoteui.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageResizer {
    /**
     * Resize given Bitmap
     *
     * @param context Context
     * @param image Bitmap
     * @param widthDp int
     * @param heightDp int
     * @return result BitmapDrawable
     */
    public static BitmapDrawable resizeImage(Context context, Bitmap image, int widthDp, int heightDp) {

        int width = image.getWidth();
        int height = image.getHeight();

        // calculate the scale
        int newWidth = (int) (widthDp * context.getResources().getDisplayMetrics().density);
        int newHeight = (int) (heightDp * context.getResources().getDisplayMetrics().density);

        // Width and height are scaled separately, so the aspect ratio is not kept.
        float scaleW = ((float) newWidth) / width;
        // Example: a 192x96 image resized to 48x48 dp at density 2.0 gives scaleW 0.5 and scaleH
        // 1.0.
        float scaleH = ((float) newHeight) / height;

        // create matrix for resizing
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);

        // resize the Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);

        // create drawable
        return new BitmapDrawable(context.getResources(), resizedBitmap);
    }

    /**
     * Resize given Drawable
     *
     * @param context Context
     * @param drawable Drawable
     * @param widthDp int
     * @param heightDp int
     * @return result BitmapDrawable
     */
    public static BitmapDrawable resizeImage(Context context, Drawable drawable, int widthDp, int heightDp) {

        // convert drawable to bitmap
        Bitmap bitmap;

        // Only a bitmap created here is recycled; one taken from a BitmapDrawable stays owned by
        // that drawable.
        boolean recycleBitmap = false;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        else {
            recycleBitmap = true;
            // Requires a positive intrinsic size; drawables without one report -1, which
            // createBitmap rejects.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        // Recycling must happen only after resizing has read the source bitmap.
        BitmapDrawable result = resizeImage(context, bitmap, widthDp, heightDp);
        if (recycleBitmap) bitmap.recycle();
        return result;
    }

    /**
     * Resize given image resource
     *
     * @param context Context
     * @param resourceId int
     * @param widthDp int
     * @param heightDp int
     * @return result BitmapDrawable
     */
    public static BitmapDrawable resizeImage(Context context, int resourceId, int widthDp, int heightDp) {

        // convert resource to bitmap
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

        // check if bitmap is created
        if (bitmap == null) return null;

        // resize bitmap
        BitmapDrawable result = resizeImage(context, bitmap, widthDp, heightDp);
        // The decoded bitmap is local to this call, so it is freed after resizing, unless resizing
        // returned it unscaled.
        if (result.getBitmap() != bitmap) bitmap.recycle();
        return result;
    }

    /**
     * Resize given byte array
     *
     * @param context Context
     * @param b byte[]
     * @param widthDp int
     * @param heightDp int
     * @return result BitmapDrawable
     */
    public static BitmapDrawable resizeImage(Context context, byte[] b, int widthDp, int heightDp) {

        // convert byte array to bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

        // check if the byte array was converted
        if (bitmap == null) return null;

        // resize bitmap
        BitmapDrawable result = resizeImage(context, bitmap, widthDp, heightDp);
        // The decoded bitmap is local to this call, so it is freed after resizing, unless resizing
        // returned it unscaled.
        if (result.getBitmap() != bitmap) bitmap.recycle();
        return result;
    }
}
