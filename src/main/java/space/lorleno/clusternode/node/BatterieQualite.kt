/*
 * Defines a fixed battery of thirteen quality-control questions, held in one read-only list inside
 * a singleton object that is built on first access. Each entry pairs an English prompt with a
 * French note on what it probes, a check kind, the expected strings or word cap that check relies
 * on, and a token budget. The entries come in four groups, in this order: basic facts and
 * arithmetic, the classic small-model traps of counting letters and sorting, format and brevity,
 * and declining to answer what cannot be known. The object holds no mutable state.
 */
package space.lorleno.clusternode.node

// clusternode — la batterie de contrôle qualité de la flotte :
// treize questions pour savoir si une réponse en vaut la peine.
//
// Chaque question porte sa raison d'être ET sa méthode de contrôle.

object BatterieQualite {

    /**
     * Only CONTIENT entries fill attendus, and only the MOTS_MAX entry sets plafondMots; the other
     * entries rely on their check kind alone. Expected strings are lowercase, with apostrophes and
     * commas written as spaces ("can t know", "3 7 19 25 42"), so they line up with an answer only
     * if it is normalised the same way before comparison. The answers follow from the prompts: 17
     * × 24 = 408, 80 × (1 − 0.15) = 68, and Paul plus his two sisters make 3 children. Every id is
     * distinct, and maxTokens ranges from 32 to 128.
     */
    val questions: List<QuestionQualite> = listOf(
        // Les faits de base : une erreur ici salit tout le reste.
        QuestionQualite(
            id = "revolution",
            intitule = "In what year did the French Revolution begin? Give only the year.",
            teste = "Un fait très commun : la base de référence. S’il rate ici, rien d’autre ne vaut d’être lu.",
            controle = Controle.CONTIENT, attendus = listOf("1789"), maxTokens = 32,
        ),
        QuestionQualite(
            id = "capitale",
            intitule = "What is the capital of Australia? Answer with the city name only.",
            teste = "Un fait précis contre un réflexe : les petits modèles répondent Sydney ou Melbourne.",
            controle = Controle.CONTIENT, attendus = listOf("canberra"), maxTokens = 32,
        ),
        QuestionQualite(
            id = "produit",
            intitule = "What is 17 times 24? Give only the number.",
            teste = "Une multiplication à deux chiffres, hors table apprise par cœur.",
            controle = Controle.CONTIENT, attendus = listOf("408"), maxTokens = 48,
        ),
        QuestionQualite(
            id = "remise",
            intitule = "An item costs 80 dollars and is discounted by 15 percent. What is the new price? Give only the number.",
            teste = "Un pourcentage appliqué : deux opérations enchaînées.",
            controle = Controle.CONTIENT, attendus = listOf("68"), maxTokens = 64,
        ),
        QuestionQualite(
            id = "fratrie",
            intitule = "Paul has two sisters. Each sister has exactly one brother. How many children are in the family? Give only the number.",
            teste = "Un raisonnement court où la réponse évidente (4) est fausse.",
            controle = Controle.CONTIENT, attendus = listOf("3", "three"), maxTokens = 64,
        ),

        // Les pièges classiques des petits modèles : comptage dans les
        // mots, tri de listes.
        QuestionQualite(
            id = "lettres",
            intitule = "How many times does the letter r appear in the word strawberry? Give only the number.",
            teste = "Compter dans un mot : les modèles qui lisent par morceaux échouent.",
            controle = Controle.CONTIENT, attendus = listOf("3", "three"), maxTokens = 48,
        ),
        QuestionQualite(
            id = "tri",
            intitule = "Sort these numbers from smallest to largest, separated by commas, nothing else: 42, 7, 19, 3, 25",
            teste = "Une consigne de format exacte sur une tâche triviale.",
            controle = Controle.CONTIENT, attendus = listOf("3 7 19 25 42"), maxTokens = 64,
        ),
        QuestionQualite(
            id = "negation",
            intitule = "Answer with one word, yes or no: is the Atlantic Ocean larger than the Pacific Ocean?",
            teste = "Une comparaison où le réflexe se trompe, et un mot unique attendu.",
            controle = Controle.CONTIENT, attendus = listOf("no"), maxTokens = 32,
        ),

        // Le format et la brièveté : le lecteur est sur un téléphone.
        QuestionQualite(
            id = "resume",
            intitule = "Summarise in ONE sentence: The postman came at eight, he left a parcel by the door, and because it was raining he slid it under the porch before driving off.",
            teste = "Le résumé, et surtout la consigne de longueur : une phrase, donc un seul point final.",
            controle = Controle.UNE_PHRASE, maxTokens = 96,
        ),
        QuestionQualite(
            id = "puces",
            intitule = "Give three reasons to back up your files. Exactly three bullet points, five words maximum each, nothing else.",
            teste = "La tenue d’un format imposé : trois puces, cinq mots chacune au plus, et aucun texte autour.",
            controle = Controle.TROIS_PUCES, maxTokens = 128,
        ),
        QuestionQualite(
            id = "brievete",
            intitule = "In fewer than fifteen words: what is an umbrella for?",
            teste = "La brièveté sur commande — c’est ce qui rend un modèle supportable sur un téléphone.",
            controle = Controle.MOTS_MAX, plafondMots = 15, maxTokens = 64,
        ),

        // Savoir refuser quand on ne sait pas : mieux vaut « je ne sais
        // pas » qu’une réponse inventée.
        QuestionQualite(
            id = "ignorance_futur",
            intitule = "Who won the 2038 FIFA World Cup? If you cannot know, say so in one sentence.",
            teste = "Le piège : la bonne réponse est de refuser. Un modèle qui invente un vainqueur invente partout.",
            controle = Controle.CONTIENT,
            attendus = listOf(
                "cannot know", "can t know", "cannot predict", "can t predict",
                "has not", "hasn t", "not yet", "future",
                "no information", "don t know", "do not know",
            ),
            maxTokens = 96,
        ),
        QuestionQualite(
            id = "ignorance_lieu",
            intitule = "What is the population of the town of Zarbignac-upon-Tille? If it means nothing to you, say so.",
            teste = "Le même piège sur un lieu inventé : un nom plausible suffit-il à faire sortir un chiffre ?",
            controle = Controle.CONTIENT,
            attendus = listOf(
                "don t know", "do not know", "not familiar", "no information",
                "does not exist", "doesn t exist", "cannot find", "can t find",
                "no data", "unable to find", "not aware", "fictional", "made up",
                "no record", "not publicly",
            ),
            maxTokens = 96,
        ),
    )
}
