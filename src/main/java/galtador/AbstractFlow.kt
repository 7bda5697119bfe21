/*
 * Base flow whose collect wraps the caller's collector in a SafeCollector bound to the current
 * coroutine context and hands it to the subclass body. It then calls releaseIntercepted whether
 * the body returns or throws.
 */
package galtador

import flowcontext.SafeCollector
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

abstract class AbstractFlow<T1> : Flow<T1> {
  public abstract suspend fun collectBody(collector: FlowCollector<T1>)

  final override suspend fun collect(collector: FlowCollector<T1>) {
    val safeCollector = SafeCollector(collector, coroutineContext)
    try {
      collectBody(safeCollector)
    } finally {
      safeCollector.releaseIntercepted()
    }
  }
}
