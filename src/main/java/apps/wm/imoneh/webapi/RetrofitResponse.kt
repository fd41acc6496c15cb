/*
 * Callback interface through which an API call hands back its response body as a nullable string.
 */
package apps.wm.imoneh.webapi

interface RetrofitResponse {
    fun onResponse(response: String?)
}
