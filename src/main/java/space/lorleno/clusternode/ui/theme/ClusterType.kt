/*
 * Holds fixed TextStyle constants, one per reading role, each setting family, weight, size and
 * line height; some add letter spacing in em, which scales with the font size.
 */
package space.lorleno.clusternode.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * # Échelle typographique
 *
 * ## Rôle
 * Les 8 rôles de lecture : verdict, chiffre, titre, sous-titre, corps, mesure, étiquette,
 * métadonnée. Chaque rôle porte famille, graisse, taille, interligne et, au besoin, ajustement.
 */
object ClusterType {

    /**
     * Weight 650 sits between SemiBold and Bold; -0.040em at 40sp tightens tracking by about
     * 1.6sp.
     */
    val verdict = TextStyle(
        fontFamily    = Manrope,
        fontWeight    = FontWeight(650),
        fontSize      = 40.sp,
        lineHeight    = 42.sp,
        letterSpacing = (-0.040).em,
    )

    /**
     * At 42sp, -0.060em removes about 2.5sp between glyphs, the tightest tracking in this scale.
     */
    val chiffre = TextStyle(
        fontFamily    = mono,
        fontWeight    = FontWeight.Medium,
        fontSize      = 42.sp,
        lineHeight    = 46.sp,
        letterSpacing = (-0.060).em,
    )

    val titre = TextStyle(
        fontFamily    = Manrope,
        fontWeight    = FontWeight(650),
        fontSize      = 24.sp,
        lineHeight    = 28.sp,
        letterSpacing = (-0.030).em,
    )

    val sousTitre = TextStyle(
        fontFamily    = Manrope,
        fontWeight    = FontWeight.Medium,
        fontSize      = 17.sp,
        lineHeight    = 23.sp,
        letterSpacing = (-0.020).em,
    )

    val corps = TextStyle(
        fontFamily = Manrope,
        fontWeight = FontWeight.Normal,
        fontSize   = 15.sp,
        lineHeight = 23.sp,
    )

    val mesure = TextStyle(
        fontFamily = mono,
        fontWeight = FontWeight.Medium,
        fontSize   = 17.sp,
        lineHeight = 22.sp,
    )

    /**
     * Positive tracking here: 0.080em at 11sp adds about 0.9sp between letters.
     */
    val etiquette = TextStyle(
        fontFamily    = Manrope,
        fontWeight    = FontWeight.Medium,
        fontSize      = 11.sp,
        lineHeight    = 14.sp,
        letterSpacing = 0.080.em,
    )

    /**
     * Same 11sp size as etiquette but the mono family, normal weight and taller 16sp lines.
     */
    val meta = TextStyle(
        fontFamily = mono,
        fontWeight = FontWeight.Normal,
        fontSize   = 11.sp,
        lineHeight = 16.sp,
    )

    /** Noms que portent encore les briques éditoriales : l'étiquette et le grand chiffre. */
    val label = etiquette

    /**
     * Must stay below chiffre, since object properties initialize in declaration order and an
     * alias read earlier would be null.
     */
    val hero = chiffre
}
