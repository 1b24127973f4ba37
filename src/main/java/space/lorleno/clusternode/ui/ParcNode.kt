package space.lorleno.clusternode.ui

/** Nœud du parc tel qu'affiché : identifiant, nom, état visuel, débit et modèle. */
data class ParcNode(
  val id: String,
  /** Nom affiché du nœud ; peut manquer. */
  val name: String?,
  val etat: EtatVisuel,
  /** Débit en tokens par seconde ; `null` si inconnu. */
  val tokPerSec: Double?,
  /** Modèle chargé ; `null` par défaut. */
  val model: String? = null,
  /** Nœud courant (celui qui porte l'appli). */
  val isMe: Boolean = false,
)
