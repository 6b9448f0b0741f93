/*
 * Wraps the fused location client, the platform location service and the geocoder behind one
 * StateFlow of LocationState, which each public method updates by copying the current value.
 * requestLocation and fetchCurrentAddress take one current fix and reverse geocode it into a
 * one-line address and postal code. startUpdates reads the cached fix, asks for a fresh fix with a
 * 12-second timeout and registers continuous updates, and each of these steps reports its own
 * status. Diagnostics are rebuilt through buildDiagnostics on every event and logged through
 * MobileLog; each rebuild re-reads permissions, provider switches and Play services but carries
 * over step statuses and the last fix. startUpdates must be balanced by stopUpdates, because the
 * registered callback stays in one field until it is removed.
 */
package com.drarirel.app.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.drarirel.app.ThresholdApp
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Wrapper for FusedLocationProviderClient.
 * Exposes location state as a Flow and handles permission checks.
 */
class LocationManager {

    /**
     * Looked up from ThresholdApp.instance on each access rather than stored; the lazy members
     * below capture whatever it returns on their first use.
     */
    private val context: Context get() = ThresholdApp.instance

    /**
     * Created on first use, so building a LocationManager does not touch Play services; the
     * permission getters never need it.
     */
    private val fusedClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Uses the default locale at the moment of first use, and later locale changes do not reach
     * this instance. Only reverseGeocode reads it.
     */
    private val geocoder: Geocoder by lazy {
        Geocoder(context, Locale.getDefault())
    }

