package galtador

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
