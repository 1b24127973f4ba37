/*
 * Declares a file-private enum of five constants, visible only in this file.
 */
package space.lorleno.clusternode.ui

private enum class Voie { ATTENTE, CONNU, CHOIX, RAPIDE, BANC }
