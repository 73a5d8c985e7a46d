/*
 * Prepares a dial background. getCropBitmap scales and centre-crops a picture to the screen size,
 * getFillBitmap paints the area outside the dial shape, and bitmapToFile saves the result as a
 * PNG. Both image steps return their input unchanged when the info or the bitmap is null.
 */
package com.peltelin.lumi_device.jl.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import com.jieli.jl_rcsp.model.device.settings.v0.DialExpandInfo
import java.io.File
import java.io.FileOutputStream

/** Fits a background picture to the dial's screen and shape (DialExpandInfo); without one it is left as is. */
object BitmapUtil {
    private const val TAG = "BitmapUtil"

    /** Scales the picture to cover the screen and cuts out the centre. */
    fun getCropBitmap(info: DialExpandInfo?, src: Bitmap?): Bitmap? {
        if (info == null || src == null || info.width <= 0 || info.height <= 0) return src
        // Covering scale: for a 240×280 screen and a 1000×1000 picture, scale = max(0.24, 0.28) =
        // 0.28, so the crop is 857×1000 starting at left 71, top 0.
        val scale = maxOf(info.width.toFloat() / src.width, info.height.toFloat() / src.height)
        // coerceIn keeps the source rectangle inside the picture despite rounding.
        val cropWidth = (info.width / scale).toInt().coerceIn(1, src.width)
        val cropHeight = (info.height / scale).toInt().coerceIn(1, src.height)
        val left = (src.width - cropWidth) / 2
        val top = (src.height - cropHeight) / 2
        // The output always has the screen size; the filter flag smooths the scaling.
        val out = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(
            src, Rect(left, top, left + cropWidth, top + cropHeight),
            Rect(0, 0, info.width, info.height), Paint(Paint.FILTER_BITMAP_FLAG)
        )
        return out
    }

    /** Paints everything outside the dial's shape (circle, or rectangle with rounded corners) in the dial's colour. */
    fun getFillBitmap(info: DialExpandInfo?, src: Bitmap?): Bitmap? {
        if (info == null || src == null) return src
        // The copy is mutable, so drawing on it leaves src untouched.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val bounds = RectF(0f, 0f, out.width.toFloat(), out.height.toFloat())
        val shape = Path()
        if (info.shape == DialExpandInfo.SHAPE_CIRCLE) {
            // The circle uses the shorter side, so a non-square picture has its side bands filled
            // too.
            shape.addCircle(bounds.centerX(), bounds.centerY(), minOf(bounds.width(), bounds.height()) / 2, Path.Direction.CW)
        } else {
            shape.addRoundRect(bounds, info.radius.toFloat(), info.radius.toFloat(), Path.Direction.CW)
        }
        val outside = Path().apply {
            addRect(bounds, Path.Direction.CW)
            // The full rectangle minus the shape is exactly the area to paint.
            op(shape, Path.Op.DIFFERENCE)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = info.color
            // SRC replaces those pixels with the colour, alpha included, instead of blending over
            // them.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }
        Canvas(out).drawPath(outside, paint)
        return out
    }

    fun bitmapToFile(bitmap: Bitmap?, path: String, quality: Int) {
        if (bitmap == null) return
        try {
            File(path).parentFile?.mkdirs()
            // PNG is lossless, so quality has no effect. Missing parent folders are created first,
            // and failures are only logged, never thrown to the caller.
            FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, quality, it) }
        } catch (e: Exception) {
            Log.e(TAG, "保存图片失败: $path", e)
        }
    }
}
