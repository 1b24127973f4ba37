package space.lorleno.clusternode.profile

import space.lorleno.clusternode.data.CatalogModel
import space.lorleno.clusternode.protocol.DeviceProfile
import space.lorleno.clusternode.protocol.NodeCapability

/**
 * Predicts how fast a real model would decode on this device, so the recommended model is
 * the best one that fits in RAM at a usable speed.
 *
 * Decode is memory-bandwidth-bound: every generated token streams all the model weights
 * from RAM (plus the KV cache). So tokens/sec ~= bandwidth x achievable_fraction / bytes_per_token.
 * The achievable fraction is calibrated against a benchmarked model ([calibrate]), with a
 * default when no calibration exists. It is an estimate, not a measurement.
 */
object ModelPrediction {

    /** Fraction (0..1) of the allocatable memory the KV cache plus engine overhead may use. */
    private const val MEMORY_HEADROOM = 0.8

    /** Size of the engine backend + runtime buffers on top of the weights. */
    private const val ENGINE_OVERHEAD_MB = 220L

    /** Max total RAM fraction (0..1) the model may occupy. */
    private const val PART_RAM_TOTALE = 0.55

    /** Assumed decode efficiency (0..1) vs the pure streaming-bandwidth bound, used when no calibration exists. */
    const val ETA_DECODE_DEFAUT: Double = 0.62

    /** Rendement relatif de décodage de chaque format de quantification (Q4_0/Q4_K_M = 1.0). */
    private val RENDEMENT_PAR_FORMAT = mapOf(
        "Q4_0" to 1.0,
        "Q4_K_M" to 1.0,
        "UD-Q4_K_XL" to 0.86,
        "Q4_K" to 0.86,
        "Q5_K_M" to 0.82,
        "Q6_K" to 0.78,
        "Q8_0" to 0.74,
        "IQ4_XS" to 0.62,
        "IQ3_M" to 0.52,
        "IQ2_M" to 0.47,
    )

    /** Gain de vitesse à partir duquel un modèle plus petit, de qualité proche, l'emporte. */
    private const val GAIN_DE_VITESSE_QUI_COMPTE = 1.25

    /** Écart de score de qualité jugé « négligeable ». */
    private const val ECART_NEGLIGEABLE = 3

    data class Prediction(
        val model: CatalogModel,
        /** Predicted decode speed, tokens per second. Null when bandwidth unknown. */
        val decodeTokPerSec: Double?,
        /** Conversation neuve (KV à 0) : seuls les poids sont lus, relevé par le ratio soutenu mesuré. */
        val decodeConversationNeuve: Double?,
        /** Speed sustained over a long generation (KV cache grown to the context). */
        val decodeSustainedTokPerSec: Double?,
        /** Predicted prefill (prompt ingestion), tokens per second, from compute. Null when compute unknown. */
        val prefillTokPerSec: Double?,
        /** Estimated total RAM footprint: weights + KV cache + engine overhead. */
        val memoryRequiredMB: Long?,
        val kvCacheMB: Long?,
        /** Whether the model fits in RAM with headroom at the requested context size. */
        val fits: Boolean,
        val paramsB: Double?,
        /** True when [paramsB] was inferred from the model name, not the catalog. */
        val paramsEstimated: Boolean,
        /** True when the KV-cache size used a built-in estimate, not a catalog value. */
        val kvEstimated: Boolean,
        /** Why it does not fit, whatever the cause. Display only. */
        val reason: String?,
    ) {
        /** Fits in RAM and sustains at least the usage's minimum speed. */
        fun usableFor(usage: Usage): Boolean = fits && (decodeSustainedTokPerSec ?: 0.0) >= usage.floorTokPerSec
    }

    /** Minimum speed the recommended model should clear for each usage. */
    enum class Usage(val floorTokPerSec: Double, val label: String) {
        INTERACTIF(6.0, "interactif"),
        ASSISTANT(3.0, "assistant"),
        LOT(1.0, "par lots"),
    }

