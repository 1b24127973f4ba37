/*
 * Renders UpdateCard for an Available release and checks its wording, its rounded size and that
 * two of its buttons call their callbacks. The composable gets fixed arguments and lambdas that
 * record calls, so the card is observed alone, without an update manager.
 */
package space.lorleno.clusternode.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.lorleno.clusternode.avecHote
import space.lorleno.clusternode.ui.theme.ClusterNodeTheme
import space.lorleno.clusternode.update.AppRelease
import space.lorleno.clusternode.update.UpdateStatus

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCardTest {
    private val compose = createComposeRule()

    @get:Rule val regle: RuleChain = avecHote(compose)

    @Test
    fun anAvailableVersionIsShownAndItsButtonsAct() {
        val release = AppRelease(versionCode = 41, versionName = "1.19.0", sizeBytes = 12_600_000, notes = "Mieux.")
        var demande: AppRelease? = null
        var reglage = 0
        compose.setContent {
            ClusterNodeTheme {
                // Positional arguments: the fifth receives the release to download, and the
                // seventh counts the opening of the Android setting.
                UpdateCard(UpdateStatus.Available(release), 0L, false, {}, { demande = it }, {}, { reglage++ })
            }
        }
        compose.onNodeWithText("Une nouvelle version existe : 1.19.0.").assertExists()
        // 12,600,000 bytes shows as "13 Mo". With 1,048,576-byte units it would be about 12.0, so
        // the card counts 10^6 bytes per Mo and rounds 12.6 up.
        compose.onNodeWithText("13 Mo").assertExists()
        compose.onNodeWithText("Ouvrir le réglage Android").performClick()
        compose.onNodeWithText("Télécharger et installer").performClick()
        assertEquals(release, demande)
        assertEquals(1, reglage)
    }
}
