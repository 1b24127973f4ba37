package space.lorleno.clusternode.ui

/** Icônes de l'interface. */
enum class Icone { PRISE, ONDE, ECRAN, MODELE, PARC, APPAREIL, REGLAGE, HORLOGE, PARLER, ETAT, MODELES, JOURNAL, REGLAGES }
