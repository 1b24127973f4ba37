package space.lorleno.clusternode.node

/** Échec d'un fetch, identifié par un code. */
class MediaFetchException(val code: String) : Exception(code)
