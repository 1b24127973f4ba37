package space.lorleno.clusternode.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, capture-free composable lambdas, each created once under a fixed group key.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$EcranElementsKt` {
    /**
     * Each key is a fixed group identity; changing one makes Compose treat that content as new and
     * drop state remembered under it. false marks the lambda untracked, as it captures nothing
     * that can change.
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(-969868752, false, `ComposableSingletons$EcranElementsKt$1`) as Function2<Composer, Int, Unit>
    /**
     * Field numbers and implementation class suffixes follow different orders (lambda-2 uses $6,
     * lambda-10 uses $2), so pair them by the class named on each line.
     */
    internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(191835623, false, `ComposableSingletons$EcranElementsKt$6`) as Function2<Composer, Int, Unit>
    internal val `lambda-3`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1577635991, false, `ComposableSingletons$EcranElementsKt$7`) as Function2<Composer, Int, Unit>
    internal val `lambda-4`: Function2<Composer, Int, Unit> = composableLambdaInstance(947859691, false, `ComposableSingletons$EcranElementsKt$8`) as Function2<Composer, Int, Unit>
    internal val `lambda-5`: Function2<Composer, Int, Unit> = composableLambdaInstance(63123884, false, `ComposableSingletons$EcranElementsKt$9`) as Function2<Composer, Int, Unit>
    internal val `lambda-6`: Function2<Composer, Int, Unit> = composableLambdaInstance(-821611923, false, `ComposableSingletons$EcranElementsKt$10`) as Function2<Composer, Int, Unit>
    internal val `lambda-7`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1706347730, false, `ComposableSingletons$EcranElementsKt$11`) as Function2<Composer, Int, Unit>
    internal val `lambda-8`: Function2<Composer, Int, Unit> = composableLambdaInstance(1703883759, false, `ComposableSingletons$EcranElementsKt$12`) as Function2<Composer, Int, Unit>
    internal val `lambda-9`: Function2<Composer, Int, Unit> = composableLambdaInstance(782911588, false, `ComposableSingletons$EcranElementsKt$13`) as Function2<Composer, Int, Unit>
    internal val `lambda-10`: Function2<Composer, Int, Unit> = composableLambdaInstance(-101824219, false, `ComposableSingletons$EcranElementsKt$2`) as Function2<Composer, Int, Unit>
    internal val `lambda-11`: Function2<Composer, Int, Unit> = composableLambdaInstance(-986560026, false, `ComposableSingletons$EcranElementsKt$3`) as Function2<Composer, Int, Unit>
    /**
     * The only entry with a ColumnScope receiver, so it fits column content slots rather than
     * plain Composer slots.
     */
    internal val `lambda-12`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-131260237, false, `ComposableSingletons$EcranElementsKt$4`) as Function3<ColumnScope, Composer, Int, Unit>
    internal val `lambda-13`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1871295833, false, `ComposableSingletons$EcranElementsKt$5`) as Function2<Composer, Int, Unit>
}
