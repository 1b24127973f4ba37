/*
 * Bundles thirty-four values into one two-argument function object that feeds
 * ecranDiagnosticBody16: settings, two lists, two strings, a device profile, a quality state, two
 * flags, a modifier, six actions, fourteen handlers and four ints. Every field is a read-only
 * @JvmField val, so repeated calls reuse identical values. A caller supplies a composer and an
 * int, and invoke passes all stored values plus those two on in constructor order.
 */
package space.lorleno.clusternode.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import space.lorleno.clusternode.data.NodeSettings
import space.lorleno.clusternode.node.EtatQualite
import space.lorleno.clusternode.protocol.DeviceProfile

// Holds the captured arguments and forwards them, with the composer and the int argument, to ecranDiagnosticBody16.
class EcranDiagnosticExternalSyntheticLambda16(
    @JvmField val settings: NodeSettings,
    @JvmField val list1: List<*>,
    @JvmField val text1: String,
    @JvmField val list2: List<*>,
    @JvmField val profile: DeviceProfile,
    @JvmField val flag1: Boolean,
    @JvmField val qualite: EtatQualite,
    @JvmField val text2: String,
    @JvmField val action1: Function0<*>,
    @JvmField val handler1: Function1<*, *>,
    @JvmField val action2: Function0<*>,
    @JvmField val action3: Function0<*>,
    @JvmField val action4: Function0<*>,
    @JvmField val handler2: Function1<*, *>,
    @JvmField val handler3: Function1<*, *>,
    @JvmField val handler4: Function1<*, *>,
    @JvmField val handler5: Function1<*, *>,
    @JvmField val action5: Function0<*>,
    @JvmField val handler6: Function1<*, *>,
    @JvmField val handler7: Function1<*, *>,
    @JvmField val handler8: Function1<*, *>,
    @JvmField val handler9: Function1<*, *>,
    @JvmField val handler10: Function1<*, *>,
    @JvmField val handler11: Function1<*, *>,
    @JvmField val handler12: Function1<*, *>,
    @JvmField val handler13: Function1<*, *>,
    @JvmField val flag2: Boolean,
    @JvmField val handler14: Function1<*, *>,
    @JvmField val action6: Function0<*>,
    @JvmField val modifier: Modifier,
    @JvmField val bits1: Int,
    @JvmField val bits2: Int,
    @JvmField val bits3: Int,
    @JvmField val bits4: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both parameters are typed Any? to fit Function2<Any?, Any?, Any?>. A composer that is not a
     * Composer, or an arg that is not an Int, makes the casts below throw, and null does too.
     */
    override fun invoke(composer: Any?, arg: Any?): Any? {
        // The result of ecranDiagnosticBody16 is returned unchanged, and the four bits values go
        // through as stored, never merged with arg.
        return ecranDiagnosticBody16(settings, list1, text1, list2, profile, flag1, qualite, text2, action1,
            handler1, action2, action3, action4, handler2, handler3, handler4, handler5, action5, handler6,
            handler7, handler8, handler9, handler10, handler11, handler12, handler13, flag2, handler14, action6,
            modifier, bits1, bits2, bits3, bits4, composer as Composer, arg as Int)
    }
}
