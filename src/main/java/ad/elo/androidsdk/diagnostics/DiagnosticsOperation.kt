/*
 * Carries a load's operation id through the coroutine context, so an adapter can file its request
 * payload and the server's request id under the operation that EloState records.
 */
package ad.elo.androidsdk.diagnostics

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DiagnosticsOperation(val operationId: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DiagnosticsOperation>
}
