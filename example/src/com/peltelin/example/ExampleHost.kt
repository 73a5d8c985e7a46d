package com.peltelin.example

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.peltelin.agent_service.AgentServicePlugin
import com.peltelin.agent_transport.AgentTransportPlugin
import com.peltelin.ble_service.BleServicePlugin
import com.peltelin.chat_storage.ChatStoragePlugin
import com.peltelin.classic_bluetooth.ClassicBluetoothPlugin
import com.peltelin.supabase_auth.SupabaseAuthPlugin
import com.peltelin.webrtc.WebrtcPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Plays the Flutter engine for the plugins under Robolectric: attaches them as a generated
 * registrant would, listens on their event channels and replays a calls file.
 */
class ExampleHost(
    val app: Application = RuntimeEnvironment.getApplication(),
    val out: (String) -> Unit = ::println,
) {
    /**
     * kind is "success", "error" or "notImplemented"; for an error, value carries the error
     * details, and code and message come from the plugin.
     */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null)

    val messenger = BinaryMessenger()
    val vars = mutableMapOf<String, String>()
    /**
     * Consulted only when `vars` has no entry for a name, and invoked each time a line is
     * replayed, so a line sees the provider's current value.
     */
    val varProviders = mutableMapOf<String, () -> String?>()
    /**
     * Listener callbacks can run off the main thread, so every add here and in AgentDevice is
     * synchronized on this list.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    private val plugins = mutableListOf<FlutterPlugin>()
    /**
     * Built from one Activity on the first ActivityAware plugin and shared by all later ones;
     * BleHost delivers the association result through it.
     */
    var activityBinding: ActivityPluginBinding? = null
        private set
    private var voiceDevice: java.io.Closeable? = null
    private var webrtcAgent: AutoCloseable? = null
    var agentDevice: AgentDevice? = null
        private set

    fun attachAll() {
        register(AgentTransportPlugin())
        register(ChatStoragePlugin())
        register(SupabaseAuthPlugin())
        voiceDevice = VoiceDevice.start(vars)
        register(WebrtcPlugin())
        webrtcAgent = startWebrtcAgent(vars)
        BleHost.setUp(this)
        register(BleServicePlugin())
        register(ClassicBluetoothPlugin())
        register(AgentServicePlugin())
        agentDevice = AgentDevice(this, out)
        // The listeners are registered after every plugin is attached; the FFT channel is left out
        // because AgentDevice listens to it itself.
        EVENT_CHANNELS.forEach { channel ->
            messenger.listen(channel, null, object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    synchronized(events) { events.add(channel to event) }
                    out("event $channel ${toJson(event)}")
                }
            })
        }
    }

    private fun register(plugin: FlutterPlugin) {
        // Each plugin gets a fresh binding, but all of them share the same app and messenger.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        if (plugin is ActivityAware) {
            val binding = activityBinding ?: ActivityPluginBinding(
                Robolectric.buildActivity(Activity::class.java).setup().get()
            ).also { activityBinding = it }
            plugin.onAttachedToActivity(binding)
        }
        plugins.add(plugin)
    }

    fun detachAll() {
        // Plugins are detached in attach order; ActivityAware ones leave the activity before the
        // engine.
        plugins.forEach {
            if (it is ActivityAware) it.onDetachedFromActivity()
            it.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        }
        plugins.clear()
        voiceDevice?.close()
        webrtcAgent?.close()
        agentDevice?.close()
    }

    /** Calls a method as Dart would and waits (running the main looper) for its one reply. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 30_000): Reply {
        // The result callbacks may run during runFor on the main looper, so the loop below keeps
        // idling the looper while it waits.
        var reply: Reply? = null
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        })
        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls in 10 ms steps; with the default 30_000 ms, a call still unanswered after 30 s
        // returns an error with code TIMEOUT.
        while (reply == null && System.currentTimeMillis() < deadline) runFor(10)
        return reply ?: Reply("error", null, "TIMEOUT", "no reply in $timeoutMs ms")
    }

    /** Lets the main looper and background work run for [ms], the looper's clock keeping pace. */
    fun runFor(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        do {
            // idleFor advances the looper's clock by 5 ms and runs the tasks due by then, and the
            // sleep gives real threads the same 5 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            // The do-while runs at least once, so runFor(0) still idles the looper one step.
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
    }

    /** Replays one line of a calls file. */
    fun replay(rawLine: String) {
        // vars wins over varProviders; a name that neither knows, or whose provider returns null,
        // stays in the line as the literal `${NAME}`.
        val line = VAR.replace(rawLine.trim()) { vars[it.groupValues[1]] ?: varProviders[it.groupValues[1]]?.invoke() ?: it.value }
        // Blank lines and comments are checked after substitution.
        if (line.isEmpty() || line.startsWith("#")) return
        // The limit of 4 keeps JSON arguments containing spaces whole: `call ch m {"a": 1}` splits
        // into call, ch, m and `{"a": 1}`.
        val parts = line.split(Regex("\\s+"), limit = 4)
        // The BleHost directives are matched before `services` and `blescan`, and any other first
        // word prints "unknown line".
        when (parts[0]) {
            "wait" -> runFor(parts[1].toLong())
            in BleHost.DIRECTIVES -> BleHost.directive(this, parts)
            "services", "blescan" -> agentDevice?.directive(parts[0])
            "call" -> {
                // When the line has no fourth part, the method is called with null arguments.
                val args = parts.getOrNull(3)?.let { fromJson(JSONTokener(it).nextValue()) }
                val r = call(parts[1], parts[2], args)
                val tail = when (r.kind) {
                    "success" -> "success ${toJson(r.value)}"
                    "error" -> "error ${r.code} ${r.message}"
                    else -> r.kind
                }
                // Prints "reply CHANNEL METHOD" followed by the result as JSON, the error's code
                // and message, or notImplemented.
                out("reply ${parts[1]} ${parts[2]} $tail")
            }
            else -> out("unknown line: $line")
        }
    }

    companion object {
        /**
         * A name may use only capital letters and underscores, so `${otp}` is never substituted.
         */
        private val VAR = Regex("\\$\\{([A-Z_]+)\\}")
        val EVENT_CHANNELS = listOf<String>(
            "com.peltelin.ble_service/status_events", "com.peltelin.ble_service/data_events",
            "com.peltelin.classic_bluetooth/events", "com.peltelin.agent_service/events",
        )

        /**
         * Map keys are turned into strings, and bytes print unsigned, so the byte -1 becomes 255.
         * Any type not listed prints as its quoted toString.
         */
        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            is Number, is Boolean -> value.toString()
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${toJson(it.value)}" }
            is Collection<*> -> value.joinToString(",", "[", "]") { toJson(it) }
            is Array<*> -> toJson(value.toList())
            is ByteArray -> toJson(value.map { it.toInt() and 0xff })
            is IntArray -> toJson(value.toList())
            is JSONObject, is JSONArray -> value.toString()
            else -> JSONObject.quote(value.toString())
        }

        /** JSON objects become maps and arrays lists; integers stay Integer as Flutter's codec gives them. */
        fun fromJson(value: Any?): Any? = when (value) {
            // JSON null becomes Kotlin null, not the JSONObject.NULL marker.
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            else -> value
        }
    }
}

/** The Robolectric run that hosts the plugins; the calls file comes from the `calls` property. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun replayCallsFile() {
        val host = ExampleHost()
        // This runs before attachAll, so the keystore provider is installed and SUPABASE_URL is
        // set before any plugin is attached.
        host.startSupabaseAuth()
        host.attachAll()
        // Each line is replayed in turn, with each call blocking until its reply arrives or it
        // times out.
        File(System.getProperty("calls")).forEachLine { host.replay(it) }
        host.detachAll()
    }
}

fun main() {
    // Runs the Robolectric test through JUnitCore, prints each failure's trace, and sets the exit
    // code to 0 only if every test passed.
    val result = JUnitCore().run(ExampleHostRun::class.java)
    result.failures.forEach { println("host failed: ${it.trace}") }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
