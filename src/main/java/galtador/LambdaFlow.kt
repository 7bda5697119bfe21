package galtador

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class LambdaFlow<T1>(
  private val block: suspend FlowCollector<T1>.() -> Unit
) : AbstractFlow<T1>() {

  /**
   * The collector passed here is the safe collector wrapped in collect.
   */
  override suspend fun collectBody(collector: FlowCollector<T1>) {
    collector.block()
  }
}

/**
 * Builds a flow whose body runs on each collection, emitting through the safe collector.
 */
fun <T> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = LambdaFlow(block)
