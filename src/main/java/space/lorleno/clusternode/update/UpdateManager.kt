/*
 * Fetches a JSON release manifest over HTTP, downloads the announced APK into an updates folder in
 * app-private storage, checks its SHA-256 digest and hands it to the system installer through a
 * FileProvider URI. Progress and outcome go out through one UpdateStatus flow: Checking, then
 * Available or UpToDate, then Downloading, Verifying and Ready, with Failed on errors. The
 * download job works as a shared busy flag, since check and downloadAndPrepare both return early
 * while it is active. The time of the last check is stored through the settings repository, so the
 * throttle on automatic checks holds across restarts.
 */
package space.lorleno.clusternode.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import space.lorleno.clusternode.data.Empreinte
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

import space.lorleno.clusternode.BuildConfig
import space.lorleno.clusternode.data.NodeSettingsRepository

/**
 * Lecture des updates depuis un manifeste HTTP public + téléchargement de l'APK +
 * vérification SHA-256 + installation via Intent ACTION_VIEW.
 *
 * Politique :
 *  - Aucune install silencieuse.
 *  - SHA-256 obligatoire ; mismatch ⇒ suppression immédiate + état Failed.
 *  - L'autorisation « installer des apps inconnues » s'obtient via [unknownSourcesIntent].
 */
