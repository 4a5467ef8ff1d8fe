/*
 * Runs bitmap cropping, matrix transformation, resizing and re-encoding inside a bound service
 * that clients reach through the IBitmapService binder returned from onBind. The stub converts the
 * integer format into a CompressFormat, delegates to transferBitmapFile, and rethrows IOException
 * or OutOfMemoryError as RemoteException so failures reach the caller across the binder.
 * transferBitmapFile decodes the whole source, crops and transforms it, optionally resizes it,
 * writes it to the destination, and recycles each intermediate bitmap.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapService extends Service {

    private static final String TAG = BitmapService.class.getSimpleName ();

    /**
     * One stub is returned to every client and holds no state of its own.
     */
    private final IBitmapService.Stub mBinder = new IBitmapService.Stub() {

        @Override
        public void transferBitmapFile(String srcFile, String dstFile, int sourceX, int sourceY, int sourceWidth, int sourceHeight, float m00, float m01, float m02,
                float m10, float m11, float m12, float m20, float m21, float m22, int compressFormat,
                int quality, int destinationWidth, int destinationHeight) throws RemoteException {
            try {
                CompressFormat cf = CompressFormat.JPEG;
                // Only PNG's ordinal selects PNG; any other value, including other formats'
                // ordinals, falls back to JPEG.
                if (compressFormat == CompressFormat.PNG.ordinal()) {
                    cf = CompressFormat.PNG;
                }

                BitmapService.this.transferBitmapFile(srcFile, dstFile, sourceX, sourceY, sourceWidth, sourceHeight, m00, m01, m02, m10, m11, m12, m20, m21, m22,
                        cf, quality, destinationWidth, destinationHeight);

            } catch (IOException e) {
                e.printStackTrace();
                RemoteException rex = new RemoteException();
                rex.initCause(e);
                throw rex;

            } catch (OutOfMemoryError e) {
                // Running out of memory while decoding or scaling is reported to the client like
                // an I/O failure instead of propagating as an error.
                e.printStackTrace();
                RemoteException rex = new RemoteException();
                rex.initCause(e);
                throw rex;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 裁剪源图片并按矩阵变换，可选缩放到目标尺寸，然后压缩写入目标文件.
     * 
     * @throws IOException
     */
    public void transferBitmapFile(String srcFile, String dstFile, int sourceX, int sourceY, int sourceWidth, int sourceHeight, float m00, float m01, float m02,
            float m10, float m11, float m12, float m20, float m21, float m22, CompressFormat compressFormat,
            int quality, int destinationWidth, int destinationHeight) throws IOException {

        Bitmap bitmap = null;
        Bitmap scaledbitmap = null;

        try {
            // Decodes the full-resolution source with default options; a null result, as for a
            // missing or unreadable file, becomes an IOException.
            bitmap = BitmapFactory.decodeFile(srcFile);
            
            if (bitmap == null) {
                throw new IOException ("cannot load bitmap file");
            }
            
            Log.d(TAG, "bitmap.getWidth()=" + bitmap.getWidth() + ";bitmap.getHeight()=" + bitmap.getHeight());
            Log.d(TAG, "x=" + sourceX + ";y=" + sourceY + ";width=" + sourceWidth + ";height=" + sourceHeight);

            int x, y, width, height;

            // Negative origins clamp to 0, and sizes are trimmed to the bitmap edge. Example: a
            // 1000 px wide source with sourceX 800 and sourceWidth 300 gives width 200, while
            // sourceX -20 gives x 0 but keeps sourceWidth.
            x = sourceX < 0 ? 0 : sourceX;
            y = sourceY < 0 ? 0 : sourceY;
            width = ((x + sourceWidth) > bitmap.getWidth()) ? (bitmap.getWidth() - x) : sourceWidth;
            height = ((y + sourceHeight) > bitmap.getHeight()) ? (bitmap.getHeight() - y) : sourceHeight;

            Matrix matrix = new Matrix();
            // The nine values fill the matrix row by row: m00 m01 m02 is the first row and m20 m21
            // m22 the perspective row.
            float[] values = { m00, m01, m02, m10, m11, m12, m20, m21, m22 };
            matrix.setValues(values);

            Bitmap transferedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height, matrix, true);
            if (transferedBitmap == null) {
                throw new IOException ("cannot transfer bitmap file");
            }
            // createBitmap can hand back the source itself when nothing changes, and recycling it
            // then would destroy the result.
            if (transferedBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = transferedBitmap;

            // Resizing happens only when both target sides are positive and differ from the
            // transformed size; otherwise the transformed size is written.
            if (destinationWidth>0 && destinationHeight>0) {
                if (destinationWidth != bitmap.getWidth() || destinationHeight != bitmap.getHeight()) {
                    Log.d(TAG, "scale bitmap as output params defined, outputWidth=" + destinationWidth + ";outputHeight=" + destinationHeight + ";" + bitmap.getWidth() +";" + bitmap.getHeight());
                    scaledbitmap = Bitmap.createScaledBitmap(bitmap, destinationWidth, destinationHeight, true);
                    bitmap.recycle();
                    bitmap = scaledbitmap;
                }

            }

            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(dstFile);
                // quality is passed straight to compress; PNG output, being lossless, ignores it.
                bitmap.compress(compressFormat, quality, out);
    
                out.flush();
                out.close();
            }

        } finally {
            // Recycles whichever bitmap is current, the written result or the last intermediate
            // after a failure, so no bitmap outlives this call.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
