@file:JvmName("ModelCatalogKt")

package space.lorleno.clusternode.data

/**
 * Private to this file, so only code in this file reads it.
 */
private const val CATALOG_URL = "https://api.modelhub.example/api/public/catalog"

/** Débit jugé utilisable, en tokens par seconde. */
private const val USABLE_TOK_PER_SEC = 4.0
