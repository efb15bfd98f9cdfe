/*
 * Launches the app from its launcher intent under Robolectric and checks the main component name,
 * Fabric rendering of the root view, and that the app's own packages supply only the
 * UpdateInstaller module.
 */
package com.prideno.driver.mobile

import com.facebook.react.uimanager.common.UIManagerType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launcherStartsTheReactAppOnFabricWithTheUpdateInstaller() {
    val activity = launch() as MainActivity
    assertEquals("OCPDriverMobile", activity.reactActivityDelegate.mainComponentName)
    assertEquals(UIManagerType.FABRIC, activity.root.uiManagerType)
    assertEquals(listOf("UpdateInstaller"), activity.modules)
  }
}
