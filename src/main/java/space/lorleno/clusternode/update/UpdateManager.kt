package space.lorleno.clusternode.update

private const val MANIFEST_URL = "https://updates.example/shared/apk/latest.json"
/**
 * Milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
private const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000 // 24 hours
