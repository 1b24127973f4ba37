package space.lorleno.clusternode.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import space.lorleno.clusternode.audio.RecorderState
import space.lorleno.clusternode.audio.VoiceRecorder

private class EcranParlerDisposeEffect(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        // A recording still running when the screen leaves is cancelled off the main thread.
        if (recorder.state.value is RecorderState.Recording) {
            // Nothing holds or cancels this new IO scope, so the cancel job keeps running after
            // the screen is gone.
            CoroutineScope(Dispatchers.IO).launch { recorder.cancel() }
        }
    }
}
