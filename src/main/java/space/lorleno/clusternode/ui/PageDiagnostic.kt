package space.lorleno.clusternode.ui

/**
 * Private, so only code in this file can name these pages.
 */
private enum class PageDiagnostic { SOMMAIRE, RACCORDEMENT, MESURE, CATALOGUE, BANC, ELEMENTS }
