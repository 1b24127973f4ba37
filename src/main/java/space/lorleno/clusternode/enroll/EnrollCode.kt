package space.lorleno.clusternode.enroll

import android.net.Uri
import java.util.Locale

/**
 * Manipulation pure du code d'enrôlement (`FLK-XXXXXX`), côté client.
 * Alphabet sans ambiguïté (pas de `0/O`, `1/I/L`), 4–6 caractères ; ceci ne
 * sert qu'à normaliser ce que l'utilisateur tape ou à reconnaître/extraire
 * un lien.
 */
object EnrollCode {
    const val PREFIXE = "FLK"
    const val CORPS_MIN = 4
    const val CORPS_MAX = 6

    // Alphabet sans ambiguïté (pas de 0/O/1/I/L).
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

    /**
     * Réduit n'importe quelle saisie (en minuscules, avec tirets
     * typographiques, espaces, etc.) au seul corps (`XXXXXX`) en majuscules.
     */
    fun normaliserCorps(saisie: String): String {
        var cible = saisie.uppercase().replace("–", "-").replace(" ", "")
        if (cible.startsWith("FLK-")) {
            cible = cible.removePrefix("FLK-")
        } else if (cible.startsWith(PREFIXE) && cible.length > PREFIXE.length) {
            cible = cible.removePrefix(PREFIXE)
        }
        cible = cible.replace("-", "")
        // Ne garder que l'alphabet des codes (majuscules + chiffres sans
        // ambiguïté), pour ignorer toute ponctuation superflue.
        val corps = cible.filter { it in ALPHABET }
        // Excess characters are cut silently, e.g. "flk-abcd2345" gives "ABCD23".
        return corps.take(CORPS_MAX)
    }

    /** `FLK-<corps>`, pour affichage / copie. */
    fun formater(corps: String): String = "$PREFIXE-$corps"

    fun estComplet(corps: String): Boolean = corps.length in CORPS_MIN..CORPS_MAX

    fun lien(corps: String): String =
        (System.getProperty("clusternode.invitationUrl") ?: "https://invitation.example/rejoindre/") + formater(corps)

    fun depuisLien(uri: Uri?): String? = depuisTexte(uri?.toString())

    /**
     * Extrait le code (corps seul, normalisé) d'un lien partagé
     * (`…/rejoindre/FLK-XXXXXX`) ou d'un texte contenant ce lien, ou d'un
     * code tapé directement ; null si rien de reconnaissable.
     */
    fun depuisTexte(texte: String?): String? {
        if (texte == null) return null
        val marqueur = "/rejoindre/"
        val position = texte.indexOf(marqueur, ignoreCase = true)
        if (position >= 0) {
            // Query and fragment are cut off so their characters never reach the body.
            val candidat = texte.substring(position + marqueur.length)
                .substringBefore('?')
                .substringBefore('#')
            val corps = normaliserCorps(candidat)
            // Link paths are normalised leniently: "…/rejoindre/flk-ab cd?x=1" gives "ABCD".
            return corps.takeIf { EnrollCode.estComplet(it) }
        }

        // Texte brut : un code tapé/collé directement.
        val nettoye = texte.trim().uppercase().replace(" ", "")
        var cible = nettoye.removePrefix("FLK-")
        if (cible.startsWith(PREFIXE)) cible = cible.removePrefix(PREFIXE)
        // Typed text is strict: a character outside the alphabet, including a hyphen, or more than
        // six characters, rejects the input instead of being filtered or truncated.
        if (cible.isEmpty() || !cible.all { it in ALPHABET }) return null
        return cible.takeIf { EnrollCode.estComplet(it) }
    }
}
