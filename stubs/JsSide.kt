// Stand-in for the app's JavaScript side: the React context, recording the events sent to it, and
// the caller's Promise, settled with "resolved" or the rejection's code.
package com.prideno.driver.mobile

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

class JsContext(base: Context) :
    BridgeReactContext(base), DeviceEventManagerModule.RCTDeviceEventEmitter {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  override fun emit(eventName: String, data: Any?) {
    events += eventName to data
  }

  /**
   * Returns this context for any module type, whereas React Native returns a proxy that calls the
   * JavaScript module.
   */
  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(this)
}

class JsPromise {
  val result = CompletableFuture<String>()
  val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) {
    _, call, args -> result.complete(if (call.name == "resolve") "resolved" else args[0] as String)
  } as Promise
}
