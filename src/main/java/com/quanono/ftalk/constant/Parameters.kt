/*
 * Two named parameter values, VEHICLE and ASSISTENT, as plain enum constants.
 */
package com.quanono.ftalk.constant

enum class Parameters {
    VEHICLE,
    ASSISTENT
}
