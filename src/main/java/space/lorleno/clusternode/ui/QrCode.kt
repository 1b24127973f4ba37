/*
 * Turns a string into a QR code and draws it with Compose. matriceQr encodes the text with ZXing
 * and returns the grid, or null when encoding fails. QrCode keeps that grid for the current text
 * and paints each set cell as a dark square, centred in a square light box with rounded corners.
 */
package space.lorleno.clusternode.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Rayon

/** La grille du QR code de [contenu] ; null si le contenu ne tient pas dans un QR code. */
internal fun matriceQr(contenu: String): BitMatrix? =
        runCatching {
            // Any exception, such as text too long for a QR code, is caught by runCatching and
            // becomes null. The grid is at least 256 cells wide, not the bare module count.
            QRCodeWriter().encode(
                contenu,
                BarcodeFormat.QR_CODE,
                256,
                256,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 1,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                ),
            )
        }.getOrNull()

/** QR code généré en local (ZXing) — jamais envoyé à un service tiers. */
@Composable
fun QrCode(contenu: String, modifier: Modifier = Modifier) {
    // Keyed on contenu, so encoding reruns only when the text changes.
    val matrice = remember(contenu) { matriceQr(contenu) }

    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(Rayon.doux))
            .background(Color(0xFFF7F8F8))
            .padding(Espace.bloc),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null grid draws nothing, leaving only the light background square.
        matrice?.let { grille ->
            Canvas(Modifier.fillMaxSize()) {
                // The shorter side is used so the code stays square. For a 300×320 canvas, taille
                // is 300 and oy is 10.
                val taille = minOf(size.width, size.height)
                // Only the width is used, since the grid is square. For example, 300 / 256 gives
                // about 1.17 px per cell.
                val cellule = taille / grille.width
                val ox = (size.width - taille) / 2f
                val oy = (size.height - taille) / 2f
                for (x in 0 until grille.width) for (y in 0 until grille.height) {
                    if (grille[x, y]) {
                        // Each square is 0.6 px larger than its cell, so fractional edges leave no
                        // gaps between neighbours.
                        drawRect(
                            color = Color(0xFF08090A),
                            topLeft = Offset(ox + x * cellule, oy + y * cellule),
                            size = Size(cellule + 0.6f, cellule + 0.6f),
                        )
                    }
                }
            }
        }
    }
}
