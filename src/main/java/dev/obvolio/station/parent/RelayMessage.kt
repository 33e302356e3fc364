/*
 * Passes each signalling message unchanged to the controller's handleMessage and suspends until
 * that returns.
 */
package dev.obvolio.station.parent

import dev.obvolio.protocol.SignalMessage

internal suspend fun ParentController.relayMessage(msg: SignalMessage) {
    handleMessage(msg)
}
