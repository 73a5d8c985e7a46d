/*
 * Runs client-side functions by name, returning an AgentFunctionResult that carries either a
 * result map or an error map. The constructor registers two handlers, one for local time and one
 * for location; `register` can add more or replace them. `execute` looks up the handler, runs it,
 * and turns a missing name or a thrown exception into an error map. The location handler checks
 * that the location service exists and that permission is granted. It then picks one cached fix
 * from the enabled providers and never requests a new one.
 */
package com.peltelin.agent_service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AgentFunctionRegistry(private val context: Context) {
  /**
   * Keyed by exact function name.
   */
  private val handlers = mutableMapOf<String, suspend (Map<String, Any?>) -> AgentFunctionResult>()

  init {
    register("get_client_time") { handleGetClientTime() }
    register("get_client_location") { args -> handleGetClientLocation(args) }
  }

  @Synchronized
  fun register(functionName: String, handler: suspend (Map<String, Any?>) -> AgentFunctionResult) {
    // Registering a name twice replaces the earlier handler without any error.
    handlers[functionName] = handler
  }

  suspend fun execute(functionName: String, args: Map<String, Any?>): AgentFunctionResult {
    // An unknown name returns an error result instead of throwing.
    val handler = handlers[functionName]
      ?: return AgentFunctionResult(
        error = mapOf(
          "code" to "unsupported_function",
          "message" to "Function $functionName is not supported on client",
        ),
      )

    // SecurityException must be caught before Exception, or it would be reported as
    // execution_failed; a cancellation is passed on, not reported.
    return try {
      handler(args)
    } catch (cancellation: CancellationException) {
      // Rethrowing lets the caller's coroutine cancel normally instead of getting an error map.
      throw cancellation
    } catch (security: SecurityException) {
      AgentFunctionResult(
        error = mapOf(
          "code" to "security_exception",
          "message" to (security.message ?: "Security exception"),
          "function" to functionName,
        ),
      )
    } catch (exception: Exception) {
      // Only Exception subclasses are caught here, so an Error still propagates to the caller.
      AgentFunctionResult(
        error = mapOf(
          "code" to "execution_failed",
          "message" to (exception.message ?: "Unhandled execution error"),
          "function" to functionName,
        ),
      )
    }
  }

  /**
   * The time handler reads no arguments.
   */
  private suspend fun handleGetClientTime(): AgentFunctionResult = withContext(Dispatchers.Default) {
    val now = Date()
    // The XXX pattern writes the offset as, for example, +05:30, or as Z when the offset is zero.
    val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
      timeZone = TimeZone.getDefault()
    }.format(now)
    // getOffset includes daylight saving at this instant and is in milliseconds, so 19800000 ms
    // becomes 330 minutes.
    val timezoneOffset = TimeZone.getDefault().getOffset(now.time) / 60000

    AgentFunctionResult(
      result = mapOf(
        "timestamp" to iso,
        "epochMs" to now.time,
        "timezoneOffsetMinutes" to timezoneOffset,
      ),
    )
  }

  private suspend fun handleGetClientLocation(args: Map<String, Any?>): AgentFunctionResult =
    withContext(Dispatchers.IO) {
      // The safe cast turns a missing service into an error result rather than an exception.
      val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: return@withContext AgentFunctionResult(
          error = mapOf(
            "code" to "location_service_unavailable",
            "message" to "Location service is unavailable on client",
          ),
        )

      // Either the fine or the coarse location permission is enough.
      if (!hasLocationPermission()) {
        return@withContext AgentFunctionResult(
          error = mapOf(
            "code" to "missing_permission",
            "message" to "Location permission is not granted",
          ),
        )
      }

      val lastKnown = findBestLastKnownLocation(manager)
      if (lastKnown == null) {
        return@withContext AgentFunctionResult(
          error = mapOf(
            "code" to "location_unavailable",
            "message" to "No cached location available",
          ),
        )
      }

      // These four keys are always present, and timestamp is in epoch milliseconds. The optional
      // keys below are left out, rather than set to null, when the fix lacks them.
      val response = mutableMapOf<String, Any?>(
        "latitude" to lastKnown.latitude,
        "longitude" to lastKnown.longitude,
        "provider" to lastKnown.provider,
        "timestamp" to lastKnown.time,
      )
      if (lastKnown.hasAccuracy()) {
        response["accuracy"] = lastKnown.accuracy
      }
      if (lastKnown.hasAltitude()) {
        response["altitude"] = lastKnown.altitude
      }
      if (lastKnown.hasSpeed()) {
        response["speed"] = lastKnown.speed
      }

      AgentFunctionResult(result = response)
    }

  private fun hasLocationPermission(): Boolean {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    return fine || coarse
  }

  // A newer fix replaces the current best; an older one only if it is more accurate.
  private fun findBestLastKnownLocation(locationManager: LocationManager): Location? {
    // Passing true limits the search to enabled providers.
    val providers = locationManager.getProviders(true)
    var bestLocation: Location? = null

    providers.forEach { provider ->
      val location = runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() ?: return@forEach
      if (bestLocation == null) {
        bestLocation = location
        return@forEach
      }

      // The !! is needed because the compiler cannot smart-cast a var captured by the lambda.
      val currentBestTime = bestLocation!!.time
      val candidateTime = location.time
      // Equal times fall through to the accuracy test. For example, if the best fix is at 1000 ms
      // with accuracy 20 and the candidate is at 900 ms with accuracy 5, the candidate wins.
      if (candidateTime > currentBestTime) {
        bestLocation = location
        return@forEach
      }

      // A fix without accuracy ranks as worst, so when neither fix has accuracy, the current best
      // stays.
      val candidateAccuracy = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
      val bestAccuracy = if (bestLocation!!.hasAccuracy()) bestLocation!!.accuracy else Float.MAX_VALUE
      if (candidateAccuracy < bestAccuracy) {
        bestLocation = location
      }
    }

    // This is null when no enabled provider has a cached fix.
    return bestLocation
  }
}
