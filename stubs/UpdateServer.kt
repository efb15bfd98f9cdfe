// Stand-in for the update server: HTTPS on localhost:443 with resources.sh's certificate, serving
// a file at /app/driver/release/<release>/download, 404 elsewhere.
package com.prideno.driver.mobile

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class UpdateServer(release: String, file: File) : AutoCloseable {
  private val server = HttpsServer.create(InetSocketAddress("localhost", 443), 0)

  init {
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
    server.createContext("/") {
      if (it.requestURI.path == "/app/driver/release/$release/download") {
        it.sendResponseHeaders(200, file.length())
        file.inputStream().use { input -> input.copyTo(it.responseBody) }
      } else {
        it.sendResponseHeaders(404, -1)
      }
      it.close()
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