class UpdateManager(
    private val context: Context,
    private val settingsRepo: NodeSettingsRepository,
) {
    /**
     * A read timeout of 0 means no limit in OkHttp, so a slow APK download is not cut off
     * mid-stream; only connecting is limited to 15 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    /**
     * Unknown manifest keys are skipped instead of failing decoding, and missing ones take the
     * AppRelease defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    private val _lastCheckAt = MutableStateFlow(0L) // 0 = jamais
    val lastCheckAt: StateFlow<Long> = _lastCheckAt.asStateFlow()

    /**
     * Created on first access, when mkdirs runs, so the folder exists before any APK is written or
     * looked up.
     */
    private val updatesDir: File by lazy {
        File(context.filesDir, "updates").apply { mkdirs() }
    }

    /**
     * Read as a busy flag by check and downloadAndPrepare, set by downloadAndPrepare and cleared
     * by cancel.
     */
    @Volatile private var job: Job? = null

    /** Vrai si une mise à jour est connue ou en cours. */
    val hasUpdate: Boolean get() = when (_status.value) {
        is UpdateStatus.Available,
        is UpdateStatus.Ready,
        is UpdateStatus.Downloading,
        is UpdateStatus.Verifying,
        -> true
        else -> false
    }

    /**
     * Interroge le manifeste. Throttlé à 1×/24h sauf si [auto] = false.
     * Ne télécharge pas. Émet `Available` / `UpToDate` / `Ready` ou `Failed`.
     */
    suspend fun check(auto: Boolean = false) {
        // Skips the check while a download runs, so its Downloading or Verifying status is not
        // overwritten by Checking.
        if (job?.isActive == true) return

        val now = System.currentTimeMillis()
        // The stored time is loaded first, so the shown last-check value survives restarts even
        // when this check is then throttled.
        val lastPersisted = settingsRepo.lastUpdateCheck.first()
        if (lastPersisted > 0) _lastCheckAt.value = lastPersisted
        // Only automatic checks are throttled; an auto check 23 hours after the last one returns
        // here, while a manual check always goes on.
        if (auto && lastPersisted > 0 && (now - lastPersisted) < CHECK_TTL_MS) return
        // Si l'utilisateur a déjà un APK prêt, on garde l'état et on ne ré-interroge pas inutilement.
        if (auto && _status.value is UpdateStatus.Ready) return

        _status.value = UpdateStatus.Checking

        // Network and parsing run on the IO dispatcher, and runCatching turns HTTP errors, empty
        // bodies and JSON errors into a failed Result instead of a throw.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder().url(MANIFEST_URL).build()
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body?.string() ?: error("Réponse vide")
                    json.decodeFromString(AppRelease.serializer(), body)
                }
            }
        }

        // Recorded whatever the outcome, so a failed check also restarts the 24-hour window.
        _lastCheckAt.value = now
        settingsRepo.setLastUpdateCheck(now)

        result
            .onSuccess { release ->
                _status.value = if (release.versionCode > CURRENT_VERSION_CODE) {
                    // An APK left by an earlier download is reused only if both its size and its
                    // digest match the manifest; otherwise a fresh download is offered.
                    val existing = apkFile(release)
                    if (existing.exists() && existing.length() == release.sizeBytes && sha256Of(existing).equals(release.sha256, ignoreCase = true)) {
                        UpdateStatus.Ready(release, existing)
                    } else {
                        UpdateStatus.Available(release)
                    }
                } else {
                    UpdateStatus.UpToDate(release)
                }
            }
            .onFailure { e ->
                _status.value = UpdateStatus.Failed(
                    e.message ?: "Manifeste injoignable",
                    release = currentRelease(),
                )
            }
    }

    fun checkInBackground(scope: CoroutineScope) {
        // Always passes auto = true, so background checks obey the throttle and leave a Ready
        // status alone.
        scope.launch { check(auto = true) }
    }

    fun downloadAndPrepare(scope: CoroutineScope, release: AppRelease) {
        // One download at a time; a call made while the job is active is ignored.
        if (job?.isActive == true) return
        job = scope.launch {
            val target = apkFile(release)
            try {
                _status.value = UpdateStatus.Downloading(release, 0L, release.sizeBytes)
                withContext(Dispatchers.IO) {
                    // Removes any partial or old file before writing, since the file name depends
                    // only on versionCode.
                    target.delete()
                    val req = Request.Builder().url(release.apkUrl).build()
                    http.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) error("HTTP ${resp.code}")
                        val body = resp.body ?: error("Réponse vide")
                        // Falls back to the manifest size when the server sends no length and
                        // contentLength is -1.
                        val total = body.contentLength().let { if (it > 0) it else release.sizeBytes }
                        body.byteStream().use { input ->
                            target.outputStream().use { output ->
                                val buf = ByteArray(64 * 1024)
                                var read = 0L
                                var lastEmit = 0L
                                while (true) {
                                    // Throws at the next buffer boundary once the job is
                                    // cancelled, which ends the loop and reaches the cancellation
                                    // handler below.
                                    coroutineContext.ensureActive()
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    output.write(buf, 0, n)
                                    read += n
                                    // Limits status updates. If every read fills the 64 KiB
                                    // buffer, an update goes out on every eighth read (524,288
                                    // bytes is more than 500,000), not on every chunk.
                                    if (read - lastEmit > 500_000L) {
                                        _status.value = UpdateStatus.Downloading(release, read, total)
                                        lastEmit = read
                                    }
                                }
                            }
                        }
                    }
                }

                _status.value = UpdateStatus.Verifying(release)
                val actual = withContext(Dispatchers.IO) { sha256Of(target) }
                // On a digest mismatch the file is deleted and the status becomes Failed, showing
                // the first 16 characters of both digests.
                if (!actual.equals(release.sha256, ignoreCase = true)) {
                    target.delete()
                    _status.value = UpdateStatus.Failed(
                        "Empreinte SHA-256 incorrecte — installation refusée. " +
                            "Attendu ${release.sha256.take(16)}…, obtenu ${actual.take(16)}…. " +
                            "Le fichier a été supprimé.",
                        release = release,
                    )
                    return@launch
                }
                _status.value = UpdateStatus.Ready(release, target)
            } catch (ce: CancellationException) {
                // Cancellation deletes the partial file and goes back to Available so the user can
                // start again; rethrowing lets the job still end as cancelled.
                target.delete()
                _status.value = UpdateStatus.Available(release)
                throw ce
            } catch (e: Throwable) {
                // Any other error, including HTTP failures raised by error(), deletes the file and
                // reports Failed with the release kept.
                target.delete()
                _status.value = UpdateStatus.Failed(
                    e.message ?: "Téléchargement impossible",
                    release = release,
                )
            }
        }
    }

    fun cancel() {
        // Clearing the job lets check and downloadAndPrepare go ahead at once, without waiting for
        // the cancelled coroutine to finish.
        job?.cancel()
        job = null
    }

    /**
     * One file per versionCode; versionCode 42, for example, maps to cluster-node-42.apk in the
     * updates folder.
     */
    private fun apkFile(release: AppRelease) = File(updatesDir, "cluster-node-${release.versionCode}.apk")

    private fun sha256Of(file: File): String = Empreinte.sha256(file)

    /**
     * Gives the release carried by an Available, Ready, UpToDate or Failed status; Downloading,
     * Verifying and the other states give null.
     */
    private fun currentRelease(): AppRelease? = when (val s = _status.value) {
        is UpdateStatus.Available -> s.release
        is UpdateStatus.Ready -> s.release
        is UpdateStatus.UpToDate -> s.release
        is UpdateStatus.Failed -> s.release
        else -> null
    }

    /** Vrai si l'autorisation « installer des apps inconnues » est déjà accordée. */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Intent dirigeant vers la page Settings du système pour activer l'autorisation
     * « installer des apps inconnues » pour CE package.
     */
    fun unknownSourcesIntent(): Intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        .setData(Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Déclenche l'UI système de confirmation d'installation pour l'APK prêt.
     * Échoue si l'autorisation n'est pas accordée (voir [canInstall]).
     */
    fun installReadyUpdate(): Result<Unit> {
        // Only a Ready status can be installed; in any other state this fails without changing
        // anything.
        val ready = _status.value as? UpdateStatus.Ready
            ?: return Result.failure(IllegalStateException("Aucune mise à jour prête"))
        val file = ready.file
        if (!file.exists()) {
            // If the verified file is gone, the status falls back to Available so the card offers
            // the download again.
            _status.value = UpdateStatus.Available(ready.release)
            return Result.failure(IllegalStateException("Fichier introuvable"))
        }
        if (!canInstall()) {
            return Result.failure(SecurityException("Autorisation « installer des apps inconnues » manquante"))
        }
        return runCatching {
            // The file is shared as a content URI under the authority made of the package name
            // plus .updates. The read-grant flag lets the installer open it, and NEW_TASK is
            // needed because the context here is not an activity.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    companion object {
        /**
         * Compared with the manifest's versionCode; only a strictly greater value counts as an
         * update.
         */
        private const val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE

        // Manifeste public des mises à jour.
        private val MANIFEST_URL get() = System.getProperty("clusternode.MANIFEST_URL") ?: "https://downloads.example/shared/apk/latest.json"
        /**
         * 24 hours in milliseconds: 24 × 60 × 60,000 = 86,400,000.
         */
        private const val CHECK_TTL_MS = 24L * 60L * 60_000L
    }
}
