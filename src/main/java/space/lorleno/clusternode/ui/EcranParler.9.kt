package space.lorleno.clusternode.ui

private val ENTETES_REFLEXION = listOf(
    "thinking process", "thinking:", "chain of thought", "réflexion :", "reasoning:",
)

/** Sépare la réflexion (raisonnement du modèle) du texte final, pour les deux formes possibles :
 *  balises `<think>...</think>` ou début du texte sans balise. */
internal fun separerReflexion(brut: String): Pensee {
    val s = brut.trimStart()
    if (s.startsWith("<think>", ignoreCase = true)) {
        val fin = s.indexOf("</think>", ignoreCase = true)
        // An unclosed tag makes everything reasoning and leaves the final text empty.
        return if (fin < 0) Pensee(s.removeRange(0, "<think>".length).trim(), "")
        else Pensee(
            s.substring("<think>".length, fin).trim(),
            s.substring(fin + "</think>".length).trim(),
        )
    }
    // Forme sans balise : le texte s'ouvre sur un en-tête de raisonnement ("Thinking Process:").
    // On ne l'attrape que si le texte s'ouvre clairement dessus.
    val debut = s.take(40).lowercase()
    // Returns the original untrimmed input, not `s`.
    if (ENTETES_REFLEXION.none { debut.startsWith(it) }) return Pensee(null, brut)
    val coupure = finDuRaisonnement(s)
    return if (coupure == null) Pensee(s, "")
    else Pensee(s.take(coupure).trim(), s.substring(coupure).trim())
}

/** Repère la fin du raisonnement dans un texte non balisé. Deux signaux, par ordre de netteté :
 *  1. un marqueur explicite n'importe où dans le texte ("Final Response:", "Réponse :") ;
 *  2. sinon le dernier bloc de prose du texte. */
private fun finDuRaisonnement(texte: String): Int? {
    // 1. Un marqueur explicite.
    for (marqueur in listOf("final response:", "final answer:", "réponse :", "réponse finale :")) {
        val i = texte.lowercase().indexOf(marqueur)
        // Markers are tried in list order, not by position in the text. The cut falls after the
        // marker, so the marker stays with the reasoning.
        if (i >= 0) return i + marqueur.length
    }
    // 2. Le dernier bloc de prose en fin de texte ; `null` si aucun bloc ne convient.
    return dernierBlocDeProse(texte)
}

/** Le début du dernier bloc de vraie prose du texte (au moins 80 caractères, pas une liste à puces), ou `null`
 *  si l'on n'en trouve pas. Les blocs sont les paragraphes, séparés par une ligne vide. */
private fun dernierBlocDeProse(texte: String): Int? {
    // Candidates are tried from the last blank line backwards, and each tail runs to the end of
    // the text, so later candidates span several paragraphs. With no blank line there is no
    // candidate and the result is null.
    val debuts = Regex("""\n\s*\n""").findAll(texte).map { it.range.last + 1 }.toList().reversed()
    for (debut in debuts) {
        val bloc = texte.substring(debut).trim()
        if (bloc.length < 80) continue
        if (estDeLaProse(bloc)) return debut
    }
    return null
}

/** Vrai si le bloc est de la prose plutôt qu'une liste d'analyse (puces `*`/`-`, titres `#`, listes numérotées). */
private fun estDeLaProse(bloc: String): Boolean = bloc.lineSequence().none { ligne ->
    val l = ligne.trimStart()
    // A single list or heading line anywhere in the tail rejects it, so every earlier, longer tail
    // containing it fails too.
    l.startsWith("*") || l.startsWith("-") || l.startsWith("#") || Regex("""^\d+[.)]\s""").containsMatchIn(l)
}

/** Retire le Markdown visible (gras `**`, titres `#`, puces `*`) pour un rendu propre dans une bulle en texte simple. */
internal fun sansMarkdown(texte: String): String =
    texte.replace(Regex("\\*\\*(.+?)\\*\\*", RegexOption.DOT_MATCHES_ALL), "$1")
        .replace(Regex("(?m)^\\s{0,3}#{1,6}\\s+"), "")
        .replace(Regex("(?m)^\\s{0,3}[*]\\s+"), "· ")
