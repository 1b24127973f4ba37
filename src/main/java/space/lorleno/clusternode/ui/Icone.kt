package space.lorleno.clusternode.ui

/** Icônes de l'interface. */
internal enum class Icone { PRISE, ONDE, ECRAN, MODELE, PARC, APPAREIL, REGLAGE, HORLOGE, PARLER, ETAT, MODELES, JOURNAL, REGLAGES }
