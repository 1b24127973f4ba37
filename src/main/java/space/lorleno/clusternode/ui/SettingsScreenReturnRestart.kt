/*
 * Holds the same field set as SettingsScreenRestart but sends it to restartSettingsScreenOnReturn.
 * As a (Composer, Int) -> Unit, each invocation replays the stored arguments together with the
 * composer and flags supplied at call time. Nothing is copied or changed between calls.
 */
package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.data.NodeSettings

/** Holds the captured SettingsScreen arguments and forwards them to [restartSettingsScreenOnReturn]. */
class SettingsScreenReturnRestart(
    val settings: NodeSettings,
    val list: List<*>,
    val text: String?,
    val onEdit: Function2<*, *, *>,
    val onAction1: Function0<*>,
    val onAction2: Function0<*>,
    val onAction3: Function0<*>,
    val onChange1: Function1<*, *>,
    val onChange2: Function1<*, *>,
    val onChange3: Function1<*, *>,
    val onChange4: Function1<*, *>,
    val onChange5: Function1<*, *>,
    val onChange6: Function1<*, *>,
    val onChange7: Function1<*, *>,
    val onChange8: Function1<*, *>,
    val onChange9: Function1<*, *>,
    val onChange10: Function1<*, *>,
    val onChange11: Function1<*, *>,
    val onChange12: Function1<*, *>,
    val onChange13: Function1<*, *>,
    val onChange14: Function1<*, *>,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Two calls with the same composer and flags pass identical arguments, since no field can be
     * reassigned.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // The order must match restartSettingsScreenOnReturn's parameters by hand. The onAction
        // fields share one type and the onChange fields share another, so a mix-up among them
        // would not be caught at compile time.
        restartSettingsScreenOnReturn(
            settings, list, text, onEdit, onAction1, onAction2, onAction3, onChange1, onChange2, onChange3,
            onChange4, onChange5, onChange6, onChange7, onChange8, onChange9, onChange10, onChange11, onChange12,
            onChange13, onChange14, modifier, changed, changed1, changed2, defaults,
            composer, flags,
        )
    }
}
