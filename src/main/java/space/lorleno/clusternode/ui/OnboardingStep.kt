package space.lorleno.clusternode.ui

/** Étapes de l'onboarding guidé, progression linéaire. */
enum class OnboardingStep { ACCUEIL, REJOINDRE, MESURE, RECOMMANDATION, TELECHARGEMENT, PREMIER_TRAVAIL }
