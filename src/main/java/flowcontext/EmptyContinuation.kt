package flowcontext

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Continuation with an empty context that ignores any result it is resumed with.
 */
internal object EmptyContinuation : Continuation<Any?> {
  override val context: CoroutineContext
    get() = EmptyCoroutineContext

  /**
   * Any result, including a failure, is dropped, so resuming this continuation has no effect.
   */
  override fun resumeWith(result: Result<Any?>) {
    // nothing
  }
}
