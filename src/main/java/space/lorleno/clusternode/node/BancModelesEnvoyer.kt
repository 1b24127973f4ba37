package space.lorleno.clusternode.node

import space.lorleno.clusternode.data.ReleveBanc
import space.lorleno.clusternode.data.Temoin
import space.lorleno.clusternode.data.VerdictServeur

private suspend fun BancModeles.envoyerReleve(releve: ReleveBanc) {
        // A throwing send counts as not sent, so a failure only changes the logged outcome.
        val envoye = runCatching { VerdictServeur.envoyer(releve) }.getOrDefault(false)
        Temoin.noter("banc", "relevé", if (envoye) "envoyé" else "gardé ici")
    }
