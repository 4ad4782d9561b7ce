/*
 * Plugs stateful stubbing into the stub framework by building a new StatefulStubHandler from each
 * handler context it is given.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.stub.HttpStubHandler
import io.ralraro.stub.HttpStubHandlerContext
import io.ralraro.stub.HttpStubHandlerFactory

class StatefulStubHandlerFactory : HttpStubHandlerFactory {
    override fun stateful(context: HttpStubHandlerContext): HttpStubHandler.Stateful = StatefulStubHandler(context)
}
