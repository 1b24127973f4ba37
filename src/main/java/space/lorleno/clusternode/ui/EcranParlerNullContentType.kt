package space.lorleno.clusternode.ui

/**
 * Gives every item the content type null, so all items count as one type.
 */
private object EcranParlerNullContentType : (EcranParlerItem) -> Nothing? by ({ null })
