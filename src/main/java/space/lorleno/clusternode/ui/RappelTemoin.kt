package space.lorleno.clusternode.ui

import space.lorleno.clusternode.data.Temoin

/**
 * Enveloppe l'action d'un bouton : le geste est noté pour le mode témoin (son libellé seul,
 * jamais le texte d'une conversation), puis l'action part.
 */
fun rappelTemoin(libelle: String, action: () -> Unit): () -> Unit = {
    Temoin.noter("geste", libelle, "")
    action()
}