    /**
     * The platform location service, read only by buildDiagnostics to learn whether location and
     * the GPS and network providers are switched on.
     */
    private val systemLocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    }

    /**
     * Holds the callback registered by startUpdates so stopUpdates can remove that same object; it
     * is null when no updates are registered. Because startUpdates calls stopUpdates first, at
     * most one callback stored here is registered at a time.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Every write replaces the whole value with a copy of the previous one, so fields a step does
     * not name keep their earlier values.
     */
    private val _state = MutableStateFlow(LocationState())
    val state: StateFlow<LocationState> = _state.asStateFlow()

    /**
     * lastLocation stays set across later failures. requestLocation clears the geocoded fields and
     * error when it starts, and isLoading is changed only by requestLocation, fetchCurrentAddress
     * and reverseGeocodeAsync.
     */
    data class LocationState(
        val lastLocation: Location? = null,
        val reverseGeocodedAddress: String? = null,
        val reverseGeocodedZip: String? = null,
        val isLoading: Boolean = false,
        val error: String? = null,
        val diagnostics: LocationDiagnostics = LocationDiagnostics()
    )

    /**
     * Device, permission and provider facts plus the status of the three steps startUpdates runs:
     * cached fix, fresh fix and continuous updates. Device fields are read from Build when an
     * instance is built. The last four fields describe the most recent fix and are filled only by
     * diagnosticsWithLocation. lastFixElapsedRealtimeMs holds that fix's age in milliseconds at
     * the time it was recorded, not a clock time.
     */
    data class LocationDiagnostics(
        val manufacturer: String = Build.MANUFACTURER.orEmpty(),
        val model: String = Build.MODEL.orEmpty(),
        val androidVersion: String = "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
        val hasFinePermission: Boolean = false,
        val hasCoarsePermission: Boolean = false,
        val permissionPrecision: PermissionPrecision = PermissionPrecision.NONE,
        val systemLocationEnabled: Boolean = false,
        val gpsProviderEnabled: Boolean = false,
        val networkProviderEnabled: Boolean = false,
        val playServicesAvailable: Boolean = false,
        val playServicesStatus: Int = ConnectionResult.SERVICE_MISSING,
        val lastKnownStatus: LocationStepStatus = LocationStepStatus.IDLE,
        val currentLocationStatus: LocationStepStatus = LocationStepStatus.IDLE,
        val updatesStatus: LocationStepStatus = LocationStepStatus.IDLE,
        val lastFailureReason: String? = null,
        val statusMessage: String? = null,
        val lastEvent: String = "Not started",
        val lastLatitude: Double? = null,
        val lastLongitude: Double? = null,
        val lastAccuracyMeters: Float? = null,
        val lastFixElapsedRealtimeMs: Long? = null,
    )

    /**
     * Derived in buildDiagnostics: FINE whenever the fine permission is granted, whatever the
     * coarse one says, and COARSE_ONLY when only coarse is granted.
     */
    enum class PermissionPrecision {
        NONE,
        COARSE_ONLY,
        FINE,
    }

    /**
     * SKIPPED marks a step that a permission or settings gate stopped before any request was made.
     * TIMEOUT is set only for the fresh-fix step, by the timeout runnable, and STOPPED only for
     * the updates step, by stopUpdates.
     */
    enum class LocationStepStatus {
        IDLE,
        SKIPPED,
        REQUESTED,
        SUCCESS,
        NULL_RESULT,
        FAILURE,
        TIMEOUT,
        STOPPED,
    }

    /**
     * Re-checked on every read, so a permission granted or revoked in Settings shows up on the
     * next call without any refresh.
     */
    val hasLocationPermission: Boolean
        get() = hasFineLocationPermission || hasCoarseLocationPermission

    val hasFineLocationPermission: Boolean
        get() = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    val hasCoarseLocationPermission: Boolean
        get() = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Rebuilds diagnostics from live system state while keeping the step statuses, failure text
     * and last fix already in state, logs them, and replaces only the diagnostics field;
     * lastLocation, error and isLoading are untouched. The event string becomes lastEvent.
     */
    fun refreshDiagnostics(event: String = "Refresh diagnostics") {
        val diagnostics = buildDiagnostics(lastEvent = event)
        logDiagnostics(event, diagnostics)
        _state.value = _state.value.copy(diagnostics = diagnostics)
    }

    /**
     * Request a single current location update.
     */
    fun requestLocation() {
        // Records system state before anything changes, then clears the previous error and
        // geocoded text so observers do not show a stale address while the new fix is pending.
        refreshDiagnostics("requestLocation invoked")
        _state.value = _state.value.copy(isLoading = true, error = null, reverseGeocodedAddress = null, reverseGeocodedZip = null)

        // Checked up front because getCurrentLocation would otherwise throw SecurityException.
        // With no permission the precision is always NONE, so the message is the NONE text.
        if (!hasLocationPermission) {
            val message = permissionMessage(buildDiagnostics())
            _state.value = _state.value.copy(
                isLoading = false,
                error = message,
                diagnostics = buildDiagnostics(
                    currentLocationStatus = LocationStepStatus.SKIPPED,
                    lastFailureReason = "Missing location permission",
                    statusMessage = message,
                    lastEvent = "requestLocation blocked by permissions",
                )
            )
            return
        }

        // This request gets no cancellation token and no timeout, unlike the fresh-fix request in
        // startUpdates.
        try {
            fusedClient.getCurrentLocation(
                currentLocationPriority(),
                null
            ).addOnSuccessListener { location ->
                if (location != null) {
                    // Status and coordinates are written together. The geocoded address arrives
                    // later through reverseGeocodeAsync, and that is the step that clears
                    // isLoading on this path.
                    val diagnostics = diagnosticsWithLocation(
                        buildDiagnostics(
                            currentLocationStatus = LocationStepStatus.SUCCESS,
                            statusMessage = "Current location acquired.",
                            lastEvent = "requestLocation current fix success",
                        ),
                        location,
                    )
                    logLocationEvent("requestLocation success", location, diagnostics)
                    _state.value = _state.value.copy(
                        lastLocation = location,
                        diagnostics = diagnostics,
                    )
                    reverseGeocodeAsync(location)
                } else {
                    // A null fix raises no exception. It ends loading with a generic error, while
                    // the diagnostics keep the more specific reason.
                    val diagnostics = buildDiagnostics(
                        currentLocationStatus = LocationStepStatus.NULL_RESULT,
                        lastFailureReason = "getCurrentLocation returned null",
                        statusMessage = "No current location available yet. Keep location on and try again.",
                        lastEvent = "requestLocation current fix null",
                    )
                    logDiagnostics("requestLocation null result", diagnostics)
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = "Unable to determine location.",
                        diagnostics = diagnostics,
                    )
                }
            }.addOnFailureListener { e ->
                val diagnostics = buildDiagnostics(
                    currentLocationStatus = LocationStepStatus.FAILURE,
                    lastFailureReason = e.localizedMessage ?: "Current location request failed",
                    statusMessage = "Current location request failed.",
                    lastEvent = "requestLocation current fix failure",
                )
                // Logs the event name, a category and MobileLog.errorCode(e), with the exception
                // attached. The user-facing error falls back to a fixed string when the exception
                // has no localized message.
                MobileLog.e(
                    TAG,
                    "location_request_failed",
                    mapOf(
                        "failure_category" to "current_location_failed",
                        "error_code" to MobileLog.errorCode(e),
                    ),
                    e,
                )
                // Loading ends here because no geocoding follows a failed request.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = e.localizedMessage ?: "Location request failed",
                    diagnostics = diagnostics,
                )
            }
        } catch (e: SecurityException) {
            // Reached when the fused client throws SecurityException after the check above. The
            // inner buildDiagnostics call is used only to pick the message for the current
            // precision.
            val diagnostics = buildDiagnostics(
                currentLocationStatus = LocationStepStatus.FAILURE,
                lastFailureReason = "SecurityException while requesting current location",
                statusMessage = permissionMessage(buildDiagnostics()),
                lastEvent = "requestLocation security exception",
            )
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Location permission not granted.",
                diagnostics = diagnostics,
            )
        }
    }

    /**
     * Convenience suspend helper that fetches the current location and reverse geocodes it.
     */
    suspend fun fetchCurrentAddress(): Pair<String?, String?> {
        // Unlike requestLocation, this keeps the previous address and zip in state until the new
        // result overwrites them.
        _state.value = _state.value.copy(isLoading = true, error = null)

        // Returns nulls instead of throwing, so callers treat a missing permission like an address
        // that could not be found and read the reason from state.
        if (!hasLocationPermission) {
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Location access denied. Enable it in Settings."
            )
            return Pair(null, null)
        }

        return try {
            // Suspends until the fused client answers. It throws LocationDeniedException for a
            // permission problem and a plain Exception when the fix is null.
            val location = requestLocationSuspend()
            _state.value = _state.value.copy(lastLocation = location)
            // reverseGeocode handles its own errors and returns nulls, rethrowing only
            // cancellation, so the other exceptions caught below come from the location request.
            val (address, zip) = reverseGeocode(location)
            _state.value = _state.value.copy(
                isLoading = false,
                reverseGeocodedAddress = address,
                reverseGeocodedZip = zip
            )
            Pair(address, zip)
        } catch (e: LocationDeniedException) {
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Location access denied. Enable it in Settings."
            )
            Pair(null, null)
        } catch (e: CancellationException) {
            // A cancelled caller is no location error: loading ends and the cancellation goes on.
            _state.value = _state.value.copy(isLoading = false)
            throw e
        } catch (e: Exception) {
            _state.value = _state.value.copy(
                isLoading = false,
                error = e.localizedMessage ?: "Location error"
            )
            Pair(null, null)
        }
    }

    /**
     * Start location updates with a given interval (in ms).
     * Callers are responsible for stopping updates via [stopUpdates].
     */
    @SuppressLint("MissingPermission")
    fun startUpdates(intervalMs: Long = 10000L) {
        // Removing any earlier callback first keeps a single registration live. It also records
        // updatesStatus as STOPPED, which the next lines overwrite with REQUESTED.
        stopUpdates()
        // All three steps start as REQUESTED. The system location check below reads this same
        // snapshot.
        val initialDiagnostics = buildDiagnostics(
            lastKnownStatus = LocationStepStatus.REQUESTED,
            currentLocationStatus = LocationStepStatus.REQUESTED,
            updatesStatus = LocationStepStatus.REQUESTED,
            statusMessage = initialStatusMessage(),
            lastEvent = "startUpdates invoked",
        )
        logDiagnostics("startUpdates invoked", initialDiagnostics)
        _state.value = _state.value.copy(diagnostics = initialDiagnostics)

        // startUpdates never touches isLoading; its failures show only through error and
        // diagnostics.
        if (!hasLocationPermission) {
            val diagnostics = buildDiagnostics(
                lastKnownStatus = LocationStepStatus.SKIPPED,
                currentLocationStatus = LocationStepStatus.SKIPPED,
                updatesStatus = LocationStepStatus.SKIPPED,
                lastFailureReason = "Missing location permission",
                statusMessage = permissionMessage(buildDiagnostics()),
                lastEvent = "startUpdates blocked by permissions",
            )
            logDiagnostics("startUpdates blocked by permissions", diagnostics)
            _state.value = _state.value.copy(
                error = diagnostics.statusMessage,
                diagnostics = diagnostics,
            )
            return
        }

        // Checked after permission, so a device lacking both reports the permission problem. The
        // status message from initialStatusMessage is replaced by the settings message.
        if (!initialDiagnostics.systemLocationEnabled) {
            val diagnostics = initialDiagnostics.copy(
                lastKnownStatus = LocationStepStatus.SKIPPED,
                currentLocationStatus = LocationStepStatus.SKIPPED,
                updatesStatus = LocationStepStatus.SKIPPED,
                statusMessage = "Turn on Location in Android settings to load canvass households.",
                lastFailureReason = "System location is disabled",
                lastEvent = "startUpdates blocked by system location off",
            )
            logDiagnostics("startUpdates blocked by location settings", diagnostics)
            _state.value = _state.value.copy(diagnostics = diagnostics, error = diagnostics.statusMessage)
            return
        }

        // The requests below run independently, and their listeners may fire in any order. Each
        // listener sets only its own step's status and copies the other two from current state, so
        // a late answer never resets another step.
        try {
            // The cached fix may be old. It is shown at once and labelled "cached" in the message,
            // and a later fresh fix or update replaces it.
            fusedClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    // Any fix shows that location works, so error is cleared along with recording
                    // the coordinates.
                    val diagnostics = diagnosticsWithLocation(
                        buildDiagnostics(
                            lastKnownStatus = LocationStepStatus.SUCCESS,
                            currentLocationStatus = _state.value.diagnostics.currentLocationStatus,
                            updatesStatus = _state.value.diagnostics.updatesStatus,
                            statusMessage = locationMessage(location, fromCurrent = false),
                            lastEvent = "lastLocation success",
                        ),
                        location,
                    )
                    logLocationEvent("lastLocation success", location, diagnostics)
                    _state.value = _state.value.copy(
                        lastLocation = location,
                        error = null,
                        diagnostics = diagnostics,
                    )
                } else {
                    // error is left unchanged here because the fresh request below still runs.
                    val diagnostics = buildDiagnostics(
                        lastKnownStatus = LocationStepStatus.NULL_RESULT,
                        currentLocationStatus = _state.value.diagnostics.currentLocationStatus,
                        updatesStatus = _state.value.diagnostics.updatesStatus,
                        statusMessage = "No cached device location yet. Requesting a fresh fix now.",
                        lastFailureReason = "lastLocation returned null",
                        lastEvent = "lastLocation null",
                    )
                    logDiagnostics("lastLocation null", diagnostics)
                    _state.value = _state.value.copy(diagnostics = diagnostics)
                }
            }.addOnFailureListener { e ->
                val diagnostics = buildDiagnostics(
                    lastKnownStatus = LocationStepStatus.FAILURE,
                    currentLocationStatus = _state.value.diagnostics.currentLocationStatus,
                    updatesStatus = _state.value.diagnostics.updatesStatus,
                    statusMessage = "Unable to read the device's last known location.",
                    lastFailureReason = e.localizedMessage ?: "lastLocation failed",
                    lastEvent = "lastLocation failure",
                )
                // Logged at warning level. Only diagnostics change, and error and lastLocation
                // keep their earlier values.
                MobileLog.w(
                    TAG,
                    "location_last_known_failed",
                    mapOf(
                        "failure_category" to "last_known_failed",
                        "error_code" to MobileLog.errorCode(e),
                    ),
                    e,
                )
                _state.value = _state.value.copy(diagnostics = diagnostics)
            }

            // The token lets the timeout runnable cancel this fresh-fix request; requestLocation
            // and requestLocationSuspend pass no token.
            val currentRequestCancellationTokenSource = CancellationTokenSource()
            // Cancels the fresh-fix request if it has not answered within the timeout.
            val timeoutRunnable = Runnable {
                currentRequestCancellationTokenSource.cancel()
                // Only the fresh-fix step becomes TIMEOUT. The reason embeds the constant, which
                // gives "getCurrentLocation timed out after 12000ms".
                val diagnostics = buildDiagnostics(
                    lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
                    currentLocationStatus = LocationStepStatus.TIMEOUT,
                    updatesStatus = _state.value.diagnostics.updatesStatus,
                    statusMessage = "Timed out waiting for a fresh device location. Keep the phone's Location setting on and try moving outside.",
                    lastFailureReason = "getCurrentLocation timed out after ${CURRENT_LOCATION_TIMEOUT_MS}ms",
                    lastEvent = "getCurrentLocation timeout",
                )
                logDiagnostics("getCurrentLocation timeout", diagnostics)
                _state.value = _state.value.copy(diagnostics = diagnostics)
            }
            // Posted on the main looper, so the runnable runs on the main thread 12,000 ms after
            // this point unless a listener removes it first.
            val timeoutHandler = Handler(Looper.getMainLooper())
            timeoutHandler.postDelayed(timeoutRunnable, CURRENT_LOCATION_TIMEOUT_MS)

            fusedClient.getCurrentLocation(currentLocationPriority(), currentRequestCancellationTokenSource.token)
                .addOnSuccessListener { location ->
                    timeoutHandler.removeCallbacks(timeoutRunnable)
                    // Both listeners remove the pending runnable first, so an answer that comes
                    // within 12 s keeps a TIMEOUT status from being written afterwards.
                    if (location != null) {
                        val diagnostics = diagnosticsWithLocation(
                            buildDiagnostics(
                                lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
                                currentLocationStatus = LocationStepStatus.SUCCESS,
                                updatesStatus = _state.value.diagnostics.updatesStatus,
                                statusMessage = locationMessage(location, fromCurrent = true),
                                lastEvent = "getCurrentLocation success",
                            ),
                            location,
                        )
                        logLocationEvent("getCurrentLocation success", location, diagnostics)
                        _state.value = _state.value.copy(
                            lastLocation = location,
                            error = null,
                            diagnostics = diagnostics,
                        )
                    } else {
                        val diagnostics = buildDiagnostics(
                            lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
                            currentLocationStatus = LocationStepStatus.NULL_RESULT,
                            updatesStatus = _state.value.diagnostics.updatesStatus,
                            statusMessage = "The phone did not provide a fresh location fix yet.",
                            lastFailureReason = "getCurrentLocation returned null",
                            lastEvent = "getCurrentLocation null",
                        )
                        logDiagnostics("getCurrentLocation null", diagnostics)
                        _state.value = _state.value.copy(diagnostics = diagnostics)
                    }
                }
                .addOnFailureListener { e ->
                    timeoutHandler.removeCallbacks(timeoutRunnable)
                    val diagnostics = buildDiagnostics(
                        lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
                        currentLocationStatus = LocationStepStatus.FAILURE,
                        updatesStatus = _state.value.diagnostics.updatesStatus,
                        statusMessage = "Unable to read a fresh device location.",
                        lastFailureReason = e.localizedMessage ?: "getCurrentLocation failed",
                        lastEvent = "getCurrentLocation failure",
                    )
                    MobileLog.w(
                        TAG,
                        "location_current_failed",
                        mapOf(
                            "failure_category" to "current_location_failed",
                            "error_code" to MobileLog.errorCode(e),
                        ),
                        e,
                    )
                    _state.value = _state.value.copy(diagnostics = diagnostics)
                }
        } catch (e: SecurityException) {
            // Execution continues after this catch, so continuous updates are still attempted
            // below and record their own outcome.
            val diagnostics = buildDiagnostics(
                lastKnownStatus = LocationStepStatus.FAILURE,
                currentLocationStatus = LocationStepStatus.FAILURE,
                updatesStatus = LocationStepStatus.FAILURE,
                statusMessage = permissionMessage(buildDiagnostics()),
                lastFailureReason = "SecurityException while reading device location",
                lastEvent = "startUpdates security exception",
            )
            MobileLog.e(
                TAG,
                "location_permission_missing_last_known",
                mapOf(
                    "failure_category" to "permission_missing",
                    "error_code" to MobileLog.errorCode(e),
                ),
                e,
            )
            _state.value = _state.value.copy(
                error = diagnostics.statusMessage,
                diagnostics = diagnostics,
            )
        }

        // intervalMs is the desired interval and half of it is the fastest interval accepted. With
        // the default 10,000 ms, updates may come every 5,000 ms; 10,001 ms also gives 5,000, by
        // integer division.
        val request = LocationRequest.Builder(updatePriority(), intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .build()

        // Only the newest location in each result is used, and a result without one changes
        // nothing. Each update is labelled "fresh" in the message and clears error.
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location ->
                    val diagnostics = diagnosticsWithLocation(
                        buildDiagnostics(
                            lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
                            currentLocationStatus = _state.value.diagnostics.currentLocationStatus,
                            updatesStatus = LocationStepStatus.SUCCESS,
                            statusMessage = locationMessage(location, fromCurrent = true),
                            lastEvent = "continuous update callback",
                        ),
                        location,
                    )
                    logLocationEvent("continuous update callback", location, diagnostics)
                    _state.value = _state.value.copy(
                        lastLocation = location,
                        error = null,
                        diagnostics = diagnostics,
                    )
                }
            }
        }
        // Stored before registering, so stopUpdates can remove it even when the registration below
        // throws.
        locationCallback = callback
        try {
            // Callbacks are delivered on the main looper, the same thread the timeout handler
            // uses. REQUESTED here means registered; SUCCESS is written when the first location
            // arrives.
            fusedClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
            val diagnostics = buildDiagnostics(
                lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
                currentLocationStatus = _state.value.diagnostics.currentLocationStatus,
                updatesStatus = LocationStepStatus.REQUESTED,
                statusMessage = "Listening for device location updates.",
                lastEvent = "requestLocationUpdates started",
            )
            logDiagnostics("requestLocationUpdates started", diagnostics)
            _state.value = _state.value.copy(diagnostics = diagnostics)
        } catch (e: SecurityException) {
            // A SecurityException at registration marks only the updates step FAILURE and shows
            // the permission message as error.
            val diagnostics = buildDiagnostics(
                lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
                currentLocationStatus = _state.value.diagnostics.currentLocationStatus,
                updatesStatus = LocationStepStatus.FAILURE,
                statusMessage = permissionMessage(buildDiagnostics()),
                lastFailureReason = "SecurityException while starting updates",
                lastEvent = "requestLocationUpdates security exception",
            )
            MobileLog.e(
                TAG,
                "location_permission_missing_updates",
                mapOf(
                    "failure_category" to "permission_missing",
                    "error_code" to MobileLog.errorCode(e),
                ),
                e,
            )
            _state.value = _state.value.copy(
                error = diagnostics.statusMessage,
                diagnostics = diagnostics,
            )
        }
    }

    /**
     * Stop location updates.
     */
    fun stopUpdates() {
        // With no callback held, the fused client is not called, but STOPPED is still written, so
        // a repeated call only refreshes diagnostics.
        locationCallback?.let { fusedClient.removeLocationUpdates(it) }
        locationCallback = null
        val diagnostics = buildDiagnostics(
            lastKnownStatus = _state.value.diagnostics.lastKnownStatus,
            currentLocationStatus = _state.value.diagnostics.currentLocationStatus,
            updatesStatus = LocationStepStatus.STOPPED,
            statusMessage = "Location updates stopped.",
            lastEvent = "stopUpdates invoked",
        )
        logDiagnostics("stopUpdates invoked", diagnostics)
        _state.value = _state.value.copy(diagnostics = diagnostics)
    }

    /**
     * Launches on a fresh main-dispatcher scope; the geocoding work itself moves to the geocoder
     * listener or to Dispatchers.IO inside reverseGeocode. It writes isLoading false whatever the
     * result, which ends the loading that requestLocation started.
     */
    private fun reverseGeocodeAsync(location: Location) {
        CoroutineScope(Dispatchers.Main).launch {
            val (address, zip) = reverseGeocode(location)
            _state.value = _state.value.copy(
                isLoading = false,
                reverseGeocodedAddress = address,
                reverseGeocodedZip = zip
            )
        }
    }

    /**
     * Returns a one-line address and the postal code, or two nulls when nothing is found or the
     * lookup fails. Only cancellation is thrown to the caller.
     */
    private suspend fun reverseGeocode(location: Location): Pair<String?, String?> {
        return try {
            // On API 33 and later, the listener form of getFromLocation is used and the coroutine
            // suspends until it answers. Earlier versions use the blocking call, which runs on
            // Dispatchers.IO so the caller's thread does not wait on it.
            val addresses: List<Address>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine { cont ->
                    geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                cont.resume(addresses)
                            }

                            override fun onError(errorMessage: String?) {
                                // A geocoder error is treated as no result, so it yields a pair of
                                // nulls below and is not logged as a failure.
                                cont.resume(null)
                            }
                        }
                    )
                }
            } else {
                withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocation(location.latitude, location.longitude, 1)
                }
            }

            // Only one result is asked for, so first() is the only candidate.
            if (addresses.isNullOrEmpty()) {
                return Pair(null, null)
            }

            val address = addresses.first()
            val zipCode = address.postalCode
            // Fields are added in this order, skipping nulls: house number, street, locality,
            // admin area, postal code. With only locality "A" and postal code "B" set, the text is
            // "A B" and the zip is "B", so the postal code appears both in the text and as the
            // second value.
            val parts = mutableListOf<String>()
            address.subThoroughfare?.let { parts.add(it) }
            address.thoroughfare?.let { parts.add(it) }
            address.locality?.let { parts.add(it) }
            address.adminArea?.let { parts.add(it) }
            zipCode?.let { parts.add(it) }

            // An address with none of these fields gives null text rather than an empty string.
            Pair(if (parts.isNotEmpty()) parts.joinToString(" ") else null, zipCode)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch, so a cancelled caller does not get a logged
            // failure with null results.
            throw e
        } catch (e: Exception) {
            MobileLog.e(
                TAG,
                "location_reverse_geocode_failed",
                mapOf(
                    "failure_category" to "reverse_geocode_failed",
                    "error_code" to MobileLog.errorCode(e),
                ),
                e,
            )
            Pair(null, null)
        }
    }

    /**
     * Bridges the fused client's Task to a suspend call. A fix resumes the coroutine with the
     * location. A null fix or a Task failure resumes it with an exception, and a missing or
     * revoked permission resumes it with LocationDeniedException.
     */
    private suspend fun requestLocationSuspend(): Location = suspendCancellableCoroutine { cont ->
        if (!hasLocationPermission) {
            cont.resumeWithException(LocationDeniedException())
            // Leaving here keeps the request below from being made after the continuation has
            // already been resumed.
            return@suspendCancellableCoroutine
        }

        try {
            fusedClient.getCurrentLocation(
                currentLocationPriority(),
                null
            ).addOnSuccessListener { location ->
                if (location != null) {
                    cont.resume(location)
                } else {
                    cont.resumeWithException(Exception("Unable to determine location"))
                }
            }.addOnFailureListener { e ->
                cont.resumeWithException(e)
            }
        } catch (e: SecurityException) {
            cont.resumeWithException(LocationDeniedException())
        }
    }

    /**
     * Lets fetchCurrentAddress tell a permission problem apart from other failures and show the
     * Settings message.
     */
    class LocationDeniedException : Exception("Location access denied")

    /**
     * High accuracy is requested only with the fine permission; with coarse only, balanced power
     * accuracy is used. updatePriority applies the same rule to continuous updates.
     */
    private fun currentLocationPriority(): Int =
        if (hasFineLocationPermission) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY

    private fun updatePriority(): Int =
        if (hasFineLocationPermission) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY

    /**
     * Each status and message parameter defaults to the value now in state, so callers name only
     * what changes. Permissions, location switches and Play services are read live on every call.
     * The four last-fix fields are always carried over from state and never come from parameters.
     */
    private fun buildDiagnostics(
        lastKnownStatus: LocationStepStatus = _state.value.diagnostics.lastKnownStatus,
        currentLocationStatus: LocationStepStatus = _state.value.diagnostics.currentLocationStatus,
        updatesStatus: LocationStepStatus = _state.value.diagnostics.updatesStatus,
        lastFailureReason: String? = _state.value.diagnostics.lastFailureReason,
        statusMessage: String? = _state.value.diagnostics.statusMessage,
        lastEvent: String = _state.value.diagnostics.lastEvent,
    ): LocationDiagnostics {
        val fine = hasFineLocationPermission
        val coarse = hasCoarseLocationPermission
        // Queried on every build. Any status other than SUCCESS marks Play services unavailable,
        // and the raw code is kept as well.
        val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)

        // Provider checks are wrapped in runCatching and read as false if the platform throws.
        return LocationDiagnostics(
            hasFinePermission = fine,
            hasCoarsePermission = coarse,
            permissionPrecision = when {
                fine -> PermissionPrecision.FINE
                coarse -> PermissionPrecision.COARSE_ONLY
                else -> PermissionPrecision.NONE
            },
            systemLocationEnabled = LocationManagerCompat.isLocationEnabled(systemLocationManager),
            gpsProviderEnabled = runCatching { systemLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) }.getOrDefault(false),
            networkProviderEnabled = runCatching { systemLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) }.getOrDefault(false),
            playServicesAvailable = playServicesStatus == ConnectionResult.SUCCESS,
            playServicesStatus = playServicesStatus,
            lastKnownStatus = lastKnownStatus,
            currentLocationStatus = currentLocationStatus,
            updatesStatus = updatesStatus,
            lastFailureReason = lastFailureReason,
            statusMessage = statusMessage,
            lastEvent = lastEvent,
            lastLatitude = _state.value.diagnostics.lastLatitude,
            lastLongitude = _state.value.diagnostics.lastLongitude,
            lastAccuracyMeters = _state.value.diagnostics.lastAccuracyMeters,
            lastFixElapsedRealtimeMs = _state.value.diagnostics.lastFixElapsedRealtimeMs,
        )
    }

    /**
     * Fills the last-fix fields from a location. elapsedRealtimeNanos is converted to milliseconds
     * and subtracted from the current elapsed realtime, which gives the fix's age. For example, a
     * fix stamped at 497,000,000,000 ns and read at 500,000 ms is 3,000 ms old.
     */
    private fun diagnosticsWithLocation(diagnostics: LocationDiagnostics, location: Location): LocationDiagnostics {
        return diagnostics.copy(
            lastLatitude = location.latitude,
            lastLongitude = location.longitude,
            lastAccuracyMeters = location.accuracy,
            lastFixElapsedRealtimeMs = SystemClock.elapsedRealtime() - (location.elapsedRealtimeNanos / 1_000_000L),
        )
    }

    /**
     * The text depends only on precision, and the COARSE_ONLY text reads as usable because
     * requests still go ahead with coarse permission.
     */
    private fun permissionMessage(diagnostics: LocationDiagnostics): String {
        return when (diagnostics.permissionPrecision) {
            PermissionPrecision.NONE -> "Location permission is missing. Allow precise or approximate location to load canvass households."
            PermissionPrecision.COARSE_ONLY -> "Approximate location is enabled. The app can bootstrap with this, but precise location may improve nearby matches."
            PermissionPrecision.FINE -> "Location permission granted."
        }
    }

    /**
     * The checks run in a fixed order and the first failing one wins. With Play services missing
     * and location off, only the Play services message is returned. The result becomes the status
     * message startUpdates writes when it begins.
     */
    private fun initialStatusMessage(): String {
        val diagnostics = buildDiagnostics()
        if (!diagnostics.playServicesAvailable) {
            return "Google Play services unavailable for fused location."
        }
        if (!diagnostics.systemLocationEnabled) {
            return "System Location is turned off."
        }
        if (diagnostics.permissionPrecision == PermissionPrecision.NONE) {
            return permissionMessage(diagnostics)
        }
        if (diagnostics.permissionPrecision == PermissionPrecision.COARSE_ONLY) {
            return "Approximate location granted. Bootstrapping canvass from coarse location."
        }
        return "Requesting device location."
    }

    /**
     * Precision reflects the permission held now, not the fix itself. With fine permission,
     * fromCurrent true and accuracy 15.7 m, the result is "fresh precise location acquired (15m
     * accuracy)."
     */
    private fun locationMessage(location: Location, fromCurrent: Boolean): String {
        val source = if (fromCurrent) "fresh" else "cached"
        val precision = if (hasFineLocationPermission) "precise" else "approximate"
        return "$source $precision location acquired (${location.accuracy.toInt()}m accuracy)."
    }

    /**
     * Logs flags and step statuses only. Coordinates, messages and failure text are left out, and
     * the failure reason is reduced to whether one exists.
     */
    private fun logDiagnostics(event: String, diagnostics: LocationDiagnostics) {
        MobileLog.i(
            TAG,
            "location_diagnostics",
            mapOf(
                "event_name" to event,
                "permission_precision" to diagnostics.permissionPrecision.name.lowercase(),
                "has_fine_permission" to diagnostics.hasFinePermission,
                "has_coarse_permission" to diagnostics.hasCoarsePermission,
                "system_location_enabled" to diagnostics.systemLocationEnabled,
                "gps_enabled" to diagnostics.gpsProviderEnabled,
                "network_enabled" to diagnostics.networkProviderEnabled,
                "play_services_available" to diagnostics.playServicesAvailable,
                "last_known_status" to diagnostics.lastKnownStatus.name.lowercase(),
                "current_location_status" to diagnostics.currentLocationStatus.name.lowercase(),
                "updates_status" to diagnostics.updatesStatus.name.lowercase(),
                "has_failure_reason" to (diagnostics.lastFailureReason != null),
            )
        )
    }

    /**
     * Logs the fix's accuracy, provider and age, but not its latitude or longitude. has_location
     * is fixed as true because every caller passes a non-null location.
     */
    private fun logLocationEvent(event: String, location: Location, diagnostics: LocationDiagnostics) {
        MobileLog.i(
            TAG,
            "location_event",
            mapOf(
                "event_name" to event,
                "has_location" to true,
                "accuracy_meters" to location.accuracy,
                "provider" to location.provider,
                "elapsed_ms_since_fix" to diagnostics.lastFixElapsedRealtimeMs,
                "permission_precision" to diagnostics.permissionPrecision.name.lowercase(),
                "last_known_status" to diagnostics.lastKnownStatus.name.lowercase(),
                "current_location_status" to diagnostics.currentLocationStatus.name.lowercase(),
                "updates_status" to diagnostics.updatesStatus.name.lowercase(),
            )
        )
    }

    /**
     * TAG labels every MobileLog entry here. The timeout bounds only the fresh-fix request made in
     * startUpdates.
     */
    companion object {
        private const val TAG = "CanvassLocation"
        private const val CURRENT_LOCATION_TIMEOUT_MS = 12_000L
    }
}
