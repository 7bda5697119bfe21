package flowcontext

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

/**
 * The suspending emit reference seen as a plain function that takes the continuation last.
 * Callers pass the collector, the value and then the continuation, in that order.
 */
internal val emitReference: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> =
  FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
