/*
 * Keeps one shared composable lambda that draws a Material 3 Badge with no content, for BadgedBox
 * badges.
 */
package space.lorleno.clusternode

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

/**
 * As an object, it creates the lambda once, and every caller reuses that same instance.
 */
object MainActivityComposableSingletons
{
	// Badge content shown inside a BadgedBox
	@OptIn(ExperimentalMaterial3Api::class)
	internal val badgeDot: @Composable BoxScope.() -> Unit = { Badge() }
}
