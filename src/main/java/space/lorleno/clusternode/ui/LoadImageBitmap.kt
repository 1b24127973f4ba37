package space.lorleno.clusternode.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * An exception thrown by charger, or a null bitmap, yields null.
 */
internal suspend fun loadImageBitmap(charger: () -> Bitmap?): ImageBitmap? =
    runCatching { charger()?.asImageBitmap() }.getOrNull()
