package space.lorleno.clusternode.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Préparation des images : on les normalise toutes en JPEG orienté et redimensionné, prêt pour
 * le projecteur vision (mmproj).
 */
object ImagePrep {

    const val MAX_SIDE = 1536
    const val JPEG_QUALITY = 88

    /** Décode une image locale (Uri content://) en JPEG redimensionné. */
    fun jpegFromUri(context: Context, uri: Uri, maxSide: Int = MAX_SIDE): ByteArray {
        val cr = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Avec inJustDecodeBounds, decodeStream renvoie null : seul le flux absent est une erreur.
        val boundsStream = cr.openInputStream(uri) ?: throw IllegalArgumentException("image_unreadable")
        boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("image_unreadable")
        var inSample = 1
        var w = bounds.outWidth; var h = bounds.outHeight
        // Doubles the sample size only while the halved size still reaches maxSide, so the decoded
        // bitmap never drops below the target. Example: 6000 px with maxSide 1536 gives inSample
        // 2, because 6000/4 = 1500 is under 1536. That decodes at about 3000 px, and
        // scaleAndRotate then brings it to 1536.
        while (maxOf(w, h) / (inSample * 2) >= maxSide) inSample *= 2

        // A fresh stream is opened because the bounds pass already consumed the first one.
        val bitmap = cr.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = inSample })
        } ?: throw IllegalArgumentException("image_unreadable")

        // Orientation EXIF.
        val rotation = runCatching {
            // An unreadable or absent EXIF block falls back to 0, so the image is kept unrotated.
            cr.openInputStream(uri)?.use { rotationDegrees(ExifInterface(it)) } ?: 0
        }.getOrDefault(0)

        val resized = scaleAndRotate(bitmap, maxSide, rotation)
        return ByteArrayOutputStream().use {
            resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            // resized can be the same object as bitmap; this check avoids recycling it twice.
            if (resized !== bitmap) resized.recycle()
            bitmap.recycle()
            it.toByteArray()
        }
    }

    /**
     * Normalise une image brute (ByteArray) en JPEG redimensionné. Un JPEG déjà sous la limite
     * est renvoyé tel quel.
     */
    fun jpegFromBytes(bytes: ByteArray, maxSide: Int = MAX_SIDE): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("image_unreadable")
        val resized = scaleAndRotate(bitmap, maxSide, 0)
        // Original bytes are returned only when no scaling happened and the data starts with the
        // JPEG SOI marker. No EXIF rotation is applied on this path.
        if (resized === bitmap && bytes.isJpeg()) return bytes
        return ByteArrayOutputStream().use {
            resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            it.toByteArray()
        }
    }

    private fun ByteArray.isJpeg() = size > 3 && this[0] == 0xFF.toByte() && this[1] == 0xD8.toByte()

    /** Redimensionne à [maxSide] max et applique la rotation EXIF. */
    private fun scaleAndRotate(source: Bitmap, maxSide: Int, rotation: Int): Bitmap {
        val currentMax = maxOf(source.width, source.height)
        val ratio = if (currentMax > maxSide) maxSide.toFloat() / currentMax else 1f
        // Returns the same instance, and callers rely on that identity to skip re-encoding and
        // double recycling.
        if (ratio == 1f && rotation == 0) return source
        val matrix = Matrix()
        if (ratio != 1f) matrix.postScale(ratio, ratio)
        if (rotation != 0) matrix.postRotate(rotation.toFloat())
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun rotationDegrees(exif: ExifInterface): Int = when (
        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
