/*
 * Installs a pair from a known verdict; on success it selects the returned local id and marks
 * onboarding done, and on failure it logs an error.
 */
package space.lorleno.clusternode

import androidx.compose.runtime.MutableState
import space.lorleno.clusternode.data.VerdictConnu
import space.lorleno.clusternode.data.installerLaPaire
import space.lorleno.clusternode.node.NodeController
import space.lorleno.clusternode.node.NodeEvent

/** Installe la paire, la choisit comme modèle actif et marque l'onboarding terminé. */
suspend fun installPair(
    app: ClusterNodeApp,
    verdict: VerdictConnu,
    controller: NodeController,
    paireEnCours: MutableState<Boolean>,
    mesureOuverte: MutableState<Boolean>
) {
    // The success value is the local model id that gets selected.
    installerLaPaire(app.modelStore, app.settingsRepository, verdict)
        .onSuccess { idLocal ->
            controller.selectModel(idLocal)
            app.settingsRepository.setOnboardingDone(true)
        }
        .onFailure { e ->
            controller.log(NodeEvent.Level.ERROR, "Installation de la paire impossible : ${e.message}", "model")
        }
    // Both flags are cleared whether installation succeeded or failed.
    paireEnCours.value = false
    mesureOuverte.value = false
}
