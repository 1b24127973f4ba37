/*
 * Runs the invitation scan screen: it asks for camera permission, then shows a live camera preview
 * and reads invitation QR codes from its frames. QrScannerScreen picks what to show from two
 * permission flags. CameraPreview binds CameraX preview and analysis to the lifecycle and runs
 * each frame through lireCode on one background thread. lireCode gets the frame's luminance from
 * luminance, tries a ZXing QR decode on it and on a rotated copy, and returns only text that
 * EnrollCode.depuisLien turns into a code. An AtomicBoolean lets onCode fire once per preview,
 * posted to the main thread.
 */
package space.lorleno.clusternode.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import space.lorleno.clusternode.enroll.EnrollCode
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.ui.theme.Trait

private const val TAG = "QrScanner"

/**
 * The scan page: asks for the camera, calls onCode as soon as an invitation is read; without the
 * permission, the user can go back to typing the code (onClose).
 */
@Composable
fun QrScannerScreen(onCode: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val colors = ClusterTheme.colors
    // Starts from the current grant, so no request is launched when access was already given;
    // remember keeps the flag across recompositions.
    val permitted = remember { mutableStateOf(
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
    ) }
    // Tells "refused" apart from "not answered yet", so the placeholder text stays up while the
    // system dialog is open.
    val denied = remember { mutableStateOf(false) }
    val askCam = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        permitted.value = ok; denied.value = !ok
    }
    // Keyed on Unit, so it runs once when the screen enters composition and only asks if
    // permission is still missing.
    LaunchedEffect(Unit) { if (!permitted.value) askCam.launch(Manifest.permission.CAMERA) }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = Espace.serre, top = 6.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.requiredSize(44.dp).clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = colors.texte3, style = MaterialTheme.typography.titleMedium) }
            Text("Scanner l\u2019invitation", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        }

        // weight(1f) gives this area all the height left between the header row and the hint text.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // There are three states: allowed shows the preview, refused shows the explanation
            // with a manual-entry button, and anything else shows a waiting label.
            if (permitted.value) {
                CameraPreview(onCode = onCode)
            } else if (denied.value) {
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "L\u2019app n\u2019a pas accès à la caméra",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "La caméra ne sert qu\u2019à lire le QR d\u2019invitation. Rien n\u2019est enregistré ni envoyé. " +
                            "On peut aussi taper le code à la main : c\u2019est le même résultat.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    Box(Modifier.padding(top = Espace.page), contentAlignment = Alignment.TopStart) {
                        // Reuses onClose, so going back to typing the code is the same action as
                        // closing the scanner.
                        BoutonCreux("Taper le code à la main", onClose)
                    }
                }
            } else {
                Text("Caméra…", color = colors.texte3, style = ClusterType.meta)
            }
            // The viewfinder frame, drawn over the preview only when the camera is allowed
            if (permitted.value) {
                Box(
                    Modifier.size(230.dp).clip(RoundedCornerShape(16.dp))
                        .border(Trait.citation, Color(0x99F7F8F8), RoundedCornerShape(16.dp)),
                )
            }
        }

        Text("Vise le QR affiché sur l\u2019autre appareil.",
            Modifier.fillMaxWidth().padding(16.dp),
            color = colors.texte3, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CameraPreview(onCode: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single thread handles frames one at a time and in order; it is shut down when the preview
    // leaves composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Kept across recompositions, so a code found once is not delivered again by later frames.
    val delivered = remember { AtomicBoolean(false) }
    DisposableEffect(Unit) { onDispose { executor.shutdown() } }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val view = PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
            val providerFuture = ProcessCameraProvider.getInstance(ctx)
            providerFuture.addListener({
                // If getting the provider or binding fails, only a warning is logged and the
                // preview stays blank.
                runCatching {
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                    // KEEP_ONLY_LATEST drops frames that arrive during a slow decode instead of
                    // queuing them.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(executor) { proxy ->
                        if (!delivered.get()) {
                            val code = lireCode(proxy)
                            if (code != null && delivered.compareAndSet(false, true)) {
                                // The analyzer runs on the background executor, so the callback is
                                // posted back to the UI thread.
                                view.post { onCode(code) }
                            }
                        }
                        // Every frame is closed, including skipped ones, because ImageAnalysis
                        // sends no new image until the current one is released.
                        proxy.close()
                    }
                    // Clears any earlier bindings before binding the preview and analysis use
                    // cases again.
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }.onFailure { Log.w(TAG, "Caméra indisponible : ${it.message}") }
            }, ContextCompat.getMainExecutor(ctx))
            view
        },
    )
}

/** Decodes one frame (falling back to a 90° turn), accepting only invitation links; null when nothing is read. */
internal fun lireCode(image: ImageProxy): String? {
    // If the frame cannot be read, it is skipped with null rather than throwing on the analyzer
    // thread.
    val src = runCatching { luminance(image) }.getOrNull() ?: return null
    val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    // A second attempt is made on a copy rotated 90° counterclockwise. PlanarYUVLuminanceSource
    // cannot rotate itself (rotateCounterClockwise throws), so the copy is turned here.
    val w = src.width
    val h = src.height
    val lum = src.matrix
    // Pixel (x, y) moves to row w-1-x, column y of an image h wide. For w=4, h=2, pixel (3,0)
    // lands at index 0 (top-left) and (0,0) at index 6 (row 3), so the right column becomes the
    // top row.
    val tournee = ByteArray(w * h).also { t -> for (y in 0 until h) for (x in 0 until w) t[(w - 1 - x) * h + y] = lum[y * w + x] }
    // Width and height are swapped for the rotated copy. Each candidate is tried in turn, and the
    // upright frame goes first.
    for (candidate in listOf(src, PlanarYUVLuminanceSource(tournee, h, w, 0, 0, h, w, false))) {
        val text = runCatching {
            // A failed decode throws, and runCatching turns that into null, so a frame with no QR
            // code simply tries the next candidate.
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(candidate))).text
        }.getOrNull()
        // Resets the reader between attempts, so state from the first try does not carry into the
        // second.
        reader.reset()
        // A QR code whose text depuisLien rejects does not end the scan; the loop moves on, and
        // null is returned at the end.
        if (text != null) EnrollCode.depuisLien(Uri.parse(text))?.let { return it }
    }
    return null
}

private fun luminance(image: ImageProxy): PlanarYUVLuminanceSource {
    // Plane 0 holds the Y (brightness) samples in the YUV_420_888 format that ImageAnalysis
    // produces by default.
    val plane = image.planes[0]
    val buffer = plane.buffer
    val rowStride = plane.rowStride
    val data = ByteArray(image.width * image.height)
    // When rows are tightly packed, one bulk copy is enough. The minOf handles a short buffer,
    // whose missing tail stays zero.
    if (rowStride == image.width) {
        buffer.get(data, 0, minOf(data.size, buffer.remaining()))
    } else {
        // Padded rows: with width 640 and rowStride 704, row y starts at byte 704·y and bytes
        // 640–703 are dropped.
        val row = ByteArray(rowStride)
        for (y in 0 until image.height) {
            buffer.position(y * rowStride)
            // The last row in the buffer can be shorter than rowStride, so the read is clamped to
            // what remains.
            val n = minOf(rowStride, buffer.remaining())
            buffer.get(row, 0, n)
            System.arraycopy(row, 0, data, y * image.width, minOf(image.width, n))
        }
    }
    return PlanarYUVLuminanceSource(data, image.width, image.height, 0, 0, image.width, image.height, false)
}
