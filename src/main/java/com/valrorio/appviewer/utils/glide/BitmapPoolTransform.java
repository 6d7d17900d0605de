package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops a bitmap to a circle: the largest centred circle of the image, drawn into a square bitmap
 * taken from the pool when one is free.
 */
public class BitmapPoolTransform extends BitmapTransformation {

    public BitmapPoolTransform(BitmapPool pool) {
        super(pool);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The output size follows the source, not outWidth or outHeight. A 300x200 source gives a
        // 200x200 result.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // A pooled bitmap may still hold an earlier image.
        result.eraseColor(Color.TRANSPARENT);

        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // This moves the centred square to the origin. For 300x200 the shift is (-50, 0).
        matrix.setTranslate(-(toTransform.getWidth() - size) / 2f, -(toTransform.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        // The circle fills the square edge to edge. The corners stay transparent from the erase.
        new Canvas(result).drawCircle(radius, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide uses this id as a cache key. It is the same for every instance, since the
        // transform has no settings.
        return BitmapPoolTransform.class.getName();
    }
}
