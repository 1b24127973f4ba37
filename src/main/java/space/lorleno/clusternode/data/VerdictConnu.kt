/*
 * Describes what the fleet knows about a device and installs its pair of models. installerLaPaire
 * downloads the chosen model only when the store lacks it, and a failed download returns before
 * the settings are touched. It then records the better model, passing a null id and empty fields
 * when there is none.
 */
package space.lorleno.clusternode.data

/**
 * Ce que le parc sait déjà de cet appareil : le modèle retenu et, s'il y en a un, le modèle qui
 * répond mieux, d'après [releves] relevés.
 */
data class VerdictConnu(
    val appareil: String,
    val releves: Int,
    val retenu: ModeleVerdict,
    val retenuMeilleur: ModeleVerdict?,
    val depuis: String,
)

/**
 * Installe la paire du verdict : télécharge le modèle retenu s'il n'est pas déjà là, et mémorise
 * le second dans les réglages (il ne se télécharge qu'à la demande). Donne l'id du modèle retenu.
 */
suspend fun installerLaPaire(
    store: ModelStore,
    reglages: NodeSettingsRepository,
    verdict: VerdictConnu,
): Result<String> {
    val retenu = verdict.retenu
    /**
     * An already installed model skips the download, and the result is still success with its id.
     */
    if (store.find(retenu.id) == null) {
        store.downloadModel(retenu.id, retenu.url, retenu.octets)
            .onFailure { return Result.failure(it) }
    }
    val second = verdict.retenuMeilleur
    reglages.setModeleMeilleur(
        modelId = second?.id,
        nom = second?.nom.orEmpty(),
        url = second?.url.orEmpty(),
        octets = second?.octets ?: 0L,
    )
    return Result.success(retenu.id)
}
