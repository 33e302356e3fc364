/*
 * Declares an empty internal class that has no members or behavior.
 */
package dev.obvolio.station.parent

internal class ExternalSyntheticBackportWithForwarding0{}
