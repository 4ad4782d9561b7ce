/*
 * Combines the async, gRPC and HTTP mock listener interfaces into one type.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.grpc.api.GrpcMockListener
import io.ralraro.stub.listener.MockEventListener

interface CombinedMockListener : AsyncMockListener, GrpcMockListener, MockEventListener
