package com.peltelin.example

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.jieli.StandInWire
import com.peltelin.ble_service.BleCompanionService
import com.peltelin.ble_service.BleService
import com.peltelin.lumi_device.BleProtocol
import com.peltelin.lumi_device.jl.PbManager
import com.peltelin.lumi_device.jl.jieLi.JLWatchManager
import com.peltelin.stubs.CompanionDevice
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadows.ShadowBluetoothHeadset
import org.robolectric.shadows.ShadowCompanionDeviceManager

/**
 * The system's and the devices' side for ble_service and classic_bluetooth: the Bluetooth adapter,
 * the stand-in companion device, a classic headset, the association dialog and system broadcasts.
 *
 * Directives (one per calls-file line):
 * - `device wake` / `device battery <level>` / `device audio <FILE.wav>`: the companion device (through
 *   [DeviceSide]) sends its wake word, its battery level, audio;
 * - `headset connect` / `headset drop`: the classic headset's ACL link comes up / goes down;
 * - `acl <connected|disconnected> <MAC>`: an ACL broadcast for any device;
 * - `bluetooth off` / `bluetooth on`: the adapter changes state;
 * - `associate <MAC>`: the next association dialog is shown and answered by choosing MAC;
 * - `appear <MAC>`: the system reports the associated device nearby (BleCompanionService);
 * - `boot`: BOOT_COMPLETED is sent;
 * - `music on` / `music off`: another app starts / stops playing music (the heartbeat frames the device
 *   got while it played are printed at `music off`);
 * - `notify <APP> <TITLE> <TEXT>`: the app pushes a phone notification to the watch;
 * - `ota [FILE]`: the app initialises the OTA module and sends FILE as the device's firmware.
 */
object BleHost {
    /**
     * ExampleHost.replay hands a line here when its first word is in this set.
     */
    val DIRECTIVES = setOf("device", "headset", "acl", "bluetooth", "associate", "appear", "boot", "music", "notify", "ota")
    const val HEADSET_MAC = "00:1A:7D:DA:71:13"
    /**
     * Compared byte for byte with what the device received, to pick out heartbeats.
     */
    private val HEARTBEAT = BleProtocol.buildPacket(0x05, byteArrayOf(1))

    private lateinit var headset: BluetoothHeadset
    private lateinit var deviceSide: DeviceSide
    /**
     * Index into device.requests taken at `music on`; `music off` prints the heartbeats from here
     * on.
     */
    private var requestsBeforeMusic = 0
    val device: CompanionDevice get() = deviceSide.device

