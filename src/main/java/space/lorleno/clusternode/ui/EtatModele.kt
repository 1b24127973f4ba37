package space.lorleno.clusternode.ui

/**
 * État concret du modèle pour ce téléphone.
 */
internal sealed interface EtatModele {
    /** Le modèle est déjà en service chez ce nœud. */
    data object EnService : EtatModele

    /** Installé sur le téléphone : utiliser, retirer. */
    data class Installe(
        val onUtiliser: () -> Unit,
        val onSupprimer: () -> Unit,
    ) : EtatModele

    /** À installer, avec le libellé de l'action. */
    data class AInstaller(
        val libelle: String,
        val onInstaller: () -> Unit,
    ) : EtatModele

    /** Trop gros pour ce téléphone. */
    data object TropGros : EtatModele
}
