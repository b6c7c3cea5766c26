/*
 * Runs SDKWrapper under Robolectric through the package that React Native would call, checking
 * what reaches the JavaScript callback or promise and what the dialog shows. Each test first makes
 * an activity current through the React context, then calls a module method. Where a dialog
 * appears, the test reads it by walking its view tree and clicking its single button. The callback
 * records every argument list in calls, so one assertEquals checks both what arrived and how
 * often, while resolved turns a promise into its first resolved value.
 */
package com.torrodex

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SDKWrapperTest {
  /**
   * JUnit builds a new instance of this class for each test, so the context, module and calls
   * never carry over between tests.
   */
  private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
  /**
   * The module is taken through the package rather than built directly, so the test covers the
   * path the app uses; single() fails if the package returns more or fewer than one module.
   */
  private val module = SDKWrapperPackage().createNativeModules(reactContext).single() as SDKWrapper
  private val calls = mutableListOf<List<Any?>>()
  private val callback = Callback { args -> calls.add(args.toList()) }
  /**
   * A map built in Java that holds the three fields the refusal test shows to be required, so
   * every call made with it passes validation.
   */
  private val params =
    JavaOnlyMap.of("clientKey", "key-1", "externalId", "user-1", "companyName", "Acme Credit")

  /**
   * setup() drives the activity through create, start and resume, and onHostResume then makes it
   * the context's current activity. The default is AppCompatActivity because a plain Activity is
   * refused, as the last test shows.
   */
  private fun resumeActivity(type: Class<out Activity> = AppCompatActivity::class.java) =
    reactContext.onHostResume(Robolectric.buildActivity(type).setup().get())

  /**
   * Fails the test unless the latest dialog is showing, then flattens its decor view depth-first,
   * parent before children, so that text and button lookups search the whole window.
   */
  private fun dialogViews(): List<View> {
    fun walk(view: View): List<View> = listOf(view) +
      ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } }
        ?: emptyList())
    val dialog = ShadowDialog.getLatestDialog()
    assertTrue(dialog.isShowing)
    return walk(dialog.window!!.decorView)
  }

  private fun dialogTexts() = dialogViews().filterIsInstance<TextView>().map { it.text.toString() }

  /**
   * single() also asserts that the dialog holds exactly one button.
   */
  private fun dialogButton() = dialogViews().filterIsInstance<Button>().single()

  private fun resolved(method: (Promise) -> Unit): Any? {
    // If the promise never settles during the call, this string comes back and any assertion on
    // true, false, null or a UUID fails. A rejection throws instead and carries the reject
    // arguments.
    var value: Any? = "unresolved"
    method(PromiseImpl({ value = it[0] }, { throw AssertionError(it.toList().toString()) }))
    return value
  }

  @Test
  fun packageCreatesTheModuleThatJavaScriptLooksUp() {
    assertEquals(listOf("SDKWrapper"), SDKWrapperPackage().createNativeModules(reactContext).map { it.name })
    assertTrue(SDKWrapperPackage().createViewManagers(reactContext).isEmpty())
  }

  @Test
  fun goShowsTheDialogAndEndsInSuccessWhenTheUserContinues() {
    resumeActivity()
    module.go(params, callback)
    assertTrue(dialogTexts().any { "Acme Credit" in it })
    // Nothing reaches the callback while the dialog is only showing; the one success call comes
    // from the button's click.
    assertTrue(calls.isEmpty())
    dialogButton().performClick()
    assertEquals(listOf(listOf("success")), calls)
    // getLatestDialog still returns the same dialog after the click, so isShowing is what changes.
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun goWithStyleDrawsTheDialogFromTheStyleAndDropsAnUnparseableColourAlone() {
    resumeActivity()
    // Colours arrive as strings: #FF00AA00 read as ARGB gives opaque rgb(0, 0xAA, 0), and #FF0000
    // read as RGB gives Color.RED. The unparseable background must not stop the other values or
    // the dialog.
    val style = JavaOnlyMap.of(
      "customTitle", "Link your SMS", "customButtonText", "Allow", "primaryColor", "#FF00AA00",
      "buttonTextColor", "#FF0000", "backgroundColor", "light grey", "titleTextSize", 24
    )
    module.goWithStyle(params, style, callback)
    val title = dialogViews().filterIsInstance<TextView>().single { it.text.toString() == "Link your SMS" }
    assertEquals(Color.rgb(0, 0xAA, 0), title.currentTextColor)
    val metrics = title.resources.displayMetrics
    // 24 is taken as sp, so the expected size is 24 scaled by the display metrics, and 0.01 allows
    // for float rounding.
    assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, metrics), title.textSize, 0.01f)
    assertEquals("Allow", dialogButton().text.toString())
    assertEquals(Color.RED, dialogButton().currentTextColor)
    dialogButton().performClick()
    assertEquals(listOf(listOf("success")), calls)
  }

  @Test
  fun defaultStyleIsUsedUntilCleared() {
    resumeActivity()
    module.setDefaultStyle(JavaOnlyMap.of("customTitle", "House style"))
    module.go(params, callback)
    assertTrue("House style" in dialogTexts())
    // The click dismisses the first dialog, so the texts read after the second go come from a new
    // dialog that is shown without the cleared style.
    dialogButton().performClick()
    module.clearDefaultStyle()
    module.go(params, callback)
    assertFalse("House style" in dialogTexts())
  }

  @Test
  fun isPermissionGrantedFollowsTheSmsPermission() {
    // No READ_SMS grant exists until the shadow application adds one, so the promise first
    // resolves false.
    assertEquals(false, resolved(module::isPermissionGranted))
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS)
    assertEquals(true, resolved(module::isPermissionGranted))
  }

  @Test
  fun getUserUuidIsNullUntilTheUserRegistersThroughTheDialog() {
    // Before any dialog click no id is stored, so the promise resolves null rather than staying
    // unresolved.
    assertNull(resolved(module::getUserUuid))
    resumeActivity()
    module.go(params, callback)
    dialogButton().performClick()
    val uuid = resolved(module::getUserUuid) as String
    // Lower-case hex in 8-4-4-4-12 groups, the form that UUID.toString produces.
    assertTrue(uuid.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
  }

  @Test
  fun missingOrEmptyRequiredFieldsAndBadValuesAreRefused() {
    resumeActivity()
    // Each call lacks one thing: the first has no clientKey, the second an empty externalId, which
    // counts as missing, the third no companyName, and the fourth has a clientKey that is a
    // number.
    module.go(JavaOnlyMap.of("externalId", "user-1", "companyName", "Acme Credit"), callback)
    module.go(JavaOnlyMap.of("clientKey", "key-1", "externalId", "", "companyName", "Acme Credit"), callback)
    module.goWithStyle(JavaOnlyMap.of("clientKey", "key-1", "externalId", "user-1"), JavaOnlyMap(), callback)
    module.go(JavaOnlyMap.of("clientKey", 42, "externalId", "user-1", "companyName", "Acme Credit"), callback)
    assertEquals(
      listOf(
        listOf("E_INVALID_PARAMS", "ClientKey is required"),
        listOf("E_INVALID_PARAMS", "ExternalId is required"),
        listOf("E_INVALID_PARAMS", "CompanyName is required")
      ),
      calls.take(3)
    )
    // The numeric clientKey is not refused as invalid params but reported under E_ON_SDK, and only
    // the code is checked.
    assertEquals("E_ON_SDK", calls[3][0])
    // None of the four calls got as far as showing a dialog.
    assertNull(ShadowDialog.getLatestDialog())
  }

  @Test
  fun withoutACurrentAppCompatActivityNoDialogShows() {
    // This call comes before any activity is resumed, so there is no current activity at all. The
    // next call has one, but it is not an AppCompatActivity, and both calls get the same refusal.
    module.goWithCustomDialog(params, callback)
    resumeActivity(Activity::class.java)
    module.goWithStyle(params, JavaOnlyMap(), callback)
    val refused = listOf("E_ACTIVITY_DOES_NOT_EXIST", "No current activity available")
    assertEquals(listOf(refused, refused), calls)
    assertNull(ShadowDialog.getLatestDialog())
  }
}
