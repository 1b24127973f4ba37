package space.lorleno.clusternode.ui

import java.io.File
import space.lorleno.clusternode.chat.ChatMedia

/**
 * Resolves an image name to its file through media.imageFile.
 */
private class EcranParlerImageFile(private val media: ChatMedia) : (String) -> File by (
    { nom -> media.imageFile(nom) }
)
