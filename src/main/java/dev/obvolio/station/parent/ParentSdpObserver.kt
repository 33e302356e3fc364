/*
 * Declares the parent-side SDP observer, taking all its behaviour from SdpObserverAdapter.
 */
package dev.obvolio.station.parent

internal class ParentSdpObserver : ParentController.SdpObserverAdapter()
