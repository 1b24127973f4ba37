package space.lorleno.clusternode.ui

import kotlinx.coroutines.CoroutineScope
import space.lorleno.clusternode.audio.VoiceRecorder

/**
 * Coroutine body for launch that cancels the recorder's current recording.
 */
private class EcranParlerCancelRecording(private val recorder: VoiceRecorder) : suspend CoroutineScope.() -> Unit by (
    { recorder.cancel() }
)
