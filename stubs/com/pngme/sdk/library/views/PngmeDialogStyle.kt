// Stand-in for the PNGme Android SDK's dialog style, which no registry reached here serves: the
// values SDKWrapper passes, each unset (null) by default, where PngmeSdk's built-in look applies.
package com.pngme.sdk.library.views

data class PngmeDialogStyle(
  val primaryColor: Int? = null,
  val backgroundColor: Int? = null,
  val textColor: Int? = null,
  val buttonBackgroundColor: Int? = null,
  val buttonTextColor: Int? = null,
  val titleTextSize: Float? = null,
  val bodyTextSize: Float? = null,
  val buttonTextSize: Float? = null,
  val customTitle: String? = null,
  val customSmsDescription: String? = null,
  val customPrivacyDescription: String? = null,
  val customButtonText: String? = null,
  val buttonCornerRadius: Float? = null,
  val buttonElevation: Float? = null,
  val privacyPolicyUrl: String? = null,
  val eulaUrl: String? = null
)
