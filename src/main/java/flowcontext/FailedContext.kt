/*
 * Carries a Throwable alongside a coroutine context, and every CoroutineContext operation forwards
 * to the delegate, so the results of plus or minusKey are plain delegate contexts without the
 * exception.
 */
package flowcontext

import kotlin.coroutines.CoroutineContext

 class FailedContext(val exception: Throwable, private val delegate: CoroutineContext) : CoroutineContext {
  override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R) = delegate.fold(initial, operation)
  override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>) = delegate[key]
  override fun minusKey(key: CoroutineContext.Key<*>) = delegate.minusKey(key)
  override fun plus(context: CoroutineContext) = delegate.plus(context)
}
