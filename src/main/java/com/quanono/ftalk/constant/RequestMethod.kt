/*
 * HTTP verbs that ExecutionerRequest maps onto OkHttp builder calls; GET sends no body.
 */
package com.quanono.ftalk.constant

enum class RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
