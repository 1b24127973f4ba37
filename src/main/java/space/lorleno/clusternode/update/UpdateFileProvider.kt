package space.lorleno.clusternode.update

import androidx.core.content.FileProvider

import space.lorleno.clusternode.R

/** Dedicated [FileProvider] for update files. */
class UpdateFileProvider : FileProvider(R.xml.update_paths)
