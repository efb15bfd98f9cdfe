/*
 * Exposes a React Native module that downloads an APK update over HTTPS, checks it, and opens the
 * system installer. install validates the URL and the release metadata on the calling thread and
 * confirms install permission, then moves to a single background thread. There, download streams
 * the file into a partial file while hashing it and emitting progress events. The file is renamed,
 * validatePackage checks it against the running app, and a FileProvider URI is handed to the
 * installer. The shared busy flag allows one update at a time and is cleared on every exit path.
 */
package com.prideno.driver.mobile

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

/**
 * Accepts only lowercase hex, so an uppercase digest is rejected even when it is correct.
 */
private const val ApkSha256Pattern = "[0-9a-f]{64}"
/**
 * matches() must cover the whole path: an optional app-releases prefix, customer or driver, a
 * 36-character hex-and-hyphen segment, then /download.
 */
private val UpdatePath =
    Regex("/(?:app-releases/)?app/(customer|driver)/release/[0-9a-f-]{36}/download")

class UpdateInstallerModule(private val context: ReactApplicationContext)
    : ReactContextBaseJavaModule(context) {
  private val executor = Executors.newSingleThreadExecutor()
  // Claimed by compareAndSet in install; every early return and the worker's finally block release
  // it.
  private val busy = AtomicBoolean(false)

  override fun getName() = "UpdateInstaller"

  @ReactMethod
  fun install(url: String, sha256: String, size: Double, versionCode: Double, promise: Promise) {
    // The atomic claim makes a second call during a running update fail with UPDATE_BUSY instead
    // of queueing behind it.
    if (!busy.compareAndSet(false, true)) {
      promise.reject("UPDATE_BUSY", "An update is already downloading")
      return
    }
    val target = try {
      URI(url)
    } catch (error: Exception) {
      busy.set(false)
      promise.reject("INVALID_UPDATE", "Invalid update URL", error)
      return
    }
    // JavaScript numbers arrive as Double, and toLong truncates. The equality checks below reject
    // fractions: 1024.5 becomes 1024, and 1024.0 != 1024.5.
    val exactSize = size.toLong()
    val exactVersionCode = versionCode.toLong()
    // Rejects non-HTTPS URLs, a missing host, user info, any explicit port (even 443), and a path
    // that doesn't match. It also rejects NaN or infinite numbers, sizes outside 1 byte to
    // 524,288,000 bytes, and version codes below 2.
    if (
      target.scheme != "https" || target.host.isNullOrBlank() || target.rawUserInfo != null ||
      target.port != -1 || !UpdatePath.matches(target.path) ||
      !ApkSha256Pattern.toRegex().matches(sha256) || !size.isFinite() || size < 1.0 ||
      size > 500.0 * 1024 * 1024 || size != exactSize.toDouble() ||
      !versionCode.isFinite() || versionCode < 2.0 || versionCode != exactVersionCode.toDouble()
    ) {
      busy.set(false)
      promise.reject("INVALID_UPDATE", "Invalid update metadata")
      return
    }
    // From Android 8 the app needs per-app permission to install packages. The call opens that
    // settings screen and rejects, so JavaScript must call install again after the user allows it.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !context.packageManager.canRequestPackageInstalls()
    ) {
      try {
        val settings = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(settings)
        promise.reject("INSTALL_PERMISSION_REQUIRED", "Allow this app to install updates, then retry")
      } catch (error: Exception) {
        promise.reject("INSTALL_PERMISSION_REQUIRED", "Could not open installation settings", error)
      } finally {
        busy.set(false)
      }
      return
    }
    // Network and file work run off the bridge thread, and the promise is settled from the
    // executor thread.
    executor.execute {
      val updateDir = File(context.cacheDir, "updates")
      val apk = File(updateDir, "update.apk")
      // Downloading into a separate file means a failed transfer never sits under the final name;
      // finally deletes it.
      val temporary = File(updateDir, "update.apk.partial")
      try {
        updateDir.mkdirs()
        download(target, temporary, exactSize, sha256)
        // The old update.apk is deleted first so renameTo does not fail when the target exists.
        if (apk.exists() && !apk.delete()) {
          throw IllegalStateException("Could not replace cached update")
        }
        if (!temporary.renameTo(apk)) {
          throw IllegalStateException("Could not prepare cached update")
        }
        validatePackage(apk, exactVersionCode)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        val install = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                  Intent.FLAG_GRANT_READ_URI_PERMISSION
          )
        }
        context.startActivity(install)
        // Resolves once the installer screen is launched, not when the installation finishes.
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("UPDATE_FAILED", "Could not download or verify update", error)
      } finally {
        temporary.delete()
        busy.set(false)
      }
    }
  }

  private fun download(url: URI, output: File, expectedSize: Long, expectedSha: String) {
    val connection = url.toURL().openConnection() as HttpsURLConnection
    // With redirects off, only the validated host serves bytes; any 3xx becomes a non-200 failure.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 15000
    connection.readTimeout = 30000
    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        throw IllegalStateException("Update server returned ${connection.responseCode}")
      }
      // A server that sends no length (-1) passes here; the streaming loop enforces the size
      // instead.
      if (connection.contentLengthLong > 0 && connection.contentLengthLong != expectedSize) {
        throw IllegalStateException("APK size differs from release metadata")
      }
      val digest = MessageDigest.getInstance("SHA-256")
      var received = 0L
      connection.inputStream.use { input ->
        FileOutputStream(output).use { destination ->
          val buffer = ByteArray(65536)
          var lastPercent = -1
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            received += read
            // Aborts before writing the chunk that would exceed the declared size.
            if (received > expectedSize) {
              throw IllegalStateException("APK exceeds release metadata size")
            }
            destination.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            // For example, 5,000,000 of 20,000,000 bytes gives 25. An event is sent only when the
            // whole percent changes, so at most 101 events.
            val percent = (received * 100 / expectedSize).toInt()
            if (percent != lastPercent) {
              lastPercent = percent
              sendProgress(received, expectedSize)
            }
          }
        }
      }
      if (received != expectedSize) {
        throw IllegalStateException("APK download is incomplete")
      }
      // Lowercase two-digit hex, matching the format that ApkSha256Pattern accepts.
      val actualSha = digest.digest().joinToString("") { value -> "%02x".format(value) }
      if (actualSha != expectedSha) {
        throw IllegalStateException("APK SHA-256 differs from release metadata")
      }
    } finally {
      connection.disconnect()
    }
  }

  // Requires the same package name, exactly the expected version, and a version above the
  // installed one. With 41 installed and 42 expected, a downloaded 42 passes and a 41 fails.
  private fun validatePackage(archive: File, expectedVersionCode: Long) {
    val manager = context.packageManager
    val packageInfo = manager.getPackageArchiveInfo(archive.absolutePath, 0)
        ?: throw IllegalStateException("Downloaded file is not an APK")
    val current = manager.getPackageInfo(context.packageName, 0)
    // longVersionCode exists from API 28; older devices fall back to the int versionCode.
    val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
    }
    val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      current.longVersionCode
    } else {
      @Suppress("DEPRECATION") current.versionCode.toLong()
    }
    if (
      packageInfo.packageName != context.packageName ||
      downloadedCode != expectedVersionCode ||
      downloadedCode <= currentCode
    ) {
      throw IllegalStateException("APK package or version does not match this app")
    }
  }

  // Values are sent as doubles because the bridge map carries JavaScript numbers.
  private fun sendProgress(received: Long, total: Long) {
    val payload = Arguments.createMap().apply {
      putDouble("received", received.toDouble())
      putDouble("total", total.toDouble())
    }
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("UpdateDownloadProgress", payload)
  }

  override fun invalidate() {
    // shutdownNow interrupts a running download when the module is torn down.
    executor.shutdownNow()
    super.invalidate()
  }
}
