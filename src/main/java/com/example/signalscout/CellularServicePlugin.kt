/*
 * A Flutter plugin that answers calls on the "cellular_service" method channel with Android
 * telephony and last-known location data. onAttachedToEngine must run first because it fills the
 * lateinit fields that every handler reads. onMethodCall picks a handler by method name, and each
 * handler replies once through its Result, either with success or with an error code. The three
 * data handlers share one pattern: check permissions, put location keys in a map only when a fix
 * exists, add operator strings, then read a CellInfo through helpers that turn each subtype into
 * an id, type, frequency number, channel and estimated dBm, with fixed fallback values when
 * nothing is available.
 */
package com.example.signalscout

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class CellularServicePlugin: FlutterPlugin, MethodCallHandler {
    /**
     * These four fields are set only in onAttachedToEngine, so a call that arrives before
     * attachment would throw UninitializedPropertyAccessException rather than return an error.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var telephonyManager: TelephonyManager
    private lateinit var locationManager: LocationManager

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must create its MethodChannel with this same name, or its calls never
        // reach this handler.
        channel = MethodChannel(binding.binaryMessenger, "cellular_service")
        channel.setMethodCallHandler(this)
        // The application context is used for all permission checks and system service lookups, so
        // no Activity is needed.
        context = binding.applicationContext
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Every branch ends in exactly one reply; an unlisted method name gets notImplemented, which
     * Flutter reports as a MissingPluginException on the Dart side.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getCurrentCellularNetwork" -> getCurrentCellularNetwork(result)
            "getNearbyCellularTowers" -> getNearbyCellularTowers(result)
            "getCellularNetworkDetails" -> getCellularNetworkDetails(result)
            "isCellularScanningAvailable" -> isCellularScanningAvailable(result)
            "getCellularPermissionsStatus" -> getCellularPermissionsStatus(result)
            else -> result.notImplemented()
        }
    }

    private fun getCurrentCellularNetwork(result: Result) {
        // All three permissions must be granted; if any one is missing, the caller gets the
        // PERMISSION_DENIED code and nothing is read.
        if (!checkPermissions()) {
            result.error("PERMISSION_DENIED", "Required permissions not granted", null)
            return
        }

        try {
            Log.d("CellularServicePlugin", "getCurrentCellularNetwork: Starting cellular network scan")
            
            // The map holds only non-null values. Latitude, longitude, altitude and accuracy are
            // left out entirely, not set to null, when no fix exists, so a reader must treat those
            // keys as optional.
            val networkInfo = mutableMapOf<String, Any>()
            
            // Get current location
            val location = getCurrentLocation()
            if (location != null) {
                networkInfo["latitude"] = location.latitude
                networkInfo["longitude"] = location.longitude
                networkInfo["altitude"] = location.altitude
                networkInfo["accuracy"] = location.accuracy
                Log.d("CellularServicePlugin", "getCurrentCellularNetwork: Location obtained: ${location.latitude}, ${location.longitude}")
            } else {
                Log.d("CellularServicePlugin", "getCurrentCellularNetwork: No location available")
            }

            // Get network information
            val networkOperator = telephonyManager.networkOperator
            val networkOperatorName = telephonyManager.networkOperatorName
            val simOperator = telephonyManager.simOperator
            val simOperatorName = telephonyManager.simOperatorName

            Log.d("CellularServicePlugin", "getCurrentCellularNetwork: Network operator: $networkOperator, name: $networkOperatorName")
            Log.d("CellularServicePlugin", "getCurrentCellularNetwork: SIM operator: $simOperator, name: $simOperatorName")

            // The ?: replaces only null, so an empty operator name from TelephonyManager is passed
            // through as an empty string.
            networkInfo["networkName"] = networkOperatorName ?: "Unknown Network"
            networkInfo["carrier"] = simOperatorName ?: "Unknown Carrier"
            networkInfo["countryCode"] = getCountryCode(networkOperator, simOperator)

            // Get current cell info
            val cellInfo = getCurrentCellInfo()
            // getCurrentCellInfo returns the first registered entry, and it gives null both when
            // the list has no registered cell and when an exception is caught.
            if (cellInfo != null) {
                Log.d("CellularServicePlugin", "getCurrentCellularNetwork: Cell info obtained: ${cellInfo.javaClass.simpleName}")
                
                networkInfo["cellId"] = getCellId(cellInfo)
                networkInfo["networkType"] = getNetworkType(cellInfo)
                networkInfo["frequency"] = getFrequency(cellInfo)
                // getChannel returns null for unknown types or UNAVAILABLE values, and the map
                // cannot hold null, so 0 is stored instead.
                networkInfo["channel"] = getChannel(cellInfo) ?: 0
                networkInfo["signalStrength"] = getSignalStrength(cellInfo)
            } else {
                Log.d("CellularServicePlugin", "getCurrentCellularNetwork: No cell info available")
                // Fallback to basic network info
                networkInfo["cellId"] = "00000000"
                networkInfo["networkType"] = "LTE" // Default to LTE
                networkInfo["frequency"] = 2100
                networkInfo["channel"] = 0
                networkInfo["signalStrength"] = -50
            }

            Log.d("CellularServicePlugin", "getCurrentCellularNetwork: Returning network info: $networkInfo")
            result.success(networkInfo)
        } catch (e: Exception) {
            // Any exception thrown while building the map, including a SecurityException from
            // TelephonyManager, is turned into an ERROR reply, so the Dart future still completes.
            Log.e("CellularServicePlugin", "getCurrentCellularNetwork: Error: ${e.message}", e)
            result.error("ERROR", "Failed to get current cellular network: ${e.message}", null)
        }
    }

    private fun getNearbyCellularTowers(result: Result) {
        if (!checkPermissions()) {
            result.error("PERMISSION_DENIED", "Required permissions not granted", null)
            return
        }

        try {
            val towers = mutableListOf<Map<String, Any>>()
            // allCellInfo lists the serving cell and any neighbouring cells the modem reports; a
            // null list leaves towers empty, and success is then sent with an empty list.
            val allCellInfo = telephonyManager.allCellInfo
            
            // getCurrentLocation runs again for each entry, so a list of N cells makes N
            // last-known-location lookups, and every tower shares the device position instead of a
            // tower position.
            allCellInfo?.forEach { cellInfo ->
                val tower = mutableMapOf<String, Any>()
                
                // Each entry carries the device's current location
                val location = getCurrentLocation()
                if (location != null) {
                    tower["latitude"] = location.latitude
                    tower["longitude"] = location.longitude
                    tower["altitude"] = location.altitude
                    tower["accuracy"] = location.accuracy
                }

                tower["cellId"] = getCellId(cellInfo)
                tower["networkType"] = getNetworkType(cellInfo)
                tower["frequency"] = getFrequency(cellInfo)
                tower["channel"] = getChannel(cellInfo) ?: 0
                tower["signalStrength"] = getSignalStrength(cellInfo)
                // The operator name, carrier and country code come from the registered network and
                // SIM, so neighbour cells of other operators are labelled the same way.
                tower["networkName"] = telephonyManager.networkOperatorName ?: "Unknown Network"
                tower["carrier"] = telephonyManager.simOperatorName ?: "Unknown Carrier"
                tower["countryCode"] = getCountryCode(telephonyManager.networkOperator, telephonyManager.simOperator)

                towers.add(tower)
            }

            result.success(towers)
        } catch (e: Exception) {
            result.error("ERROR", "Failed to get nearby cellular towers: ${e.message}", null)
        }
    }

    private fun getCellularNetworkDetails(result: Result) {
        if (!checkPermissions()) {
            result.error("PERMISSION_DENIED", "Required permissions not granted", null)
            return
        }

        try {
            val details = mutableMapOf<String, Any>()
            
            // Get current location
            val location = getCurrentLocation()
            if (location != null) {
                details["latitude"] = location.latitude
                details["longitude"] = location.longitude
                details["altitude"] = location.altitude
                details["accuracy"] = location.accuracy
            }

            // Get network details
            details["networkName"] = telephonyManager.networkOperatorName ?: "Unknown Network"
            details["carrier"] = telephonyManager.simOperatorName ?: "Unknown Carrier"
            details["countryCode"] = getCountryCode(telephonyManager.networkOperator, telephonyManager.simOperator)
            
            // Get network type from the data network type
            details["networkType"] = when (telephonyManager.dataNetworkType) {
                TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_EVDO_B -> "3G"
                TelephonyManager.NETWORK_TYPE_GSM,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT -> "2G"
                else -> "Unknown"
            }

            // Get current cell info
            val cellInfo = getCurrentCellInfo()
            // networkType is not overwritten here, so the data-network classification above stays
            // in the reply even when a cell is found.
            if (cellInfo != null) {
                details["cellId"] = getCellId(cellInfo)
                details["frequency"] = getFrequency(cellInfo)
                details["channel"] = getChannel(cellInfo) ?: 0
                details["signalStrength"] = getSignalStrength(cellInfo)
            } else {
                // Fallback values
                details["cellId"] = "00000000"
                details["frequency"] = 2100
                details["channel"] = 0
                details["signalStrength"] = -50
            }

            result.success(details)
        } catch (e: Exception) {
            result.error("ERROR", "Failed to get cellular network details: ${e.message}", null)
        }
    }

    private fun isCellularScanningAvailable(result: Result) {
        // Availability here depends only on the permission check; phoneType is read for the log
        // line and does not affect the answer.
        val hasPermissions = checkPermissions()
        val phoneType = telephonyManager.phoneType
        Log.d("CellularServicePlugin", "isCellularScanningAvailable: permissionsOk=$hasPermissions, phoneType=$phoneType, available=$hasPermissions")
        
        result.success(hasPermissions)
    }

    private fun getCellularPermissionsStatus(result: Result) {
        val status = mutableMapOf<String, Any>()
        // Each permission is reported separately and nothing is gated, so this call still works
        // when permissions are denied, and the Dart side can use it to find which grant is
        // missing.
        status["phoneState"] = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        status["location"] = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        status["networkState"] = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
        
        result.success(status)
    }

    private fun checkPermissions(): Boolean {
        val phoneStatePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        val locationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val networkStatePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
        
        // The same three checks appear in getCellularPermissionsStatus; the two must be kept in
        // step if the required set changes.
        val allGranted = phoneStatePermission && locationPermission && networkStatePermission
        Log.d("CellularServicePlugin", "checkPermissions: phoneState=$phoneStatePermission, location=$locationPermission, networkState=$networkStatePermission, allGranted=$allGranted")
        
        return allGranted
    }

    private fun getCurrentLocation(): Location? {
        // This check comes first because getLastKnownLocation throws SecurityException without the
        // grant; an early null lets callers simply omit the location keys.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        // Only cached fixes are read, with GPS first and the network provider second, and no new
        // fix is requested, so the result can be old or null even with permission granted.
        return try {
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the first registered entry of allCellInfo, the serving cell. A null list, a list with
     * no registered entry, a missing fine-location grant or any exception all give null, and
     * callers then use their fallback values.
     */
    private fun getCurrentCellInfo(): CellInfo? {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        return try {
            telephonyManager.allCellInfo?.firstOrNull { it.isRegistered }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The id is returned as a decimal string. A cell type not listed here, or a cell whose id
     * Android reports as UNAVAILABLE, gets the same "00000000" value used when no cell info exists.
     */
    private fun getCellId(cellInfo: CellInfo): String {
        // The identity field is chosen per subtype; the branch order does not matter because the
        // subtypes are disjoint.
        val id = when (cellInfo) {
            is CellInfoLte -> cellInfo.cellIdentity.ci
            is CellInfoWcdma -> cellInfo.cellIdentity.cid
            is CellInfoGsm -> cellInfo.cellIdentity.cid
            is CellInfoCdma -> cellInfo.cellIdentity.basestationId
            else -> CellInfo.UNAVAILABLE
        }
        // For example, an LTE ci of 12345 gives "12345", and UNAVAILABLE (Integer.MAX_VALUE) gives
        // "00000000".
        return if (id == CellInfo.UNAVAILABLE) "00000000" else id.toString()
    }

    private fun getNetworkType(cellInfo: CellInfo): String {
        // CDMA and GSM both map to "2G", and no branch yields "5G" or "3G" for CDMA, so this
        // classification can differ from the dataNetworkType mapping in getCellularNetworkDetails.
        return when (cellInfo) {
            is CellInfoLte -> "LTE"
            is CellInfoWcdma -> "3G"
            is CellInfoGsm -> "2G"
            is CellInfoCdma -> "2G"
            else -> "Unknown"
        }
    }

    /**
     * For LTE, WCDMA and GSM the value returned is the raw EARFCN, UARFCN or ARFCN channel number
     * read from the cell identity, not a figure in MHz. An UNAVAILABLE number gets 2100, as an
     * unlisted type does.
     */
    private fun getFrequency(cellInfo: CellInfo): Int {
        return when (cellInfo) {
            is CellInfoLte -> cellInfo.cellIdentity.earfcn
            is CellInfoWcdma -> cellInfo.cellIdentity.uarfcn
            is CellInfoGsm -> cellInfo.cellIdentity.arfcn
            is CellInfoCdma -> 800 // CDMA doesn't have frequency in CellIdentity
            else -> 2100
        }.takeIf { it != CellInfo.UNAVAILABLE } ?: 2100
    }

    /**
     * Returns null for cell types not listed and for an UNAVAILABLE value. Every caller replaces
     * null with 0, so the maps never hold null.
     */
    private fun getChannel(cellInfo: CellInfo): Int? {
        // For CDMA the channel is the basestationId, the same number getCellId returns for that
        // cell.
        return when (cellInfo) {
            is CellInfoLte -> cellInfo.cellIdentity.pci
            is CellInfoWcdma -> cellInfo.cellIdentity.psc
            is CellInfoGsm -> cellInfo.cellIdentity.bsic
            is CellInfoCdma -> cellInfo.cellIdentity.basestationId
            else -> null
        }?.takeIf { it != CellInfo.UNAVAILABLE }
    }

    private fun getSignalStrength(cellInfo: CellInfo): Int {
        val signalStrength = cellInfo.cellSignalStrength
        // getLevel is a 0–4 bucket, so every subtype maps to one of five values: level 0 gives
        // -140, level 3 gives 3*20-140 = -80, and level 4 gives -60. The result is an estimate,
        // not the measured dBm.
        return when (signalStrength) {
            is CellSignalStrengthLte -> {
                signalStrength.level * 20 - 140 // Rough conversion from level to dBm
            }
            is CellSignalStrengthWcdma -> {
                signalStrength.level * 20 - 140 // Rough conversion from level to dBm
            }
            is CellSignalStrengthGsm -> {
                signalStrength.level * 20 - 140 // Rough conversion from level to dBm
            }
            is CellSignalStrengthCdma -> {
                signalStrength.level * 20 - 140 // Rough conversion from level to dBm
            }
            else -> -50 // Default value
        }
    }

    private fun getCountryCode(networkOperator: String?, simOperator: String?): String {
        // ?: skips only null, so a non-null networkOperator shorter than three characters gives
        // "US" without simOperator being consulted.
        val operator = networkOperator ?: simOperator ?: ""
        // The operator string starts with the three-digit mobile country code, so "310260" gives
        // "310". The result is that numeric code and not a letter country code, except for the
        // "US" fallback.
        return if (operator.length >= 3) operator.substring(0, 3) else "US"
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the cached managers and context stay set, and a later
        // attach replaces them.
        channel.setMethodCallHandler(null)
    }
}