    /**
     * Octets lus par jeton généré = taille du modèle + croissance du KV jusqu'au contexte
     * (moyenne = kv × ctx/2). Null quand la taille du modèle est inconnue.
     */
    fun octetsLusParJeton(model: CatalogModel, paramsB: Double?, contexte: Int): Long? {
        val taille = model.sizeBytes
        if (taille <= 0) return null
        val kv = kvBytesPerToken(model, paramsB) ?: 0L
        // Integer division halves the context, so the KV term is the average growth over a whole
        // generation. For example, 57,344 bytes per token at a 4,096 context adds 57,344 × 2,048 ≈
        // 117 MB per token on top of the weights.
        return taille + kv * (contexte / 2)
    }

    /**
     * Calibrates the decode and prefill estimates from one real measurement: the ratio of the
     * measured speed to the theoretical bound gives an efficiency that is then reused for the
     * other models on this hardware.
     */
    fun calibrate(
        profile: DeviceProfile,
        capability: NodeCapability,
        modelSizeBytes: Long,
        paramsB: Double?,
        // Modèle du bulletin : ses octets lus par jeton et son format recalent la mesure.
        model: CatalogModel? = null,
        contextSize: Int = 0,
    ): DeviceProfile {
        val bandePassante = profile.memBandwidthGBs
        // Octets réellement lus (taille + KV par jeton) quand le modèle est connu, sinon la taille seule.
        val octetsParJeton = if (model != null) {
            // With the default contextSize of 0 the KV term vanishes, so only the weights count.
            octetsLusParJeton(model, paramsB, contextSize) ?: modelSizeBytes
        } else {
            modelSizeBytes
        }
        val rendement = if (model != null) rendementDuFormat(model.quant) else 1.0
        // If bandwidth is unknown, the size is zero, or the ratio is NaN, infinite or not
        // positive, etaDecode becomes null, and predict then falls back to ETA_DECODE_DEFAUT.
        val ratioDecode = if (bandePassante != null && bandePassante > 0 && octetsParJeton > 0 && rendement > 0.0) {
            // This is the tokens per second if all of the bandwidth went into streaming. For
            // example, 20 GB/s over 2e9 bytes gives 10 tok/s, and a measured 6 tok/s then gives an
            // efficiency of 0.6. Dividing by the format yield stores an efficiency relative to
            // Q4_0, and predict multiplies that yield back in.
            val vitesseDecodeBorne = bandePassante * 1e9 / octetsParJeton
            (capability.tokPerSec / vitesseDecodeBorne / rendement).takeIf { it.isFinite() && it > 0.0 }
        } else {
            null
        }
        val gflops = profile.computeGFLOPS
        // prefill ratio = observed speed / speed the FLOPS formula expects, ≈ its efficiency
        val ratioPrefill = if (gflops != null && gflops > 0 && paramsB != null && paramsB > 0) {
            // This counts two FLOPs per parameter per token. For example, 1.5B parameters need 3e9
            // FLOPs, so 100 GFLOPS gives a bound of about 33 tok/s.
            val flopsParTokenPrefill = 2.0 * paramsB * 1e9
            val vitessePrefillThéorique = gflops * 1e9 / flopsParTokenPrefill
            (capability.promptTokPerSec / vitessePrefillThéorique).takeIf { it.isFinite() && it > 0.0 }
        } else {
            null
        }
        return profile.copy(
            etaDecode = ratioDecode?.let { round3(it) },
            etaPrefill = ratioPrefill?.let { round3(it) },
            calibratedOn = capability.model,
        )
    }

