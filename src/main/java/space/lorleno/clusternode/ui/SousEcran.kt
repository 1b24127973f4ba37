/*
 * Declares a five-constant enum, private to this file, with AUCUN first.
 */
package space.lorleno.clusternode.ui

private enum class SousEcran { AUCUN, MODELES, AVANCE, ELEMENTS, EVALUATION }
