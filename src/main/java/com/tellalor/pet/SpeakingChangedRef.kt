/*
 * Function object that forwards each speaking-state change to the service's onSpeakingChanged.
 */
package com.tellalor.pet

internal class SpeakingChangedRef(
  private val service: FloatingPetService,
) : (Boolean) -> Unit {
  override fun invoke(speaking: Boolean) = service.onSpeakingChanged(speaking)
}
