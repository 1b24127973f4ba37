package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import space.lorleno.clusternode.BuildConfig
import space.lorleno.clusternode.ui.theme.ClusterTheme
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import space.lorleno.clusternode.update.AppRelease
import space.lorleno.clusternode.update.UpdateStatus

/**
 * <h2>La carte "Version de l'app"</h2>
 *
 * <p><b>Ce que voit l'utilisateur.</b> Un bloc : la version courante (1.18.0) avec la date de la
 * dernière vérification, et un bouton "Vérifier s'il y en a une nouvelle". Si une version existe,
 * on affiche son numéro, le résumé de ses nouveautés, sa taille, et un bouton "Télécharger et
 * installer". Pendant le téléchargement, une jauge qui monte. En cas d'échec, le message d'erreur
 * et, si une version plus récente est connue, un bouton "Réessayer". Si l'installation n'est pas
 * encore autorisée, un bouton pour ouvrir le réglage Android.</p>
 *
 * <p><b>Micro-concept — une seule carte pour tous les états.</b> L'utilisateur doit toujours
 * savoir où on en est (pas de nouvelle version / vérification en cours / version disponible /
 * téléchargement / vérification du fichier / prêt / échec). On affiche donc toujours cette même
 * carte, et on en fait varier le contenu selon [status]. Les actions passent par des lambdas : la
 * carte ne fait que les déclencher.</p>
 */
@Composable
fun UpdateCard(
    status: UpdateStatus,
    lastCheck: Long,
    installAllowed: Boolean,
    onCheck: () -> Unit,
    onDownloadAndInstall: (AppRelease) -> Unit,
    onCancel: () -> Unit,
    onGrantPermission: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Etiquette("Version de l’app")
        Spacer(Modifier.padding(top = Espace.bloc))

        when (status) {
            is UpdateStatus.Idle, is UpdateStatus.UpToDate -> {
                // Idle and UpToDate look the same. The label carries the last check date and the
                // value is the installed version.
                LigneFait(libelle = derniereVerification(lastCheck), valeur = BuildConfig.VERSION_NAME)
                BoutonCreux(
                    texte = "Vérifier s’il y en a une nouvelle",
                    onClick = onCheck,
                    modifier = Modifier.padding(top = Espace.bloc),
                )
            }
            is UpdateStatus.Checking -> {
                Text("On demande s’il y a une nouvelle version…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.corps)
            }
            is UpdateStatus.Available -> {
                Text("Une nouvelle version existe : ${status.release.versionName}.", color = MaterialTheme.colorScheme.onSurface, style = ClusterType.corps)
                // Blank notes are skipped, so there is no empty padded line.
                if (status.release.notes.isNotBlank()) {
                    Text(status.release.notes, color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.corps, modifier = Modifier.padding(top = Espace.serre))
                }
                Spacer(Modifier.padding(top = Espace.bloc))
                // Size uses decimal megabytes rounded to the nearest whole one, so 12_600_000
                // bytes shows "13 Mo". Locale.FRANCE fixes the number format whatever the device
                // language.
                LigneFait(libelle = "Taille", valeur = "%.0f Mo".format(Locale.FRANCE, status.release.sizeBytes / 1_000_000.0))
                // When installation is not allowed yet, the reminder comes before the button. The
                // button stays shown either way.
                if (!installAllowed) Autorisation(onGrantPermission)
                Bouton(texte = "Télécharger et installer", onClick = { onDownloadAndInstall(status.release) }, modifier = Modifier.padding(top = Espace.bloc))
            }
            is UpdateStatus.Verifying -> {
                Text("On vérifie que le fichier est bien celui qu’on attend…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = ClusterType.corps)
            }
            is UpdateStatus.Downloading -> {
                Text("Téléchargement de ${status.release.versionName}", color = MaterialTheme.colorScheme.onSurface, style = ClusterType.corps)
                Jauge(fraction = status.fraction, modifier = Modifier.padding(top = Espace.bloc))
                // Integer division truncates, so 12_600_000 bytes shows "12 Mo" here while the
                // size line said "13 Mo". Below one megabyte, both figures read "0 Mo".
                Text(
                    "${status.downloadedBytes / 1_000_000} Mo sur ${status.totalBytes / 1_000_000} Mo",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = ClusterType.meta,
                    modifier = Modifier.padding(top = Espace.serre),
                )
                // Cancel is offered only while downloading. Checking and Verifying show text with
                // no action.
                BoutonCreux(texte = "Annuler", onClick = onCancel, modifier = Modifier.padding(top = Espace.bloc))
            }
            is UpdateStatus.Ready -> {
                Text("${status.release.versionName} est vérifiée et prête.", color = MaterialTheme.colorScheme.onSurface, style = ClusterType.corps)
                if (!installAllowed) Autorisation(onGrantPermission)
                // Same callback as for Available. The card does not tell a fresh download from an
                // install of a file that is already verified.
                Bouton(texte = "Installer maintenant", onClick = { onDownloadAndInstall(status.release) }, modifier = Modifier.padding(top = Espace.bloc))
            }
            is UpdateStatus.Failed -> {
                Text(status.message, color = ClusterTheme.colors.erreur, style = ClusterType.corps)
                // "Réessayer" seulement si l'échec porte sur une version connue et plus récente
                // que celle installée (code de version 40).
                val release = status.release
                if (release != null && release.versionCode > BuildConfig.VERSION_CODE) {
                    BoutonCreux(
                        texte = "Réessayer",
                        onClick = { onDownloadAndInstall(release) },
                        modifier = Modifier.padding(top = Espace.bloc),
                    )
                }
            }
        }
    }
}

/**
 * Le rappel, court et calme, qu'il faudra autoriser l'installation d'apps hors Play Store.
 *
 * <p><b>Micro-concept — dire le travail avant de le demander.</b> On prévient à l'avance de ce
 * qu'Android va montrer (le réglage système), pour ne pas surprendre.</p>
 */
@Composable
private fun Autorisation(onGrantPermission: () -> Unit) {
    Text(
        text = "Android va d’abord demander l’autorisation d’installer des apps qui ne viennent pas du Play Store.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = ClusterType.corps,
        modifier = Modifier.padding(top = Espace.bloc),
    )
    BoutonCreux(texte = "Ouvrir le réglage Android", onClick = onGrantPermission, modifier = Modifier.padding(top = Espace.bloc))
}

/**
 * Composable only because of remember. The date is formatted again only when lastCheck changes. A
 * value of zero or less means no check has been made yet.
 */
@Composable
private fun derniereVerification(lastCheck: Long): String =
    if (lastCheck <= 0) {
        "jamais vérifiée"
    } else {
        "vérifiée le " + remember(lastCheck) { SimpleDateFormat("dd/MM à HH:mm", Locale.FRANCE).format(Date(lastCheck)) }
    }
