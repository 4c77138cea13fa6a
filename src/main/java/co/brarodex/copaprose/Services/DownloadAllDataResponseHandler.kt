/*
 * Accepts completion callbacks and ignores them, because processFinish has an empty body.
 */
package co.brarodex.copaprose.Services

internal object DownloadAllDataResponseHandler : ObjectServiceHandler {

  override fun processFinish(data: Any?, error: String?, showProgress: Boolean?) {
  }
}
