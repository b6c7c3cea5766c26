/*
 * Registers SDKWrapper with React Native: each call to createNativeModules builds one new
 * SDKWrapper on the given context, and no native views are offered.
 */
package com.torrodex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The package a React Native app adds to its packages, so that JavaScript finds SDKWrapper
 */
class SDKWrapperPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(SDKWrapper(reactContext))
  }

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<in Nothing, in Nothing>> {
    return emptyList()
  }
}
