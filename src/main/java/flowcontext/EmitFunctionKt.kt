package flowcontext

import galtador.FlowCollector
import kotlin.coroutines.Continuation

// The suspending emit reference seen as a plain function that takes the continuation last
private val emitReference: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> =
  FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>

/**
 * Callers pass the collector, the value and then the continuation, in that order.
 */
internal val getEmitReference: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
  get() = emitReference
