package space.lorleno.clusternode.llama

/**
 * Log tag, visible only within this file.
 */
private const val TAG = "LlamaEngine"
