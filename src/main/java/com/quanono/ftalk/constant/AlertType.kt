/*
 * Alert kinds; ERROR is the only one declared here.
 */
package com.quanono.ftalk.constant

enum class AlertType {
    ERROR
}
