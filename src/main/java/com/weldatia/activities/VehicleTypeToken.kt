/*
 * Gives Gson the Vehicle type as a TypeToken for deserialization.
 */
package com.weldatia.activities

import com.weldatia.model.Vehicle
import com.google.gson.reflect.TypeToken

internal class VehicleTypeToken : TypeToken<Vehicle>()
