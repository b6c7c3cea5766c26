/*
 * Bridges JavaScript calls from React Native to PngmeSdk and reports results back through
 * callbacks and promises. The go methods check for a current AppCompatActivity, validate the
 * required strings from the params map and then schedule PngmeSdk.go on the UI thread. A callback
 * gets either one argument, "success", or an error code followed by a message. Style maps become a
 * PngmeDialogStyle through createDialogStyleFromParams, used for one call or set as the SDK
 * default. The permission and UUID queries read the companion context, which is set only when an
 * instance is constructed, so they depend on construction having happened first.
 */
package com.torrodex

import android.content.Context
import android.graphics.Color
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.pngme.sdk.library.PngmeSdk
import com.pngme.sdk.library.views.PngmeDialogStyle

/**
 * Each new instance overwrites the shared companion context with the application context of the
 * React context it receives.
 */
class SDKWrapper(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Kept so that currentActivity is read when each call is made, not once at construction, because
   * the foreground activity can change over time.
   */
  private val mReactContext: ReactContext = reactContext

  init {
    // Stores the application context rather than an activity, so the shared static field does not
    // hold on to a screen that has been closed.
    context = reactContext.applicationContext
  }

  /**
   * JavaScript looks the module up under this name, "SDKWrapper".
   */
  override fun getName(): String {
    return TAG
  }

  /**
   * Starts the PNGme SDK flow, which shows the PNGme dialog
   */
  @ReactMethod
  fun go(params: ReadableMap, onCompleteCallback: Callback) {
    // Every early return and the catch block invoke the callback once and leave the method, so one
    // call produces at most one synchronous callback.
    try {
      Log.d(TAG, "go() called")
      // Get current activity
      // Both a null activity and one that is not an AppCompatActivity give the same error code.
      val appCompatActivity = mReactContext.currentActivity as? AppCompatActivity
        ?: return onCompleteCallback.invoke(
          E_ACTIVITY_DOES_NOT_EXIST,
          "No current activity available"
        )

      // Extract and validate parameters
      val clientKey = params.getString("clientKey")
      // Rejects both a null and an empty string, and smart-casts clientKey to a non-null String
      // for the SDK call. The checks run in the order clientKey, externalId, companyName, so if
      // several are missing only the first is reported, for example "ClientKey is required".
      if (clientKey.isNullOrEmpty()) {
        return onCompleteCallback.invoke(
          "E_INVALID_PARAMS",
          "ClientKey is required"
        )
      }

      val externalId = params.getString("externalId")
      if (externalId.isNullOrEmpty()) {
        return onCompleteCallback.invoke(
          "E_INVALID_PARAMS",
          "ExternalId is required"
        )
      }

      val companyName = params.getString("companyName")
      if (companyName.isNullOrEmpty()) {
        return onCompleteCallback.invoke(
          "E_INVALID_PARAMS",
          "CompanyName is required"
        )
      }


      // Extract optional parameters with defaults
      val firstName = params.getString("firstName") ?: ""
      // Optional fields are not rejected when missing; a missing or null value reaches the SDK as
      // an empty string.
      val lastName = params.getString("lastName") ?: ""
      val email = params.getString("email") ?: ""
      val phoneNumber = params.getString("phoneNumber") ?: ""


      Log.d(TAG, "Calling PngmeSdk.go() - this should show the dialog")
      // Call PNGme SDK on UI thread
      appCompatActivity.runOnUiThread {
        // The surrounding try only covers scheduling this block. Anything thrown while the block
        // runs on the UI thread happens after go() has returned.
        PngmeSdk.go(
          activity = appCompatActivity,
          clientKey = clientKey,
          firstName = firstName,
          lastName = lastName,
          email = email,
          phoneNumber = phoneNumber,
          externalId = externalId,
          companyName = companyName,
          onComplete = {
            onCompleteCallback.invoke(SDK_SUCCESS)
          }
        )
      }
    } catch (error: Exception) {
      Log.e(TAG, "Error calling PngmeSdk.go()", error)
      // A message is always sent: an exception with a null message is reported as "Unknown error".
      onCompleteCallback.invoke(SDK_ERROR, error.message ?: "Unknown error")
    }
  }

  /**
   * Same as go()
   */
  @ReactMethod
  fun goWithCustomDialog(params: ReadableMap, onCompleteCallback: Callback) {
    // Forwards the same arguments unchanged, so no per-call style is applied, only whatever
    // default the SDK holds.
    go(params, onCompleteCallback)
  }

  /**
   * Starts the PNGme SDK flow with custom styling
   * This method will show the PNGme dialog with custom appearance
   */
  @ReactMethod
  fun goWithStyle(params: ReadableMap, styleParams: ReadableMap, onCompleteCallback: Callback) {
    // Uses the same activity and parameter checks as go(). The style is also parsed before
    // scheduling, so an exception during parsing is caught here and reported as E_ON_SDK.
    try {
      val appCompatActivity = mReactContext.currentActivity as? AppCompatActivity
        ?: return onCompleteCallback.invoke(
          E_ACTIVITY_DOES_NOT_EXIST,
          "No current activity available"
        )

      // Extract and validate parameters
      val clientKey = params.getString("clientKey")
      if (clientKey.isNullOrEmpty()) {
        return onCompleteCallback.invoke(
          "E_INVALID_PARAMS",
          "ClientKey is required"
        )
      }

      val externalId = params.getString("externalId")
      if (externalId.isNullOrEmpty()) {
        return onCompleteCallback.invoke(
          "E_INVALID_PARAMS",
          "ExternalId is required"
        )  
      }

      val companyName = params.getString("companyName")
      if (companyName.isNullOrEmpty()) {
        return onCompleteCallback.invoke(
          "E_INVALID_PARAMS",
          "CompanyName is required"
        )
      }

      // Extract optional parameters with defaults
      val firstName = params.getString("firstName") ?: ""
      val lastName = params.getString("lastName") ?: ""
      val email = params.getString("email") ?: ""
      val phoneNumber = params.getString("phoneNumber") ?: ""
      
      // Create dialog style from JavaScript parameters
      val dialogStyle = createDialogStyleFromParams(styleParams)
      
      // Call PNGme SDK with custom style on UI thread
      appCompatActivity.runOnUiThread {
        // Identical to the call in go() except for the extra dialogStyle argument.
        PngmeSdk.go(
          activity = appCompatActivity,
          clientKey = clientKey,
          firstName = firstName,
          lastName = lastName,
          email = email,
          phoneNumber = phoneNumber,
          externalId = externalId,
          companyName = companyName,
          onComplete = {
            onCompleteCallback.invoke(SDK_SUCCESS)
          },
          dialogStyle = dialogStyle
        )
      }
    } catch (error: Exception) {
      Log.e(TAG, "Error calling PngmeSdk.goWithStyle()", error)
      onCompleteCallback.invoke(SDK_ERROR, error.message ?: "Unknown error")
    }
  }

  /**
   * Sets a default dialog style for the PNGme SDK
   */
  @ReactMethod
  fun setDefaultStyle(styleParams: ReadableMap) {
    // There is no callback or promise here, so a failure shows up only in the log and JavaScript
    // receives no result.
    try {
      // Create dialog style from JavaScript parameters
      val dialogStyle = createDialogStyleFromParams(styleParams)
      
      // Set as default style in PNGme SDK
      PngmeSdk.setDefaultStyle(dialogStyle)
    } catch (ex: Exception) {
      Log.e(TAG, "Error setting default style", ex)
    }
  }

  /**
   * Clears the default dialog style
   */
  @ReactMethod
  fun clearDefaultStyle() {
    try {
      PngmeSdk.clearDefaultStyle()
    } catch (ex: Exception) {
      Log.e(TAG, "Error clearing default style", ex)
    }
  }

  /**
   * Checks if SMS permissions are granted
   */
  @ReactMethod
  fun isPermissionGranted(promise: Promise) {
    try {
      // Uses the stored application context rather than the current activity, so this query works
      // even when no activity is in the foreground.
      val result = PngmeSdk.isPermissionGranted(context)
      promise.resolve(result)
    } catch (error: Throwable) {
      // Catches Throwable, not just Exception, so Errors also reject the promise instead of
      // leaving it unsettled.
      promise.reject(error)
    }
  }

  /**
   * Gets the user UUID if available
   */
  @ReactMethod
  fun getUserUuid(promise: Promise) {
    try {
      // Whatever value the SDK returns is resolved as is; a null return reaches JavaScript as
      // null.
      val userUuid = PngmeSdk.getUserUuid(context)
      promise.resolve(userUuid)
    } catch (error: Throwable) {
      promise.reject(error)
    }
  }

  /**
   * Helper method to safely get Float values from ReadableMap
   */
  private fun getFloatOrNull(map: ReadableMap, key: String): Float? {
    return try {
      // JavaScript numbers arrive as doubles and are narrowed to Float; for example titleTextSize
      // 18 becomes 18.0f. A missing key or an explicit null gives null without a warning. A
      // non-numeric value makes getDouble throw, which the catch turns into null with a warning.
      if (map.hasKey(key) && !map.isNull(key)) map.getDouble(key).toFloat() else null
    } catch (e: Exception) {
      Log.w(TAG, "Invalid $key value")
      null
    }
  }

  /**
   * Helper method to create PngmeDialogStyle from JavaScript parameters
   */
  private fun createDialogStyleFromParams(styleParams: ReadableMap): PngmeDialogStyle {

    // Extract colors with proper null safety
    val primaryColor: Int? = styleParams.getString("primaryColor")?.let { colorStr ->
      try {
        // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws on anything it cannot parse;
        // for example "#FF0000" yields 0xFFFF0000, an opaque red. An unparseable string becomes
        // null, so that one field stays unset while the others still apply.
        Color.parseColor(colorStr)
      } catch (e: Exception) {
        Log.w(TAG, "Invalid primaryColor: $colorStr")
        null
      }
    }
    
    val backgroundColor: Int? = styleParams.getString("backgroundColor")?.let { colorStr ->
      try {
        Color.parseColor(colorStr)
      } catch (e: Exception) {
        Log.w(TAG, "Invalid backgroundColor: $colorStr")
        null
      }
    }
    
    val textColor: Int? = styleParams.getString("textColor")?.let { colorStr ->
      try {
        Color.parseColor(colorStr)
      } catch (e: Exception) {
        Log.w(TAG, "Invalid textColor: $colorStr")
        null
      }
    }
    
    val buttonBackgroundColor: Int? = styleParams.getString("buttonBackgroundColor")?.let { colorStr ->
      try {
        Color.parseColor(colorStr)
      } catch (e: Exception) {
        Log.w(TAG, "Invalid buttonBackgroundColor: $colorStr")
        null
      }
    }
    
    val buttonTextColor: Int? = styleParams.getString("buttonTextColor")?.let { colorStr ->
      try {
        Color.parseColor(colorStr)
      } catch (e: Exception) {
        Log.w(TAG, "Invalid buttonTextColor: $colorStr")
        null
      }
    }

    // Font sizes with safe parsing
    val titleTextSize: Float? = getFloatOrNull(styleParams, "titleTextSize")
    val bodyTextSize: Float? = getFloatOrNull(styleParams, "bodyTextSize")
    val buttonTextSize: Float? = getFloatOrNull(styleParams, "buttonTextSize")
    
    // Extract button styling
    val buttonCornerRadius: Float? = getFloatOrNull(styleParams, "buttonCornerRadius")
    val buttonElevation: Float? = getFloatOrNull(styleParams, "buttonElevation")
    
    // Extract text customization
    val customTitle: String? = styleParams.getString("customTitle")
    // Text fields are not checked: an empty string is passed through as an empty string rather
    // than treated as missing, unlike the required fields in go().
    val customSmsDescription: String? = styleParams.getString("customSmsDescription")
    val customPrivacyDescription: String? = styleParams.getString("customPrivacyDescription")
    val customButtonText: String? = styleParams.getString("customButtonText")
    
    // Extract URLs
    val privacyPolicyUrl: String? = styleParams.getString("privacyPolicyUrl")
    // The URLs are forwarded as given, with no format check.
    val eulaUrl: String? = styleParams.getString("eulaUrl")

    // Create and return PngmeDialogStyle; all other parameters keep their defaults
    return PngmeDialogStyle(
      primaryColor = primaryColor,
      backgroundColor = backgroundColor,
      textColor = textColor,
      buttonBackgroundColor = buttonBackgroundColor,
      buttonTextColor = buttonTextColor,
      titleTextSize = titleTextSize,
      bodyTextSize = bodyTextSize,
      buttonTextSize = buttonTextSize,
      // Text customization
      customTitle = customTitle,
      customSmsDescription = customSmsDescription,
      customPrivacyDescription = customPrivacyDescription,
      customButtonText = customButtonText,
      // Button styling
      buttonCornerRadius = buttonCornerRadius,
      buttonElevation = buttonElevation,
      // URLs
      privacyPolicyUrl = privacyPolicyUrl,
      eulaUrl = eulaUrl
    )
  }

  /**
   * The members here are shared by every instance of the module.
   */
  companion object {
    private const val TAG = "SDKWrapper"
    /**
     * Reading this before any SDKWrapper has been constructed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    private const val E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST"
    /**
     * The only value sent on success; the callback gets no second argument in that case.
     */
    private const val SDK_SUCCESS = "success"
    /**
     * Used for exceptions caught in the go methods, as distinct from the validation codes.
     */
    private const val SDK_ERROR = "E_ON_SDK"
  }
}