    /** Predicts one model's decode/prefill speed and memory fit on this device. */
    fun predict(profile: DeviceProfile, model: CatalogModel, contextSize: Int): Prediction {
        val paramsDeclares = model.paramsB?.takeIf { it > 0.0 }
        val paramsB = paramsDeclares ?: paramsFromName(model)
        val sizeBytes = model.sizeBytes

        val bandePassanteGbs = profile.memBandwidthGBs
        // Efficacité calibrée (ou par défaut) × rendement du format.
        val etaAmortie = (profile.etaDecode ?: ETA_DECODE_DEFAUT) * rendementDuFormat(model.quant)
        // Octets lus par jeton généré (poids + KV moyen jusqu'au contexte).
        val octetsLusParJeton = octetsLusParJeton(model, paramsB, contextSize)

        val decodeBande = if (bandePassanteGbs == null || octetsLusParJeton == null || octetsLusParJeton <= 0) {
            null
        } else {
            val vitesse = etaAmortie * bandePassanteGbs * 1e9 / octetsLusParJeton
            round1(vitesse)
        }
        // Conversation neuve : seuls les poids sont lus ; le ratio soutenu mesuré ramène au burst.
        val decodePoidsSeuls = if (bandePassanteGbs != null && sizeBytes > 0) {
            round1(etaAmortie * bandePassanteGbs * 1e9 / sizeBytes)
        } else {
            null
        }
        val ratioSoutenu = profile.sustainRatio?.coerceAtMost(1.0)
        val decodeConversationNeuve = if (decodePoidsSeuls != null && ratioSoutenu != null && ratioSoutenu > 0.0) {
            // The sustained ratio is capped at 1.0, so dividing by it can only raise the speed.
            // For example, 10.0 / 0.8 = 12.5. The coercion keeps rounding from ever dropping the
            // result below the weights-only speed.
            round1(decodePoidsSeuls / ratioSoutenu).coerceAtLeast(decodePoidsSeuls)
        } else {
            decodePoidsSeuls
        }

        val gflops = profile.computeGFLOPS
        val etaPrefill = profile.etaPrefill
        // Prefill has no default efficiency, so it stays null until calibrate has produced
        // etaPrefill.
        val ppCalcul = if (gflops != null && etaPrefill != null && paramsB != null && paramsB > 0) {
            val flopsParTokenPrefill = 2.0 * paramsB * 1e9
            round1(etaPrefill * gflops * 1e9 / flopsParTokenPrefill)
        } else {
            null
        }

        val bytesParTokenKv = kvBytesPerToken(model, paramsB)
        // This multiplies Long by Int, so large contexts do not overflow Int, and integer MB
        // truncation rounds down.
        val kvMb = if (bytesParTokenKv == null) null else bytesParTokenKv * contextSize / (1024 * 1024)
        val poidsMb = if (sizeBytes > 0) sizeBytes / (1024 * 1024) else null
        // Weights + KV cache at the full context + engine overhead.
        val necessaireMb = if (poidsMb != null && kvMb != null) poidsMb + kvMb + ENGINE_OVERHEAD_MB else null

        val ramUtilisable = profile.usableMemMB
        val ramTotale = profile.totalMemMB
        // KV cache + engine must stay within the headroom of the allocatable memory; the whole
        // model within a share of total RAM when that is known.
        val besoinMb = kvMb?.let { it + ENGINE_OVERHEAD_MB }
        val seuilUtilisable = ramUtilisable?.let { MEMORY_HEADROOM * it }
        // An unknown usable RAM or an unknown KV size makes this false, so the model is reported
        // as not fitting. Only the KV cache and engine overhead count against this threshold, not
        // the weights.
        val sousSeuilUtilisable = besoinMb != null && seuilUtilisable != null && besoinMb <= seuilUtilisable
        // When total RAM is unknown or not positive, this check passes. For example, 8,000 MB of
        // total RAM caps the footprint at 4,400 MB.
        val sousSeuilTotal = necessaireMb != null &&
            (ramTotale == null || ramTotale <= 0 || necessaireMb <= PART_RAM_TOTALE * ramTotale)
        val tient = sousSeuilUtilisable && sousSeuilTotal
        // Reason for rejection, for display; null when the model fits.
        val raison = when {
            // The branches are checked in order, so the first failing condition is the one shown.
            // Every branch except else implies that tient is false.
            ramUtilisable == null ->
                "mémoire allouable non mesurée"
            necessaireMb == null || besoinMb == null -> "taille du modèle inconnue"
            !sousSeuilUtilisable -> {
                val seuilMb = (MEMORY_HEADROOM * ramUtilisable).toLong()
                "demande $besoinMb Mo de mémoire vive, la marge sûre est $seuilMb Mo"
            }
            !sousSeuilTotal ->
                "demande $necessaireMb Mo au total, l’appareil a $ramTotale Mo"
            else -> null
        }

        return Prediction(
            model = model,
            decodeTokPerSec = decodeBande,
            decodeConversationNeuve = decodeConversationNeuve,
            decodeSustainedTokPerSec = decodeBande,
            prefillTokPerSec = ppCalcul,
            memoryRequiredMB = necessaireMb,
            kvCacheMB = kvMb,
            fits = tient,
            paramsB = paramsB,
            paramsEstimated = paramsDeclares == null && paramsB != null,
            kvEstimated = model.kvBytesPerToken <= 0L,
            reason = raison,
        )
    }

