package com.melritia.deemote.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for common Bitmap operations.
 */
public class BitmapHelper {
    /**
     * One shared scratch buffer handed to every decode as inTempStorage, so only one decode may
     * use it at a time; the lock guards it.
     */
    private static byte[] m_decodeBuffer = new byte[2 * 1024 * 1024];
    private static Lock m_decodeBufferLock = new ReentrantLock();
    private static final int IMAGE_MAX_SIZE = 768;

    /**
     * Decode a byte[] to a Bitmap, downsampled so that neither side is much larger than 768
     * @param bytes The byte[] to decode
     * @return The desired Bitmap instance, or null.
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        Bitmap result = null;
        Bitmap temp = null;

        // Held across both decode passes. The finally block releases it on every exit, including
        // the early null returns.
        m_decodeBufferLock.lock();
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);

            // compute downsize scaling
            int inSampleSize = 1;
            // Example: a 3000px longest side gives log2(3000/768) ≈ 1.97, which rounds to 2, so
            // inSampleSize is 4 and the result is about 750px. Sides up to about 1086px round to 0
            // and are not scaled.
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                inSampleSize = (int) Math.pow(2,
                        (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                        (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inDither = true;
            o2.inPreferredConfig = Bitmap.Config.ARGB_4444;
            o2.inPurgeable = true;
            o2.inInputShareable = true;

            o2.inTempStorage = m_decodeBuffer;
            o2.inSampleSize = inSampleSize;
            temp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2);

            if (temp == null) {
                return null;
            }

            result = temp;
        } catch (Exception e) {
            // Null bytes also end up here, through bytes.length.
            return null;
        } finally {
            m_decodeBufferLock.unlock();
        }

        return result;
    }

    /**
     * Decode an InputStream into a Bitmap, downsampled so that neither side is much larger than 768
     * @param stream The InputStream to decode
     * @return The desired Bitmap instance, or null
     */
    public static Bitmap decodeBitmap(InputStream stream) {
        byte[] bytes;
        try {
            bytes = IOUtils.toByteArray(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The whole stream is read into memory, and it is not closed here.
        return decodeBitmap(bytes);
    }
}
