/*
 * Checks lireCode against synthetic camera frames built from the app's own QR matrix, with no
 * camera involved. trame draws each module as one luminance byte in a Y plane. Trame wraps that
 * plane as a minimal ImageProxy that exposes only its size, crop, format and one plane with a row
 * stride. The cases cover rows padded beyond the width and a QR whose content is not an invitation
 * link.
 */
package space.lorleno.clusternode.ui

import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.lorleno.clusternode.enroll.EnrollCode

@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    /** A camera frame whose Y plane holds [lignes], each row padded to [pas] bytes. */
    private class Trame(private val w: Int, private val h: Int, private val pas: Int, private val y: ByteArray) : ImageProxy {
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = 35
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = pas
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        })
        /**
         * Any read of the image info fails the test with this exception.
         */
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage(): Image? = null
    }

    /** The app's own QR grid, drawn dark on light, in rows padded to [pas] bytes. */
    private fun trame(contenu: String, pas: Int): ImageProxy {
        val grille = matriceQr(contenu)!!
        val w = grille.width
        // Every byte, padding included, starts light at 0xE0, so the bytes past the width read as
        // blank background.
        val y = ByteArray(pas * grille.height) { 0xE0.toByte() }
        // One byte per module, at r * pas + c: the row stride, not the width, steps between rows.
        // For example, with pas 288, row 2, column 5 sits at byte 581.
        for (r in 0 until grille.height) for (c in 0 until w) if (grille[c, r]) y[r * pas + c] = 0x10
        return Trame(w, grille.height, pas, y)
    }

    @Test fun aFrameOfTheAppsOwnQrYieldsTheCode() {
        // lireCode must return only the six-character code carried by the link EnrollCode builds.
        val lien = EnrollCode.lien("ABCD23")
        assertEquals("ABCD23", lireCode(trame(lien, 256)))
        // Camera rows often carry padding past the width.
        assertEquals("ABCD23", lireCode(trame(lien, 288)))
    }

    @Test fun aQrThatIsNoInvitationIsIgnored() {
        // A readable QR whose text is not an invitation link yields null rather than a code.
        assertNull(lireCode(trame("https://example.org/autre", 256)))
    }
}
