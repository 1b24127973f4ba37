package space.lorleno.clusternode.ui

/** Les cinq destinations de la barre d'onglets, indépendantes du libellé affiché. */
enum class NavIcon { PARLER, ETAT, MODELES, JOURNAL, REGLAGES }
