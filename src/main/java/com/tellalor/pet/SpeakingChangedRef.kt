package com.tellalor.pet

/**
 * Forwards speaking state changes to the service's onSpeakingChanged.
 */
internal class SpeakingChangedRef(
  private val service: FloatingPetService,
) : kotlin.jvm.functions.Function1<Boolean, Unit> {
  override fun invoke(speaking: Boolean) = service.onSpeakingChanged(speaking)
}
