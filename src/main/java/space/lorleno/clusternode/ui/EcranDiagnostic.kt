/*
 * Shows a diagnostics area made of a summary screen and five sub-pages, switched by one saved page
 * value; all data arrives as parameters and every change goes back out through callbacks. When a
 * sub-page is selected, EcranDiagnostic draws only that page, gives it a back handler that returns
 * to the summary, and returns early. Otherwise it draws the summary: links to each sub-page and
 * toggles for when the node may work. PageCatalogue works out a display name, a speed or size line
 * and an install state for each catalogue entry, and uses poidsModele to turn byte counts into
 * French-formatted sizes.
 */
package space.lorleno.clusternode.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.data.LocalModel
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.node.EtatQualite
import space.lorleno.clusternode.profile.ModelPrediction
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.ui.theme.ClusterType
import space.lorleno.clusternode.ui.theme.Espace
import java.util.Locale

/**
 * Le diagnostic : ce qui sert à comprendre pourquoi quelque chose cloche. En temps normal,
 * personne n'y touche.
 */
@Composable
fun EcranDiagnostic(
    settings: NodeSettings?,
    modelesInstalles: List<LocalModel>,
    modeleActif: String?,
    catalogue: List<Pair<CatalogModel, ModelPrediction.Prediction?>>,
    profile: DeviceProfile?,
    mesureEnCours: Boolean,
    evaluation: EtatQualite,
    idEvaluation: String?,
    onJournal: () -> Unit,
    onMesurer: (Boolean) -> Unit,
    onRefaireMiseEnRoute: () -> Unit,
    onEvaluer: () -> Unit,
    onArreterEvaluation: () -> Unit,
    onPartagerEvaluation: (String) -> Unit,
    onChoisirModele: (String) -> Unit,
    onTelecharger: (CatalogModel) -> Unit,
    onSupprimerModele: (String) -> Unit,
    onReproposer: (() -> Unit)? = null,
    onNatsUrl: (String) -> Unit,
    onToken: (String) -> Unit,
    onCoordinatorUrl: (String) -> Unit,
    onApiKey: (String) -> Unit,
    onOwnerId: (String) -> Unit,
    onRequireCharging: (Boolean) -> Unit,
    onAllowMobile: (Boolean) -> Unit,
    onAllowScreenOn: (Boolean) -> Unit,
    modeTemoin: Boolean,
    onTemoin: (Boolean) -> Unit,
    onFermer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page choice is the only state this screen owns. rememberSaveable keeps it across
    // configuration changes such as rotation, so an open sub-page stays open.
    var page by rememberSaveable { mutableStateOf(PageDiagnostic.SOMMAIRE) }

    // Every branch except SOMMAIRE draws its page and returns, so the summary below is composed
    // only when page is SOMMAIRE. Because of that, the back handler at the end of this block and
    // the summary's own handler are never composed together.
    when (page) {
        PageDiagnostic.RACCORDEMENT -> {
            // System back on a sub-page returns to the summary instead of closing the whole
            // diagnostics area.
            BackHandler { page = PageDiagnostic.SOMMAIRE }
            PageRaccordement(
                settings, onNatsUrl, onToken, onCoordinatorUrl, onApiKey, onOwnerId,
                retour = { page = PageDiagnostic.SOMMAIRE },
                modifier = modifier,
            )
            return
        }
        PageDiagnostic.MESURE -> {
            BackHandler { page = PageDiagnostic.SOMMAIRE }
            PageMesure(
                profile, mesureEnCours, onMesurer, onRefaireMiseEnRoute,
                retour = { page = PageDiagnostic.SOMMAIRE },
                modifier = modifier,
            )
            return
        }
        PageDiagnostic.CATALOGUE -> {
            BackHandler { page = PageDiagnostic.SOMMAIRE }
            PageCatalogue(
                modelesInstalles, modeleActif, catalogue,
                onChoisirModele, onTelecharger, onSupprimerModele, onReproposer,
                retour = { page = PageDiagnostic.SOMMAIRE },
                modifier = modifier,
            )
            return
        }
        PageDiagnostic.BANC -> {
            BackHandler { page = PageDiagnostic.SOMMAIRE }
            EcranEvaluation(
                evaluation, idEvaluation, onEvaluer, onArreterEvaluation, onPartagerEvaluation,
                onFermer = { page = PageDiagnostic.SOMMAIRE },
                modifier = modifier,
            )
            return
        }
        PageDiagnostic.ELEMENTS -> {
            BackHandler { page = PageDiagnostic.SOMMAIRE }
            // The elements page gets no modifier, unlike the other sub-pages, so it is laid out
            // without the caller's modifier.
            EcranElements(onFermer = { page = PageDiagnostic.SOMMAIRE })
            return
        }
        // The summary has no branch of its own. Execution falls through to the layout below.
        PageDiagnostic.SOMMAIRE -> Unit
    }

    // Back on the summary closes the diagnostics area through onFermer. Leaving it is up to the
    // caller.
    BackHandler { onFermer() }
    // The column scrolls vertically because the links, the explanation texts and the toggles can
    // be taller than the screen.
    Column(modifier = margePage(modifier.fillMaxSize().verticalScroll(rememberScrollState()))) {
        Spacer(Modifier.padding(top = Espace.page))
        Retour(onFermer)

        Spacer(Modifier.padding(top = Espace.bloc))
        Etiquette("Diagnostic")
        Text(
            "Ce qui sert à comprendre quand quelque chose ne marche pas. En temps normal, " +
                "on n’y touche pas.",
            modifier = Modifier.padding(top = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.corps,
        )
        Filet(Modifier.padding(top = Espace.page))

        Spacer(Modifier.padding(top = Espace.page))
        // The journal link calls onJournal directly rather than setting a page, so the journal is
        // shown by the caller and not through this screen's page state.
        RangeeLien(Icone.JOURNAL, "Le journal", onClick = onJournal)
        RangeeLien(Icone.PARC, "Raccorder à la main",
            onClick = { page = PageDiagnostic.RACCORDEMENT })
        RangeeLien(Icone.APPAREIL, "La mesure de cet appareil",
            onClick = { page = PageDiagnostic.MESURE })
        RangeeLien(Icone.MODELES, "Tous les modèles",
            onClick = { page = PageDiagnostic.CATALOGUE })
        RangeeLien(Icone.ETAT, "Le banc d’essai",
            onClick = { page = PageDiagnostic.BANC })
        RangeeLien(Icone.REGLAGE, "Les éléments d’interface",
            onClick = { page = PageDiagnostic.ELEMENTS })

        Filet(Modifier.padding(top = Espace.section))

        // Les conditions de travail du nœud : la règle normale est les trois à la fois.
        Spacer(Modifier.padding(top = Espace.section))
        Etiquette("Quand il travaille")
        Text(
            "La règle normale est les trois à la fois. On ne les défait que pour un " +
                "téléphone qu’on prête autrement.",
            modifier = Modifier.padding(top = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.corps,
        )
        Spacer(Modifier.padding(top = Espace.serre))
        // The witness-mode toggle passes its value through unchanged, unlike the inverted toggles
        // below.
        RangeeReglage(Icone.ONDE, "Mode témoin", modeTemoin, onTemoin)
        Text(
            "Chaque écran ouvert et chaque bouton appuyé part vers le serveur, pour " +
                "qu’on voie ensemble ce qui se passe. Aucun texte de conversation n’est " +
                "envoyé, jamais.",
            modifier = Modifier.padding(top = Espace.serre, bottom = Espace.page),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.corps,
        )
        // While settings is null, the toggle shows as on, because requireCharging falls back to
        // true.
        RangeeReglage(
            Icone.PRISE, "Seulement branché",
            settings?.requireCharging ?: true, onRequireCharging,
        )
        // The setting is stored as allowMobileData, but the toggle reads "Wi-Fi only", so the
        // shown value is negated and the callback negates it back. Switching the toggle on calls
        // onAllowMobile(false). With null settings, allowMobileData counts as false, so the toggle
        // shows on.
        RangeeReglage(
            Icone.ONDE, "Seulement en Wi-Fi",
            !(settings?.allowMobileData ?: false), { onAllowMobile(!it) },
        )
        // Same inversion as the Wi-Fi toggle: switching "screen off only" on calls
        // onAllowScreenOn(false). With null settings it shows on, so all three conditions appear
        // set by default.
        RangeeReglage(
            Icone.ECRAN, "Seulement écran éteint",
            !(settings?.allowWhenScreenOn ?: false), { onAllowScreenOn(!it) },
        )

        BoutonCreux("Revenir aux réglages", onFermer,
            Modifier.padding(top = Espace.souffle, bottom = Espace.section))
    }
}

/**
 * Le raccordement à la main : la clé, les adresses et le propriétaire, à saisir soi-même
 * quand une invitation ne passe pas.
 */
@Composable
private fun PageRaccordement(
    settings: NodeSettings?,
    onNatsUrl: (String) -> Unit,
    onToken: (String) -> Unit,
    onCoordinatorUrl: (String) -> Unit,
    onApiKey: (String) -> Unit,
    onOwnerId: (String) -> Unit,
    retour: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = margePage(
            modifier.fillMaxSize().verticalScroll(rememberScrollState())),
    ) {
        Spacer(Modifier.padding(top = Espace.page))
        Retour(retour)

        Spacer(Modifier.padding(top = Espace.bloc))
        Etiquette("Raccorder à la main")
        Text(
            "Le dernier recours quand une invitation ne passe pas. Normalement, un code " +
                "ou un lien remplit tout ça d’un coup.",
            modifier = Modifier.padding(top = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.corps,
        )
        Filet(Modifier.padding(top = Espace.page))

        Spacer(Modifier.padding(top = Espace.page))
        // Each field shows the stored value, or an empty string when settings is null, and passes
        // its callback to ChampTexte. This page keeps no local copy of the text.
        ChampTexte("Clé de ce nœud", settings?.natsToken ?: "", onToken)
        Spacer(Modifier.padding(top = Espace.page))
        ChampTexte("Adresse NATS", settings?.natsUrl ?: "", onNatsUrl)
        Spacer(Modifier.padding(top = Espace.page))
        ChampTexte("Adresse du coordinateur", settings?.coordinatorUrl ?: "", onCoordinatorUrl)
        Spacer(Modifier.padding(top = Espace.page))
        ChampTexte("Clé d’API", settings?.apiKey ?: "", onApiKey)
        Spacer(Modifier.padding(top = Espace.page))
        ChampTexte("Propriétaire", settings?.ownerId ?: "", onOwnerId)

        Filet(Modifier.padding(top = Espace.section))
        Spacer(Modifier.padding(top = Espace.page))
        // Only the first eight characters of nodeId are shown. take(8) keeps a shorter id whole,
        // and a dash appears when settings or nodeId is null.
        val identifiant = settings?.nodeId?.take(8) ?: "—"
        LigneFait("Identifiant de ce nœud", identifiant)

        BoutonCreux("Revenir au diagnostic", retour,
            Modifier.padding(top = Espace.souffle, bottom = Espace.section))
    }
}

/**
 * La mesure de l'appareil : les valeurs brutes dont part le choix du modèle, et de quoi
 * relancer la mesure ou la mise en route.
 */
@Composable
private fun PageMesure(
    profile: DeviceProfile?,
    mesureEnCours: Boolean,
    onMesurer: (Boolean) -> Unit,
    onRefaireMiseEnRoute: () -> Unit,
    retour: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = margePage(
            modifier.fillMaxSize().verticalScroll(rememberScrollState())),
    ) {
        Spacer(Modifier.padding(top = Espace.page))
        Retour(retour)

        Spacer(Modifier.padding(top = Espace.bloc))
        Etiquette("La mesure de cet appareil")
        Text(
            "Ces six valeurs sont les entrées du calcul qui choisit le modèle. Elles " +
                "servent à comprendre une prédiction fausse.",
            modifier = Modifier.padding(top = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.corps,
        )
        Filet(Modifier.padding(top = Espace.page))
        Spacer(Modifier.padding(top = Espace.page))

        // While a measurement runs, a progress row replaces both the values and the buttons, so no
        // second measurement or restart can be launched from this page.
        if (mesureEnCours) {
            EnCours("Mesure en cours", Modifier.padding(bottom = Espace.page))
        } else {
            // Every row shows a dash when its value is missing. Formatting uses Locale.FRANCE, so
            // the decimal separator is a comma: a bandwidth of 12.34 becomes "12,3 Go/s".
            Column(verticalArrangement = Arrangement.spacedBy(Espace.bloc)) {
                LigneFait(
                    "Débit mémoire",
                    profile?.memBandwidthGBs?.let { "%.1f Go/s".format(Locale.FRANCE, it) } ?: "—",
                    attenue = profile?.memBandwidthGBs == null)
                LigneFait(
                    "Calcul",
                    profile?.computeGFLOPS?.let { "%.0f GFLOPS".format(Locale.FRANCE, it) } ?: "—",
                    attenue = profile?.computeGFLOPS == null)
                LigneFait("Mémoire utilisable",
                    profile?.usableMemMB?.let { "$it Mo" } ?: "—",
                    attenue = profile?.usableMemMB == null)
                // sustainRatio is a fraction scaled to a percentage, and "%%" prints a literal
                // percent sign: 0.82 becomes "82 %".
                LigneFait(
                    "Tenue à la chaleur",
                    profile?.sustainRatio?.let { "%.0f %%".format(Locale.FRANCE, it * 100) } ?: "—",
                    attenue = profile?.sustainRatio == null)
                LigneFait(
                    "Délai avant ralentissement",
                    profile?.sustainKneeS?.let { "%.0f s".format(Locale.FRANCE, it) } ?: "—",
                    attenue = profile?.sustainKneeS == null)
                LigneFait(
                    "Lecture du stockage",
                    profile?.storageReadMBs?.let { "%.0f Mo/s".format(Locale.FRANCE, it) } ?: "—",
                    attenue = profile?.storageReadMBs == null)
                // A duration of zero or less shows a dash. Integer division drops the remainder,
                // so 45_900 ms becomes "45 s". The row is dimmed when the duration is null or
                // zero.
                LigneFait(
                    "Durée de la dernière",
                    profile?.durationMs?.takeIf { it > 0 }?.let { "${it / 1000} s" } ?: "—",
                    attenue = (profile?.durationMs ?: 0L) == 0L)
            }

            // The boolean passed to onMesurer selects the kind of measurement: true for the deep
            // one, false for the quick one below.
            Bouton("Mesure approfondie", { onMesurer(true) },
                Modifier.padding(top = Espace.section))
            BoutonCreux("Mesure rapide", { onMesurer(false) }, Modifier.padding(top = Espace.bloc))
            BoutonCreux("Refaire la mise en route", onRefaireMiseEnRoute,
                Modifier.padding(top = Espace.bloc))
            Text(
                "Reprend l’écran du premier jour : la mesure de l’appareil, puis le choix " +
                    "du modèle. Rien n’est effacé, le modèle installé reste en place.",
                modifier = Modifier.padding(top = Espace.serre),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = ClusterType.corps,
            )
        }

        BoutonCreux("Revenir au diagnostic", retour,
            Modifier.padding(top = Espace.souffle, bottom = Espace.section))
    }
}

/**
 * Le catalogue entier, avec ce que chaque modèle donnerait sur cet appareil.
 */
@Composable
private fun PageCatalogue(
    modelesInstalles: List<LocalModel>,
    modeleActif: String?,
    catalogue: List<Pair<CatalogModel, ModelPrediction.Prediction?>>,
    onChoisirModele: (String) -> Unit,
    onTelecharger: (CatalogModel) -> Unit,
    onSupprimerModele: (String) -> Unit,
    onReproposer: (() -> Unit)?,
    retour: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The installed models are indexed by id so that each catalogue row can test membership by
    // key. Only membership is read here. The duplicate set below counts how often each base name
    // (the text before " · ") occurs across the whole catalogue, and keeps the names seen more
    // than once.
    val installes = modelesInstalles.associateBy { it.id }

    // Deux variantes peuvent porter le même nom (Q4_0 et Q4_K_M). On prolonge le nom de la
    // quantification, mais seulement là où deux noms s'entrechoqueraient.
    val nomsEnDoublon = catalogue
        .groupingBy { (modele, _) -> modele.name.substringBefore(" · ").trim() }
        .eachCount()
        .filterValues { it > 1 }
        .keys

    Column(
        modifier = margePage(
            modifier.fillMaxSize().verticalScroll(rememberScrollState())),
    ) {
        Spacer(Modifier.padding(top = Espace.page))
        Retour(retour)

        Spacer(Modifier.padding(top = Espace.bloc))
        Etiquette("Tous les modèles")
        Text(
            "Un modèle plus gros répond mieux et plus lentement. Les vitesses sont celles " +
                "de CE téléphone.",
            modifier = Modifier.padding(top = Espace.bloc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = ClusterType.corps,
        )
        Filet(Modifier.padding(top = Espace.page))

        // Each entry gets a name, a detail line and a state, followed by a divider. Entries keep
        // the order of the catalogue list as given.
        for ((modele, prediction) in catalogue) {
            val installe = modele.id in installes
            val actif = modele.id == modeleActif
            // Sur cet appareil, et seulement sur cet appareil.
            val trop = prediction != null && !prediction.fits
            // The sustained decode speed is preferred and the peak speed is the fallback. The
            // result is null when there is no prediction or both speeds are null.
            val rapide = prediction?.decodeSustainedTokPerSec ?: prediction?.decodeTokPerSec
            // The base name is the trimmed text before " · ", and the full name is used if that
            // text is empty. For example, "Mini · Q4_0" becomes "Mini".
            val nomSeul = modele.name.substringBefore(" · ").trim().ifEmpty { modele.name }
            // The quantisation is appended only when the base name is in the duplicate set and
            // quant is not blank. Two "Mini" variants are shown as "Mini · Q4_0" and "Mini ·
            // Q4_K_M", while a unique name stays bare.
            val nom = if (nomSeul in nomsEnDoublon && modele.quant.isNotBlank())
                "$nomSeul · ${modele.quant}" else nomSeul
            // "Too big" takes priority over speed. Speed is converted with 0.75 words per token:
            // 8.0 tokens/s and 2_140_000_000 bytes give "6,0 mots/s · 2,1 Go". A null prediction
            // is not counted as too big, so it falls through to the size alone.
            val detail = when {
                trop -> "trop gros pour ce téléphone"
                rapide != null ->
                    "%.1f mots/s · %s".format(
                        Locale.FRANCE, rapide * 0.75, poidsModele(modele.sizeBytes))
                else -> poidsModele(modele.sizeBytes)
            }

            // The cases are checked in order. The active model shows as in service even if its
            // prediction says it does not fit, and an installed model comes next. A model that is
            // not installed offers installation unless it is predicted too big, and that includes
            // models with no prediction.
            val etat = when {
                actif -> EtatModele.EnService
                installe -> EtatModele.Installe(
                    onUtiliser = { onChoisirModele(modele.id) },
                    onSupprimer = { onSupprimerModele(modele.id) },
                )
                !trop -> EtatModele.AInstaller(
                    libelle = "Installer · ${poidsModele(modele.sizeBytes)}",
                    onInstaller = { onTelecharger(modele) },
                )
                else -> EtatModele.TropGros
            }
            CarteModele(nom, detail, etat, Modifier.padding(top = Espace.page))
            Filet(Modifier.padding(top = Espace.page))
        }

        // Seulement quand l'appelant sait reproposer les modèles écartés.
        if (onReproposer != null) {
            // The button appears only when the caller passes a reproposer callback. The parameter
            // defaults to null in EcranDiagnostic.
            BoutonCreux("Reproposer les modèles écartés", onReproposer,
                Modifier.padding(top = Espace.souffle))
        }

        // When the reproposer button is shown, the back button sits closer to it with bloc
        // spacing. Otherwise the back button takes the larger souffle gap.
        BoutonCreux("Revenir au diagnostic", retour,
            Modifier.padding(top = if (onReproposer != null) Espace.bloc else Espace.souffle,
                bottom = Espace.section))
    }
}

/**
 * Sizes use decimal units. At 1_000_000_000 bytes or more, the size is shown in gigabytes with one
 * comma decimal: 2_140_000_000 becomes "2,1 Go". Below that, integer division gives whole
 * megabytes: 999_999_999 becomes "999 Mo".
 */
private fun poidsModele(octets: Long): String =
    if (octets >= 1_000_000_000) "%.1f Go".format(Locale.FRANCE, octets / 1e9)
    else "${octets / 1_000_000} Mo"

/**
 * SOMMAIRE is the initial page and draws the summary. Each other value matches one early-returning
 * branch of the when in EcranDiagnostic, which lists every value.
 */
private enum class PageDiagnostic { SOMMAIRE, RACCORDEMENT, MESURE, CATALOGUE, BANC, ELEMENTS }
