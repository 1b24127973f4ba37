package space.lorleno.clusternode.node

/**
 * Reassignable; until replaced, the default ignores its String argument and returns at once.
 */
internal var vitesseSoutenueIssueSuspendLambda1: suspend (String) -> Unit =
    { }