    fun setUp(host: ExampleHost) {
        val app = host.app
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.RECORD_AUDIO,
        )
        deviceSide = DeviceSide(app)
        val adapter = adapter(app)
        // the phone holds a bond with the device
        shadowOf(adapter.getRemoteDevice(CompanionDevice.MAC)).setCreatedBond(true)
        headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        // Registered as the HEADSET profile proxy that the adapter hands out.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter.getRemoteDevice(HEADSET_MAC)).setName("Headset")
        host.vars["DEVICE_MAC"] = CompanionDevice.MAC
        host.vars["HEADSET_MAC"] = HEADSET_MAC
        // Files of 2048, 4096 and 10000 bytes, filled with the repeating pattern 0..255.
        host.vars["WATCH_FACE"] = File(app.cacheDir, "face.bin").apply { writeBytes(ByteArray(2048) { it.toByte() }) }.path
        host.vars["WATCH_PACKAGE"] = File(app.cacheDir, "res.zip").apply { writeBytes(ByteArray(4096) { it.toByte() }) }.path
        host.vars["FIRMWARE"] = File(app.cacheDir, "fw.ufw").apply { writeBytes(ByteArray(10_000) { it.toByte() }) }.path
    }

    fun directive(host: ExampleHost, parts: List<String>) {
        val app = host.app
        val adapter = adapter(app)
        when (parts[0]) {
            "device" -> host.out(deviceSide.replay(parts.drop(1)))
            "headset" -> {
                val device = adapter.getRemoteDevice(HEADSET_MAC)
                val shadow = Shadow.extract<ShadowBluetoothHeadset>(headset)
                // Any word other than `connect` is taken as a drop.
                if (parts[1] == "connect") shadow.addConnectedDevice(device) else shadow.removeDevice(device)
                // The active device follows the link: the headset on connect, none on drop.
                headset.setActiveDevice(if (parts[1] == "connect") device else null)
                acl(app, if (parts[1] == "connect") BluetoothDevice.ACTION_ACL_CONNECTED else BluetoothDevice.ACTION_ACL_DISCONNECTED, device)
            }
            "acl" -> acl(app, "android.bluetooth.device.action.ACL_" + parts[1].uppercase(), adapter.getRemoteDevice(parts[2]))
            "bluetooth" -> {
                // Any word other than `on` turns the adapter off.
                val on = parts[1] == "on"
                shadowOf(adapter).setEnabled(on)
                app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
            }
            "associate" -> armAssociation(host, parts[1])
            "appear" -> {
                val info = association(app, parts[1])
                // A new service instance each time, with onDeviceAppeared called directly.
                Robolectric.buildService(BleCompanionService::class.java).create().get().onDeviceAppeared(info)
                startServices(host)
            }
            "boot" -> {
                app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                // the broadcast reaches BootReceiver on the main looper
                host.runFor(50)
                startServices(host)
            }
            "music" -> {
                val on = parts[1] == "on"
                val audio = app.getSystemService(AudioManager::class.java)
                shadowOf(audio).setIsMusicActive(on)
                shadowOf(audio).setActivePlaybackConfigurationsFor(listOf(AudioAttributes.Builder().build()), true)
                if (on) requestsBeforeMusic = device.requests.size
                else device.requests.drop(requestsBeforeMusic).filter { it.contentEquals(HEARTBEAT) }
                    .forEach { host.out("device heartbeat ${ExampleHost.toJson(it)}") }
            }
            "notify" -> {
                // The text is optional; because lines split into at most four parts, it keeps its
                // spaces.
                JLWatchManager.shared.sendNotifications(parts[1], parts[2], parts.getOrElse(3) { "" }, 0)
                host.runFor(50)
                // Prints null when the device got no message.
                host.out("device notification ${ExampleHost.toJson(device.messages.lastOrNull())}")
            }
            "ota" -> ota(host, parts.getOrElse(1) { "" })
        }
        // Every directive ends with 50 ms of looper and background time.
        host.runFor(50)
    }

    /** initOtaModule, then startOta, printing what each reports and the firmware the device stored. */
    private fun ota(host: ExampleHost, path: String) {
        PbManager.initOtaModule { host.out("ota init $it") }
        // Gives initialisation 600 ms before the transfer starts.
        host.runFor(600)
        var done = false
        PbManager.startOta(path) { state, percent, message ->
            host.out("ota state=$state progress=$percent ${ExampleHost.toJson(message)}")
            // The wait ends at the first report whose state is not 11, or after 10 s.
            done = state != 11
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) host.runFor(50)
        // Prints null when the device stored no firmware.
        host.out("device firmware bytes=${device.files[StandInWire.FIRMWARE]?.size}")
    }

    private fun adapter(app: Context): BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun acl(app: Context, action: String, device: BluetoothDevice) =
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    private fun association(app: Context, mac: String) = AssociationInfoBuilder.newBuilder()
        .setId(1).setPackageName(app.packageName).setDeviceMacAddress(mac).setDisplayName("Lumi").build()

    private fun companionManager(app: Context) =
        Shadow.extract<ShadowCompanionDeviceManager>(app.getSystemService(CompanionDeviceManager::class.java))

    /**
     * The plugin's call stays open until the dialog is answered, so the answer is armed here and given
     * as soon as the association request reaches the system.
     */
    private fun armAssociation(host: ExampleHost, mac: String) {
        // The callback in place now; a different one appearing marks the new request.
        val before = companionManager(host.app).lastAssociationCallback
        // A daemon thread, so a request that never comes doesn't keep the JVM alive.
        Thread {
            val deadline = System.currentTimeMillis() + 10_000
            while (companionManager(host.app).lastAssociationCallback === before && System.currentTimeMillis() < deadline) {
                // Polls every 10 ms for up to 10 s; on timeout it still posts the answer.
                Thread.sleep(10)
            }
            // The answer is given on the main looper, not on this thread.
            Handler(Looper.getMainLooper()).post { answerAssociation(host, mac) }
        }.apply { isDaemon = true }.start()
    }

    /** The system shows the pending association dialog and the user picks [mac]. */
    fun answerAssociation(host: ExampleHost, mac: String) {
        val app = host.app
        val cdm = companionManager(app)
        // Without a pending request there is nothing to answer.
        val callback = cdm.lastAssociationCallback ?: return
        // Order: pending dialog, stored association, created callback, then the activity result
        // carrying the chosen device.
        callback.onAssociationPending(PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender)
        val info = association(app, mac)
        cdm.addAssociation(info)
        callback.onAssociationCreated(info)
        host.activityBinding?.onActivityResult(
            42, Activity.RESULT_OK, Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, adapter(app).getRemoteDevice(mac)),
        )
    }

    /** Runs the services that were started, as the system would, and prints each. */
    private fun startServices(host: ExampleHost) {
        while (true) {
            val intent = shadowOf(host.app).nextStartedService ?: return
            // Extras print as a key-to-value map, or null when there are none.
            host.out("service started ${intent.component?.className} ${ExampleHost.toJson(intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } })}")
            if (intent.component?.className == BleService::class.java.name) {
                // A fresh BleService per intent, always with start id 1.
                Robolectric.buildService(BleService::class.java, intent).create().startCommand(0, 1)
            } else host.agentDevice?.start(intent)
        }
    }
}
