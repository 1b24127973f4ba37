/*
 * Defines four fixed Envoi states, visible only within this module.
 */
package space.lorleno.clusternode.ui

internal enum class Envoi { PRET, VIDE, BLOQUE, ARRET }
