// Stand-in for React Native's native runtime (JNI methods are no-ops, robolectric.properties):
// SoLoader loads nothing, no JS engine starts, Arguments.createMap gives a JavaOnlyMap.
package com.prideno.driver.mobile

import android.content.Context
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, exoPackage: Boolean) {}
    @JvmStatic @Implementation fun loadLibrary(name: String) = true
  }
}

@Implements(ReactInstanceManager::class)
class ShadowReactInstanceManager {
  /**
   * This is empty here, whereas React Native's version starts building the React context on a
   * background thread.
   */
  @Implementation fun createReactContextInBackground() {}
}

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
