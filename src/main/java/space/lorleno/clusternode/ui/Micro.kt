package space.lorleno.clusternode.ui

/** Les trois états du micro. */
enum class Micro { REPOS, MARQUE, ETEINT }
