@file:JvmName("ModelStoreKt")

package space.lorleno.clusternode.data

/** Délai de lecture, en secondes. */
private const val LECTURE_TIMEOUT_S = 30L

/** Délai sans progrès, en millisecondes. */
private const val SANS_PROGRES_MS = 15_000L

/** Nombre maximal de reprises. */
private const val REPRISES_MAX = 6
