/*
 * Function object that passes each TTS error message to the service's onTtsError.
 */
package com.tellalor.pet

internal class TtsErrorRef(
  private val service: FloatingPetService,
) : (String) -> Unit {
  override fun invoke(msg: String) = service.onTtsError(msg)
}
