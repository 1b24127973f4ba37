package space.lorleno.clusternode.node

private const val TAG = "NodeController"

private const val BATTERY_TEMP_LIMIT_C = 42.0
private const val TELEMETRY_INTERVAL_MS = 10_000L
private const val STATE_DEBOUNCE_MS = 400L
/**
 * 60_000 ms is one minute, far longer than the 400 ms debounce above.
 */
private const val STATE_INTERVAL_MS = 60_000L
private const val RECHARGE_MIN_INTERVAL_MS = 30_000L
private const val PROGRESS_FLUSH_CHARS = 240
private const val PROGRESS_FLUSH_MS = 150L
private const val LOG_FLUSH_LINES = 50
private const val LOG_FLUSH_MS = 5_000L
private const val LOG_BATCH_MAX = 200
