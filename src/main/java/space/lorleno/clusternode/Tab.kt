/*
 * Defines the navigation tabs, each pairing a display label with its navigation icon; declaration
 * order is the tab order.
 */
package space.lorleno.clusternode

import space.lorleno.clusternode.ui.NavIcon

/** Les onglets de navigation. */
enum class Tab(val label: String, val icon: NavIcon) {
    CHAT("Parler", NavIcon.PARLER),
    STATUS("Donné", NavIcon.ETAT),
    SETTINGS("Réglages", NavIcon.REGLAGES),
}
