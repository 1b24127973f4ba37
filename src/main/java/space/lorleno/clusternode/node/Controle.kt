package space.lorleno.clusternode.node

// Types de contrôle applicables à une réponse.
enum class Controle { CONTIENT, TROIS_PUCES, UNE_PHRASE, MOTS_MAX, LECTURE }
