package okio

/**
 * Groups the deprecated Okio and Utf8 forms under one object.
 */
object _DeprecatedUpgrade {
  val Okio = _DeprecatedOkio

  val Utf8 = _DeprecatedUtf8
}
