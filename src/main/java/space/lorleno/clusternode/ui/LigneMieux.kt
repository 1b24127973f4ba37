package space.lorleno.clusternode.ui

// Une ligne avec son libellé et son état actif ou non.
private data class LigneMieux(val libelle: String, val actif: Boolean)