    /**
     * The best model (see [leMeilleur]) that meets [usage]'s minimum speed; if none clears the
     * floor, the fastest that fits; if none even fits, the smallest available.
     */
    fun choose(
        profile: DeviceProfile,
        models: List<CatalogModel>,
        contextSize: Int,
        usage: Usage = Usage.ASSISTANT,
        ecartes: Set<String> = emptySet(),
    ): Prediction? {
        // `ecartes` are skipped, unless that would leave nothing.
        val aConsiderer = models.filter { it.id !in ecartes }.ifEmpty { models }
        val predictions = aConsiderer.map { predict(profile, it, contextSize) }
        val usables = predictions.filter { it.usableFor(usage) }
        // The fallbacks run in this order: usable, then fastest that fits, then smallest by size.
        // The result is null only when models is empty.
        return leMeilleur(usables)
            ?: predictions.filter { it.fits }.maxByOrNull { it.decodeSustainedTokPerSec ?: 0.0 }
            ?: predictions.minByOrNull { it.model.sizeBytes }
    }

    /**
     * The next model below [actuel] by size, excluding [ecartes]: preferably one that fits,
     * then one usable for [usage], picked with [leMeilleur]. Null when there is no smaller model.
     */
    fun leSuivantVersLeBas(
        profile: DeviceProfile,
        models: List<CatalogModel>,
        contextSize: Int,
        actuel: CatalogModel,
        ecartes: Set<String> = emptySet(),
        usage: Usage = Usage.ASSISTANT,
    ): Prediction? {
        val candidats = models.filter {
            // If either size is unknown (≤ 0), this excludes it, so an unsized current model
            // yields no candidates and the function returns null.
            it.sizeBytes > 0 && actuel.sizeBytes > 0 &&
                it.sizeBytes < actuel.sizeBytes && it.id != actuel.id && it.id !in ecartes
        }
        if (candidats.isEmpty()) return null
        val predictions = candidats.map { predict(profile, it, contextSize) }
        // Each ifEmpty widens the pool instead of returning nothing. If nothing fits, all
        // candidates are considered, and if none is usable, all viable ones are.
        val viables = predictions.filter { it.fits }.ifEmpty { predictions }
        val auDessus = viables.filter { it.usableFor(usage) }.ifEmpty { viables }
        return leMeilleur(auDessus)
    }

