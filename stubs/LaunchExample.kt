// The start (README): the launcher's part under Robolectric. It starts the activity that the app's
// launcher intent resolves to and prints what React Native was handed.
package com.prideno.driver.mobile

import android.view.ViewGroup
import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import com.facebook.react.uimanager.common.UIManagerType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

fun launch(): ReactActivity {
  val app = RuntimeEnvironment.getApplication()
  val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  val type = Class.forName(launcher.component!!.className).asSubclass(ReactActivity::class.java)
  return Robolectric.buildActivity(type, launcher).setup().get()
}

val ReactActivity.root
  get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView

val ReactActivity.packages
  get() = (application as ReactApplication).reactNativeHost.reactInstanceManager.packages

val ReactActivity.modules get() = packages.filter { it.javaClass.packageName == packageName }
    .flatMap { it.createNativeModules(JsContext(this)) }.map { it.name }

@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  @Test
  fun start() = with(launch()) {
    println("component ${reactActivityDelegate.mainComponentName}, root $root")
    println("Fabric ${root.uiManagerType == UIManagerType.FABRIC}")
    println("packages ${packages.map { it.javaClass.simpleName }}, app's modules $modules")
  }
}
