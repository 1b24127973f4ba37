package space.lorleno.clusternode.ui

/**
 * Traces de l'interface : des tracés à traits fins, sans remplissage.
 *
 * Chaque trace est décrite par un ou plusieurs [chemins] SVG sur un canevas carré de côté [cote],
 * tracés avec l'épaisseur [epaisseur], puis mis à l'échelle : elles s'adaptent donc à n'importe
 * quelle taille.
 */
enum class Trace(val cote: Float, val epaisseur: Float, val chemins: List<String>) {
    /** Signe « + ». */
    PLUS(22f, 1.6f, listOf("M11 4.5v13M4.5 11h13")),

    /** Micro. */
    MICRO(22f, 1.6f, listOf("M11 2.8a3 3 0 0 1 3 3v4.4a3 3 0 0 1-6 0V5.8a3 3 0 0 1 3-3z", "M5 10.5a6 6 0 0 0 12 0M11 16.5v2.9")),

    /** Flèche vers le haut. */
    FLECHE(18f, 2.0f, listOf("M9 15.5V2.9M4 8.3 9 2.9l5 5.4")),

    /** Croix. */
    CROIX(22f, 1.6f, listOf("M6 6l10 10M16 6 6 16")),

    /** Petite croix. */
    CROIX_PETITE(10f, 1.6f, listOf("M2 2l6 6M8 2 2 8")),

    /** Coche de validation. */
    COCHE(18f, 2.0f, listOf("M3.5 9.4 7.3 13l7.2-8")),

    /** Cadre de photo aux coins arrondis, avec relief et soleil. */
    PHOTOS(24f, 1.6f, listOf("M6 4h12a3 3 0 0 1 3 3v10a3 3 0 0 1-3 3H6a3 3 0 0 1-3-3V7a3 3 0 0 1 3-3z", "m3.5 17 5-5.2 4 4 2.6-2.6L20.5 18.5", "M13.8 9a1.7 1.7 0 1 0 3.4 0a1.7 1.7 0 1 0-3.4 0z")),

    /** Trombone des pièces jointes. */
    TROMBONE(22f, 1.6f, listOf("M14.5 6.5 8.2 12.8a2 2 0 0 0 2.8 2.8l6.6-6.6a4 4 0 0 0-5.7-5.7L5.3 10a6 6 0 0 0 8.5 8.5l4.7-4.7")),

    /** Appareil photo. */
    APPAREIL_PHOTO(24f, 1.6f, listOf("M3 8.5A2.5 2.5 0 0 1 5.5 6h2l1.6-2h5.8l1.6 2h2A2.5 2.5 0 0 1 21 8.5v9a2.5 2.5 0 0 1-2.5 2.5h-13A2.5 2.5 0 0 1 3 17.5z", "M8.2 12.8a3.8 3.8 0 1 0 7.6 0a3.8 3.8 0 1 0-7.6 0z")),
}
