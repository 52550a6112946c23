/*
 * Binds to the device service through an explicit action and package, wraps the returned binder in
 * a DeviceServiceClient and reports connection changes to every registered callback. bind only
 * records a listener, and the bindService call happens in isAvailable. A listener therefore has to
 * be added before isAvailable is called if it is to hear onConnected. unbind releases the same
 * ServiceConnection that isAvailable bound.
 */
package app.card.reader

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.logging.LogContextFactory
import com.selderix.smartpos.deviceservice.aidl.IDeviceService
import device.service.DeviceServiceClient

class SelderixDeviceServiceConnector(
  applicationContext: Context,
  private val logContextFactory: LogContextFactory,
) : ServiceBinder<DeviceServiceClient> {
  private val context = applicationContext

  private val listeners = mutableListOf<ServiceBinder.Callback<DeviceServiceClient>>()

  override fun bind(listener: ServiceBinder.Callback<DeviceServiceClient>) {
    listeners += listener
  }

  override fun unbind() {
    context.unbindService(serviceConnection)
  }

  override fun isAvailable(): Boolean {
    return context.bindService(
      Intent(SERVICE_ACTION).apply {
        setPackage(SERVICE_PACKAGE)
      },
      serviceConnection,
      Context.BIND_AUTO_CREATE
    ).also { bound ->
      if (!bound) {
        // A refused bind reaches listeners as a disconnect. Looping over a copy keeps a callback
        // that registers another listener from disturbing the loop.
        listeners.toList().forEach { it.onDisconnected() }
      }
    }
  }

  private val serviceConnection =
    object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, service: IBinder) {
        val deviceService = IDeviceService.Stub.asInterface(service)!!
        val client = DeviceServiceClient(deviceService, logContextFactory)

        listeners.toList().forEach { it.onConnected(client) }
      }

      override fun onServiceDisconnected(name: ComponentName) {
        listeners.toList().forEach { it.onDisconnected() }
      }
    }

  companion object {
    const val SERVICE_PACKAGE = "com.selderix.smartpos.deviceservice"
    const val SERVICE_ACTION = "com.selderix.smartpos.device_service"
  }
}
