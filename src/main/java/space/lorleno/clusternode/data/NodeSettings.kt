package space.lorleno.clusternode.data

/** Réglages du noeud. */
data class NodeSettings(
    // identité
    val nodeId: String,
    val nodeName: String,
    // réseau
    val natsUrl: String,
    val natsToken: String,
    val ownerId: String,
    val coordinatorUrl: String,
    val apiKey: String,
    // politique
    val minBatteryPct: Int,
    val allowMobileData: Boolean,
    val allowWhenScreenOn: Boolean,
    /** Exiger que le téléphone soit en charge. */
    val requireCharging: Boolean,
    /** Température maximale de la batterie, en °C. */
    val maxBatteryTempC: Int,
    val paused: Boolean,
    val temoin: Boolean,
    /** Modèle choisi ; peut être null. */
    val selectedModelId: String?,
    // modèle
    /** Le meilleur modèle de CE téléphone. */
    val meilleurModelId: String?,
    val meilleurModelNom: String,
    val meilleurModelUrl: String,
    val meilleurModelOctets: Long,
    /** Modèles écartés du catalogue. */
    val modelesEcartes: Set<String>,
    // inférence
    val contextSize: Int,
    val gpuLayers: Int,
    // observation
    val logShipping: Boolean,
    // parcours
    val onboardingDone: Boolean,
    /** Mesure de retrait en attente (null = aucune). */
    val retrait: Retrait? = null,
) {
    /** Prêt : le noeud n'est pas en pause. */
    val pret: Boolean get() = !paused

    /** Politique par défaut : charge requise, pas de données mobiles, pas d'écran allumé, seuils par défaut. */
    val politiqueParDefaut: Boolean
        get() = requireCharging && !allowMobileData && !allowWhenScreenOn &&
            minBatteryPct >= DEFAULT_MIN_BATTERY && maxBatteryTempC <= DEFAULT_MAX_BATTERY_TEMP_C

    /**
     * politiqueParDefaut compares the current thresholds with these constants, so changing them
     * changes which saved settings count as the default policy.
     */
    companion object {
        /** Seuil de batterie, en %. */
        const val BATTERIE_MIEUX_PCT = 20
        /**
         * Secure WebSocket scheme on port 443.
         */
        const val DEFAULT_NATS_URL = "wss://nats.node-cluster.example:443"
        const val DEFAULT_COORDINATOR_URL = "https://api.node-cluster.example"
        /**
         * Lower bound: a stricter minBatteryPct such as 60 still counts as the default policy,
         * while 30 does not.
         */
        const val DEFAULT_MIN_BATTERY = 40
        /**
         * Upper bound: a stricter maxBatteryTempC such as 38 still counts as the default policy,
         * while 45 does not.
         */
        const val DEFAULT_MAX_BATTERY_TEMP_C = 42
        const val DEFAULT_CONTEXT_SIZE = 4096
    }
}
