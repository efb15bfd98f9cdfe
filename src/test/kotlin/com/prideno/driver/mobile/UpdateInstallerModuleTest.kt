/*
 * Exercises UpdateInstallerModule.install under Robolectric. Each call gets a JsPromise whose
 * future yields "resolved" or the rejection code, and JsContext records the progress events. A
 * local HTTPS UpdateServer serves target/update.apk, and the APK's length and SHA-256 form the
 * matching metadata. The tests cover a successful hand-off to the installer, rejected metadata,
 * the permission path, failed downloads, the busy guard and invalidation.
 */
package com.prideno.driver.mobile

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateInstallerModuleTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own module, JsContext and
   * event list.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val packages = shadowOf(app.packageManager)
  private val context = JsContext(app)
  private val module =
      UpdateInstallerPackage().createNativeModules(context).single() as UpdateInstallerModule
  private val apk = File("target/update.apk")
  private val size = apk.length().toDouble()
  /**
   * Lowercase hex, two digits per byte, gives 64 characters, which the uppercase and shortened
   * cases break.
   */
  private val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
      .joinToString("") { "%02x".format(it) }
  private val release = "5f0c2a9e-8d41-4b7a-a3c6-0e9d12b4f7a1"
  private val url = "https://localhost/app/driver/release/$release/download"

  // The worker clears busy just after it settles the promise, so a call may wait for that.
  private fun install(
      url: String = this.url, sha256: String = sha, size: Double = this.size, version: Double = 2.0,
  ) = generateSequence { JsPromise().apply { module.install(url, sha256, size, version, promise) } }
      .map { it.result.get(30, SECONDS) }.onEach { if (it == "UPDATE_BUSY") Thread.sleep(10) }
      .take(1000).first { it != "UPDATE_BUSY" }

  @Test
  fun installsTheServedUpdate() {
    // The installed version code is 1, so version 2.0 counts as newer and 1.0 is rejected later.
    assertEquals(1L, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
    packages.setCanRequestPackageInstalls(true)
    UpdateServer(release, apk).use { assertEquals("resolved", install()) }
    val progress = context.events.map { (name, data) ->
      assertEquals("UpdateDownloadProgress", name)
      data as ReadableMap
    }
    assertTrue(progress.all { it.getDouble("total") == size })
    assertEquals(size, progress.last().getDouble("received"), 0.0)
    // The download is expected to leave only the final file, with no .partial copy behind.
    assertArrayEquals(apk.readBytes(), File(app.cacheDir, "updates/update.apk").readBytes())
    assertFalse(File(app.cacheDir, "updates/update.apk.partial").exists())
    val installer = shadowOf(app).nextStartedActivity
    // The installer gets a content URI under the <package>.updates authority rather than a file
    // path, with read access granted by the flag checked last.
    assertEquals("content://${app.packageName}.updates/updates/update.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun rejectsBadMetadataThenAsksForInstallPermission() {
    // No server runs here, so the bad inputs must be refused before any download and before the
    // missing permission is noticed.
    packages.setCanRequestPackageInstalls(false)
    // In order: a space in the URL, plain http, an explicit port, another path, an uppercase hash,
    // a 63-character hash, a fractional size, zero size, and a version not above the installed 1.
    val rejected = listOf(
        install(url = "$url now"), install(url = url.replace("https", "http")),
        install(url = url.replace("localhost", "localhost:8443")),
        install(url = url.replace("driver", "rider")), install(sha256 = sha.uppercase()),
        install(sha256 = sha.drop(1)), install(size = 10.5), install(size = 0.0),
        install(version = 1.0),
    )
    assertEquals(List(9) { "INVALID_UPDATE" }, rejected)
    // Valid metadata without permission opens the unknown-sources settings for this package, and
    // asking again still rejects.
    assertEquals("INSTALL_PERMISSION_REQUIRED", install())
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.prideno.driver.mobile", settings.dataString)
    assertEquals("INSTALL_PERMISSION_REQUIRED", install())
  }

  @Test
  fun failsOnAWrongDownloadOrPackage() {
    packages.setCanRequestPackageInstalls(true)
    UpdateServer(release, apk).use {
      // Reversing the release makes the server answer 404; the reversed hash is still well-formed
      // but matches nothing.
      assertEquals("UPDATE_FAILED", install(url = url.replace(release, release.reversed())))
      assertEquals("UPDATE_FAILED", install(sha256 = sha.reversed()))
      assertEquals("UPDATE_FAILED", install(version = 3.0))
      // Raising the installed version code to 2 makes the served package no longer newer.
      packages.getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
      assertEquals("UPDATE_FAILED", install())
    }
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun refusesASecondInstallWhileOneDownloads() {
    packages.setCanRequestPackageInstalls(true)
    // A plain socket holds port 443 but never answers the TLS handshake, so the first download
    // stalls while the second call arrives; closing the socket then fails the first download. Raw
    // calls are used because the helper would retry past UPDATE_BUSY.
    val calls = ServerSocket(443).use {
      List(2) { JsPromise().also { module.install(url, sha, size, 2.0, it.promise) } }
    }
    assertEquals(listOf("UPDATE_FAILED", "UPDATE_BUSY"), calls.map { it.result.get(30, SECONDS) })
  }

  @Test
  fun takesNoWorkOnceInvalidated() {
    packages.setCanRequestPackageInstalls(true)
    module.invalidate()
    // After invalidate, install itself throws, as a shut-down executor does, instead of settling
    // the promise.
    assertThrows(RejectedExecutionException::class.java) { install() }
  }
}
