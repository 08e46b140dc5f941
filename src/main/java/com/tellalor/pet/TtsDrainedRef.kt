/*
 * Function object that calls the service's onTtsDrained each time it is invoked.
 */
package com.tellalor.pet

internal class TtsDrainedRef(
  private val service: FloatingPetService,
) : () -> Unit {
  override fun invoke() = service.onTtsDrained()
}
