// Stand-in for the PNGme Android SDK, which no registry reached here serves, with only the members
// SDKWrapper calls. It shows a plain consent dialog drawn from the style, registers the user on this
// device under a UUID kept in the app's private storage and asks for READ_SMS. No server is called.
package com.pngme.sdk.library

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pngme.sdk.library.views.PngmeDialogStyle
import java.util.UUID

object PngmeSdk {
  private const val PREFERENCES = "pngme_sdk"
  private const val USER_UUID = "user_uuid"
  private const val SMS_PERMISSION_REQUEST = 7401
  private val PRIMARY = Color.parseColor("#1E5BD7")

  private var defaultStyle: PngmeDialogStyle? = null

  /**
   * Shows the dialog on [activity] in [dialogStyle], else the default style, else the built-in look.
   * Its button registers the user, asks for READ_SMS, closes the dialog and calls [onComplete].
   */
  fun go(
    activity: AppCompatActivity,
    clientKey: String,
    firstName: String,
    lastName: String,
    email: String,
    phoneNumber: String,
    externalId: String,
    companyName: String,
    onComplete: () -> Unit,
    dialogStyle: PngmeDialogStyle? = null
  ) {
    val style = dialogStyle ?: defaultStyle ?: PngmeDialogStyle()
    val density = activity.resources.displayMetrics.density
    val primary = style.primaryColor ?: PRIMARY
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    fun text(value: CharSequence, size: Float?, color: Int?) = TextView(activity).apply {
      text = value
      textSize = size ?: style.bodyTextSize ?: 14f
      setTextColor(color ?: style.textColor ?: Color.parseColor("#212121"))
      setPadding(0, 0, 0, (12 * density).toInt())
    }

    val content = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      val padding = (24 * density).toInt()
      setPadding(padding, padding, padding, padding)
      background = GradientDrawable().apply {
        setColor(style.backgroundColor ?: Color.WHITE)
        cornerRadius = 12 * density
      }
    }
    content.addView(text(style.customTitle ?: "Connect $companyName", style.titleTextSize ?: 20f, primary))
    content.addView(
      text(
        style.customSmsDescription
          ?: "$companyName uses PNGme to read the financial SMS on this phone, to offer you credit.",
        null,
        null
      )
    )
    content.addView(
      text(
        style.customPrivacyDescription
          ?: "PNGme reads no personal messages and shares your data with $companyName alone.",
        null,
        null
      )
    )
    listOf("Privacy policy" to style.privacyPolicyUrl, "End user licence agreement" to style.eulaUrl)
      .forEach { (label, url) ->
        if (url == null) return@forEach
        content.addView(
          text(Html.fromHtml("<a href=\"$url\">$label</a>", Html.FROM_HTML_MODE_LEGACY), null, null)
            .apply {
              movementMethod = LinkMovementMethod.getInstance()
              setLinkTextColor(primary)
            }
        )
      }
    content.addView(Button(activity).apply {
      text = style.customButtonText ?: "Continue"
      textSize = style.buttonTextSize ?: 16f
      setTextColor(style.buttonTextColor ?: Color.WHITE)
      background = GradientDrawable().apply {
        setColor(style.buttonBackgroundColor ?: primary)
        cornerRadius = (style.buttonCornerRadius ?: 8f) * density
      }
      elevation = (style.buttonElevation ?: 2f) * density
      setOnClickListener {
        register(activity)
        ActivityCompat.requestPermissions(
          activity,
          arrayOf(Manifest.permission.READ_SMS),
          SMS_PERMISSION_REQUEST
        )
        dialog.dismiss()
        onComplete()
      }
    })
    dialog.setContentView(content)
    dialog.show()
  }

  fun setDefaultStyle(style: PngmeDialogStyle) {
    defaultStyle = style
  }

  fun clearDefaultStyle() {
    defaultStyle = null
  }

  fun isPermissionGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
      PackageManager.PERMISSION_GRANTED
  }

  /**
   * The UUID of the user registered through the dialog, or null before any
   */
  fun getUserUuid(context: Context): String? {
    return preferences(context).getString(USER_UUID, null)
  }

  private fun register(context: Context) {
    if (getUserUuid(context) == null) {
      preferences(context).edit().putString(USER_UUID, UUID.randomUUID().toString()).apply()
    }
  }

  private fun preferences(context: Context) =
    context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
