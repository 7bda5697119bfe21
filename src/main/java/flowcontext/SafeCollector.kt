package flowcontext

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each value on to the collector, only from the coroutine that collects and only while the
 * collector hasn't failed. It is the continuation that resumes the emitter once the collector is done.
 */
internal class SafeCollector<T>(
  private val collector: FlowCollector<T>,
  private val collectContext: CoroutineContext
) : FlowCollector<T>, Continuation<Unit> {

  // The context of the last emission, or a FailedContext once the collector threw
  private var lastEmissionContext: CoroutineContext? = null

  // The emitter that the collector resumes through this continuation
  private var intercepted: Continuation<Unit> = EmptyContinuation

  override val context: CoroutineContext
    get() = lastEmissionContext ?: EmptyCoroutineContext

  @Suppress("UNCHECKED_CAST")
  override suspend fun emit(value: T) = suspendCoroutineUninterceptedOrReturn { emitter ->
    checkContext(emitter.context)
    intercepted = emitter
    try {
      emitReference(collector as FlowCollector<Any?>, value, this)
    } catch (e: Throwable) {
      lastEmissionContext = FailedContext(e, emitter.context)
      throw e
    }
  }

  private fun checkContext(current: CoroutineContext) {
    val last = lastEmissionContext
    if (last is FailedContext) {
      throw IllegalStateException("Emission refused: the collector has failed with ${last.exception}")
    }
    if (last !== current) {
      check(current[Job] === collectContext[Job] &&
          current[ContinuationInterceptor] === collectContext[ContinuationInterceptor]) {
        "Emission refused: it comes from another coroutine than the one that collects"
      }
      lastEmissionContext = current
    }
  }

  override fun resumeWith(result: Result<Unit>) {
    result.exceptionOrNull()?.let { lastEmissionContext = FailedContext(it, context) }
    intercepted.resumeWith(result)
  }

  fun releaseIntercepted() {
    intercepted = EmptyContinuation
  }
}