    /**
     * Avec des scores de qualité : le meilleur score, sauf qu'un modèle de qualité proche
     * (écart ≤ [ECART_NEGLIGEABLE]) au moins [GAIN_DE_VITESSE_QUI_COMPTE] fois plus rapide
     * peut le remplacer — le plus petit de ces candidats l'emporte.
     * Sans scores : le plus de paramètres, puis la plus grande taille.
     */
    fun leMeilleur(candidats: List<Prediction>): Prediction? {
        if (candidats.isEmpty()) return null
        if (candidats.any { it.model.scoreQualite > 0 }) {
            // On a score tie, the first candidate in list order wins.
            val meilleurScore = candidats.maxByOrNull { it.model.scoreQualite } ?: return null
            val decodeRef = meilleurScore.decodeSustainedTokPerSec ?: 0.0
            return candidats
                .filter { meilleurScore.model.scoreQualite - it.model.scoreQualite <= ECART_NEGLIGEABLE }
                .filter {
                    val decodeCandidat = it.decodeSustainedTokPerSec ?: 0.0
                    // The best-scored candidate always passes its own filters, so the fallback
                    // below is never needed for a non-empty list. With a zero reference speed, no
                    // other candidate can win. For example, if the best score is 70 at 4.0 tok/s,
                    // then 68 at 5.0 tok/s qualifies (5.0 ≥ 1.25 × 4.0), while 66 does not (gap 4
                    // > 3).
                    it === meilleurScore || (decodeRef > 0.0 && decodeCandidat >= GAIN_DE_VITESSE_QUI_COMPTE * decodeRef)
                }
                .minByOrNull { it.model.sizeBytes }
                ?: meilleurScore
        }
        // Ties on paramsB are broken by file size, and unknown values count as 0.
        return candidats.maxWithOrNull(
            compareBy(
                { it.paramsB ?: 0.0 },
                { it.model.sizeBytes },
            ),
        )
    }

    /**
     * Math.round returns a Long, and dividing by 10.0 brings back a Double rounded half-up. For
     * example, 12.35 becomes 12.4.
     */
    private fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0
    private fun round3(v: Double): Double = Math.round(v * 1000.0) / 1000.0

    /**
     * Rendement d'un format de quantification (Q4_0/Q4_K_M = 1.0) : correspondance exacte,
     * sinon le premier format contenu dans le nom, sinon 1.0.
     */
    fun rendementDuFormat(quant: String): Double {
        val clé = quant.trim().uppercase()
        if (clé.isEmpty()) return 1.0
        // mapOf keeps insertion order, so longer keys are tried before their prefixes. For
        // example, "X-UD-Q4_K_XL" matches UD-Q4_K_XL at 0.86, while "Q4_K_S" falls through to
        // Q4_K.
        return RENDEMENT_PAR_FORMAT[clé] ?: RENDEMENT_PAR_FORMAT.entries
            .firstOrNull { clé.contains(it.key) }?.value ?: 1.0
    }

    // Parameter count from a name like "Qwen2.5-1.5B-Instruct" / "gemma2-2b". Only used when the
    // catalog didn't carry paramsB.
    private val PARAMS_IN_NAME = Regex("""(\d+(?:[.,]\d+)?)\s*[bB](?![a-zA-Z])""")

    fun paramsFromName(model: CatalogModel): Double? {
        for (source in listOf(model.id, model.name)) {
            // The first hit in the id, then in the name.
            val match = PARAMS_IN_NAME.find(source) ?: continue
            val v = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: continue
            // Values outside (0, 2000) are dropped, and the search continues with the name.
            if (v > 0.0 && v < 2000.0) return v
        }
        return null
    }

    /**
     * Size of the KV cache per context token. Prefers the catalog value; otherwise estimates it
     * from the parameter count (layers × K and V × KV heads × head_dim 128 × 2 bytes);
     * null when neither is known.
     */
    fun kvBytesPerToken(model: CatalogModel, paramsB: Double?): Long? {
        if (model.kvBytesPerToken > 0) return model.kvBytesPerToken
        if (paramsB != null) {
            return when {
                // 28 layers × K,V × 4 heads × 128 × 2 bytes gives 57,344 bytes per token, which is
                // 224 MB at a 4,096 context.
                paramsB <= 2.0 -> 28 * 2L * 4 * 128 * 2L   // ~28 couches, 4 KV heads
                paramsB <= 4.0 -> 36 * 2L * 8 * 128 * 2L   // ~36 couches, 8 KV heads
                paramsB <= 9.0 -> 32 * 2L * 8 * 128 * 2L   // ~32 couches, 8 KV heads
                else -> 40 * 2L * 8 * 128 * 2L             // ~40 couches, 8 KV heads
            }
        }
        return null
    }
}
