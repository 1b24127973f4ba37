/*
 * Sets up one light palette, typography and corner shapes, and applies them to a composable tree.
 * Each color is defined once as a private value. It then feeds two places: the cluster color set
 * exposed through LocalClusterColors, and the Material3 light color scheme. ClusterNodeTheme
 * provides both around MaterialTheme. No dark scheme exists, so system dark mode leaves the colors
 * unchanged. Typography maps every Material text slot onto a few ClusterType styles.
 */
package space.lorleno.clusternode.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.lorleno.clusternode.R

// --- Palette clair (seule palette utilisée — pas d'auto sombre) ---
private val Fond = Color(0xFFF3F4F1)
/**
 * Surface1 is an alias of the background, so changing Fond also changes this surface level.
 */
private val Surface1 = Fond
private val Surface2 = Color(0xFFE7EBDF)
private val Surface3 = Color(0xFFFFFFFF)
private val PointGrille = Color(0xFFDCE2D4)
private val Bordure = Color(0xFFD2D7CE)
private val BordureVive = Color(0xFFAEBAA4)
private val Texte1 = Color(0xFF17201B)
private val Texte2 = Color(0xFF5D665E)
/**
 * Texte3 equals Texte2, so tertiary text cannot be told apart from secondary text.
 */
private val Texte3 = Texte2                     // une seule couche tertiaire
private val Accent = Color(0xFF424F21)
private val AccentRemplissage = Color(0xFFD9F878)
private val Focus = Color(0xFF66842C)
private val AuTravail = Color(0xFF2F6B3A)
private val EnLigne = Color(0xFF3F6B2E)
private val Endormi = Color(0xFF7A5A12)
/**
 * Through Texte3, the retired state uses the secondary text color.
 */
private val EnRetrait = Texte3
private val Erreur = Color(0xFF9D2B2B)

// --- Couleurs sémantiques spécifiques au clustering ---
private val ClairClusterColors = ClusterColors(
    auTravail = AuTravail,
    enLigne = EnLigne,
    endormi = Endormi,
    enRetrait = EnRetrait,
    erreur = Erreur,
    surface2 = Surface2,
    surface3 = Surface3,
    pointGrille = PointGrille,
    bordure = Bordure,
    bordureVive = BordureVive,
    texte3 = Texte2,
    accent = Accent,
    accentRemplissage = AccentRemplissage,
    focus = Focus,
)

/**
 * Reads of this static local are not tracked individually; providing a different value recomposes
 * the whole subtree. Its default is the same light set, so reads outside ClusterNodeTheme get
 * identical colors.
 */
val LocalClusterColors = staticCompositionLocalOf { ClairClusterColors }

// --- ColorScheme Material3 ---
private val ClairColors = lightColorScheme(
    primary = Texte1,
    onPrimary = Fond,
    primaryContainer = AccentRemplissage,
    onPrimaryContainer = Texte1,

    secondary = Texte2,
    onSecondary = Fond,
    secondaryContainer = Surface2,
    onSecondaryContainer = Texte1,

    tertiary = EnLigne,
    onTertiary = Fond,

    error = Erreur,
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF6E3E0),
    onErrorContainer = Color(0xFF5C1614),

    background = Fond,
    onBackground = Texte1,
    surface = Fond,
    onSurface = Texte1,
    surfaceVariant = Surface2,
    onSurfaceVariant = Texte2,

    outline = Bordure,
    outlineVariant = BordureVive,
    scrim = Color(0x80121A14),
)

// --- Typographie (Manrope + IBM Plex Mono) ---
@OptIn(ExperimentalTextApi::class)
private fun manrope(poids: Int) = Font(
    R.font.manrope_regular,
    FontWeight(poids),
    variationSettings = FontVariation.Settings(FontVariation.weight(poids)),
)

/**
 * All five entries use the single manrope_regular resource and set the weight axis to each entry's
 * own value. The 650 entry covers the FontWeight(650) that labelLarge requests.
 */
internal val Manrope = FontFamily(
    manrope(400), manrope(500), manrope(600), manrope(650), manrope(700),
)

/**
 * Only weights 400, 500 and 600 are declared, so Compose's font matching serves any other
 * requested weight from the nearest of these.
 */
val mono = FontFamily(
    Font(R.font.ibmplexmono_regular, FontWeight.Normal),
    Font(R.font.ibmplexmono_medium, FontWeight.Medium),
    Font(R.font.ibmplexmono_semibold, FontWeight.SemiBold),
)

/**
 * Many slots share one style. For example, the five slots from displaySmall through titleLarge all
 * use titre, so Material components that read any of them render the same text.
 */
private val AppTypography = Typography(
    // Le mot de l'écran
    displayLarge = ClusterType.verdict,
    displayMedium = ClusterType.verdict,
    // Titre de section
    displaySmall = ClusterType.titre,
    headlineLarge = ClusterType.titre,
    headlineMedium = ClusterType.titre,
    headlineSmall = ClusterType.titre,
    titleLarge = ClusterType.titre,
    titleMedium = ClusterType.sousTitre,
    titleSmall = ClusterType.corps,
    // Texte courant d'interface
    bodyLarge = ClusterType.corps,
    bodyMedium = ClusterType.corps,
    bodySmall = ClusterType.meta,
    // Boutons
    labelLarge = ClusterType.corps.copy(fontWeight = FontWeight(650)),
    labelMedium = ClusterType.etiquette,
    labelSmall = ClusterType.etiquette,
)

// --- Formes ---
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(14.dp),
    extraLarge = RoundedCornerShape(14.dp),
)

/**
 * There is no darkTheme parameter; every caller gets the light palette.
 */
@Composable
fun ClusterNodeTheme(content: @Composable () -> Unit) {
    // This explicitly provides the same set as the default, so ClusterColors and the Material
    // scheme stay consistent inside the theme.
    CompositionLocalProvider(LocalClusterColors provides ClairClusterColors) {
        // The shapes map extraLarge to 14dp, the same as large, so those two Material shape slots
        // look identical.
        MaterialTheme(
            colorScheme = ClairColors,
            typography = AppTypography,
            shapes = AppShapes,
            content = content,
        )
    }
}
