package space.lorleno.clusternode.telemetry

/**
 * Relevé instantané de l'appareil. Les lectures que l'appareil ne fournit pas
 * restent nulles : aucune valeur n'est inventée à leur place.
 */
data class DeviceSnapshot(
    /** Niveau de batterie en %, -1 s'il est illisible. */
    val batteryPct: Int,
    val charging: Boolean,
    /** "ac", "usb", "wireless", "dock" ou "none". */
    val plugged: String,
    /** PowerManager.THERMAL_STATUS_* (0 = aucun, 3 = sévère…). */
    val thermalStatus: Int,
    val batteryTempC: Double?,
    val socTempC: Double?,
    /** Charge CPU entre 0 et 1, depuis le relevé précédent. */
    val cpuLoad: Double?,
    val ramFreeMb: Long,
    val ramTotalMb: Long,
    /** "wifi", "ethernet", "cellular", "other" ou "none". */
    val network: String,
    val screenOn: Boolean,
    val deviceIdleMode: Boolean,
)
