/*
 * Checks the replies of CellularServicePlugin on "cellular_service" under Robolectric, with the
 * plugin attached before each test. device() sets up the shadows: it grants the three permissions
 * and sets the cells, the operators and a GPS fix. call() then reads each reply, which works
 * because the stub messenger answers synchronously. Expected maps are operatorsAndFix plus the
 * values of one cell, so a change to any key fails the whole-map comparisons.
 */
package com.example.signalscout

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

@RunWith(RobolectricTestRunner::class)
class CellularServicePluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    private val plugin = CellularServicePlugin()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val permissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_NETWORK_STATE,
    )

    /**
     * A registered LTE cell with ci 12345, earfcn 1850 and pci 7, expected back as cellId,
     * frequency and channel. Its rsrp of -90 is expected as -80, which is level 3 under the level
     * * 20 - 140 rule (3 * 20 - 140 = -80).
     */
    private val lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(12345).setPci(7).setEarfcn(1850).build())
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build())
        .build()
    /**
     * A GSM cell with lac 1, cid 678, arfcn 900 and bsic 5. Its rssi of -100 comes back as -100,
     * which is level 2 (2 * 20 - 140).
     */
    private val gsm = CellInfoGsm(0, true, 0L, CellIdentityGsm(1, 678, 900, 5, "310", "260", null, null, emptyList()),
        CellSignalStrengthGsm(-100, 0, 0))
    private val lteValues = mapOf("cellId" to "12345", "frequency" to 1850, "channel" to 7, "signalStrength" to -80, "networkType" to "LTE")

    @Before
    fun attach() {
        plugin.onAttachedToEngine(binding)
    }

    /** The reply as the Dart side would see it: the value, "error CODE" or "notImplemented". */
    private fun call(method: String): Any? {
        // This sentinel stays if the handler calls none of the three callbacks.
        var reply: Any? = "no reply"
        messenger.send("cellular_service", MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    @Suppress("UNCHECKED_CAST")
    private fun map(method: String) = call(method) as Map<String, Any>

    private fun device(vararg cells: CellInfo) {
        // Grants come first, because a data call returns PERMISSION_DENIED if any of the three
        // grants is missing.
        shadowOf(app).grantPermissions(*permissions)
        telephony.setAllCellInfo(cells.toList())
        // The first three digits, 310, are expected as countryCode.
        telephony.setNetworkOperator("310260")
        telephony.setNetworkOperatorName("T-Mobile")
        telephony.setSimOperator("23415")
        telephony.setSimOperatorName("Vodafone")
        // These values repeat in operatorsAndFix. accuracy is a Float, so the expectation must be
        // 5f, not 5.0, for the maps to be equal.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.5; longitude = -122.25; altitude = 30.0; accuracy = 5f
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /**
     * networkName comes from the network operator name and carrier from the SIM operator name.
     */
    private val operatorsAndFix = mapOf(
        "networkName" to "T-Mobile", "carrier" to "Vodafone", "countryCode" to "310",
        "latitude" to 47.5, "longitude" to -122.25, "altitude" to 30.0, "accuracy" to 5f,
    )

    @Test
    fun attachRegistersTheHandlerAndDetachRemovesIt() {
        // No grants are given yet, so a false reply shows that the attached handler answers.
        assertEquals(false, call("isCellularScanningAvailable"))
        plugin.onDetachedFromEngine(binding)
        assertEquals("notImplemented", call("isCellularScanningAvailable"))
    }

    @Test
    fun currentNetworkComesFromTheServingCellOperatorsAndFix() {
        device(lte)
        assertEquals(operatorsAndFix + lteValues, map("getCurrentCellularNetwork"))
    }

    @Test
    fun nearbyTowersGiveOneMapPerCell() {
        // The third cell is an LTE cell with nothing set. The towers keep the order of the cell
        // list, and each one carries the operator and fix keys.
        device(lte, gsm, CellInfoLteBuilder.newBuilder().build())
        val towers = call("getNearbyCellularTowers") as List<*>
        assertEquals(3, towers.size)
        assertEquals(operatorsAndFix + lteValues, towers[0])
        assertEquals("678", (towers[1] as Map<*, *>)["cellId"])
        // A neighbour without identity gets the unknown values, not Android's UNAVAILABLE.
        val unknown = mapOf("cellId" to "00000000", "frequency" to 2100, "channel" to 0)
        // Only these keys are compared, because the signal and network type of an empty cell are
        // not pinned here.
        assertEquals(unknown, (towers[2] as Map<*, *>).filterKeys { it in unknown })
    }

    @Test
    fun detailsTakeNetworkTypeFromTheDataNetworkType() {
        device(lte)
        // Without this call, details report networkType "Unknown", as the no-cell test expects.
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        assertEquals(operatorsAndFix + lteValues, map("getCellularNetworkDetails"))
        for ((type, name) in listOf(
            TelephonyManager.NETWORK_TYPE_NR to "5G",
            TelephonyManager.NETWORK_TYPE_HSPA to "3G",
            TelephonyManager.NETWORK_TYPE_EDGE to "2G",
            TelephonyManager.NETWORK_TYPE_IWLAN to "Unknown",
        )) {
            telephony.setDataNetworkType(type)
            assertEquals(name, map("getCellularNetworkDetails")["networkType"])
        }
    }

    @Test
    fun scanningIsAvailableWithAllGrants() {
        shadowOf(app).grantPermissions(*permissions)
        assertEquals(true, call("isCellularScanningAvailable"))
    }

    @Test
    fun permissionsStatusReportsEachGrant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // phoneState, location and networkState follow READ_PHONE_STATE, ACCESS_FINE_LOCATION and
        // ACCESS_NETWORK_STATE.
        assertEquals(mapOf("phoneState" to false, "location" to true, "networkState" to false),
            call("getCellularPermissionsStatus"))
    }

    @Test
    fun unlistedMethodIsNotImplemented() {
        assertEquals("notImplemented", call("scanWifi"))
    }

    @Test
    fun oneMissingGrantDeniesEveryDataCall() {
        device(lte)
        // The cells are set, so the error comes from the permission check alone.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        for (method in listOf("getCurrentCellularNetwork", "getNearbyCellularTowers", "getCellularNetworkDetails")) {
            assertEquals("error PERMISSION_DENIED", call(method))
        }
        assertEquals(false, call("isCellularScanningAvailable"))
    }

    @Test
    fun noCellInfoGivesFallbackValuesAndNoTowers() {
        device()
        // The same values stand for a neighbour with no identity and for an NR cell.
        val fallback = mapOf("cellId" to "00000000", "frequency" to 2100, "channel" to 0, "signalStrength" to -50)
        // The current network says LTE with no cell, while details say Unknown because the data
        // network type is not set.
        assertEquals(operatorsAndFix + fallback + ("networkType" to "LTE"), map("getCurrentCellularNetwork"))
        assertEquals(operatorsAndFix + fallback + ("networkType" to "Unknown"), map("getCellularNetworkDetails"))
        assertEquals(emptyList<Any>(), call("getNearbyCellularTowers"))
    }

    @Test
    fun noFixLeavesOutTheLocationKeys() {
        device(lte)
        // Without a fix, all four location keys are left out rather than sent as null.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        assertEquals(setOf("networkName", "carrier", "countryCode", "cellId", "networkType", "frequency", "channel", "signalStrength"),
            map("getCurrentCellularNetwork").keys)
    }

    /** Each type's own id, frequency and channel; signal is level * 20 - 140. */
    @Test
    fun eachCellTypeGivesItsOwnValues() {
        // WCDMA gives cid 4321, uarfcn 10700 as frequency and psc 300 as channel, and its -60 is
        // level 4. CDMA gives a fixed 800 as frequency and base station id 55 as both cellId and
        // channel, and its default strength is level 0. NR gets the no-cell values and Unknown.
        val cells = listOf(
            CellInfoWcdma(0, true, 0L, CellIdentityWcdma(1, 4321, 300, 10700, "310", "260", null, null, emptyList(), null),
                CellSignalStrengthWcdma(-70, 0, Int.MAX_VALUE, Int.MAX_VALUE))
                to mapOf("cellId" to "4321", "networkType" to "3G", "frequency" to 10700, "channel" to 300, "signalStrength" to -60),
            gsm to mapOf("cellId" to "678", "networkType" to "2G", "frequency" to 900, "channel" to 5, "signalStrength" to -100),
            CellInfoCdma(0, true, 0L, CellIdentityCdma(1, 2, 55, Int.MAX_VALUE, Int.MAX_VALUE, null, null),
                CellSignalStrengthCdma())
                to mapOf("cellId" to "55", "networkType" to "2G", "frequency" to 800, "channel" to 55, "signalStrength" to -140),
            CellInfoNr(0, true, 0L, CellIdentityNr(), CellSignalStrengthNr())
                to mapOf("cellId" to "00000000", "networkType" to "Unknown", "frequency" to 2100, "channel" to 0, "signalStrength" to -50),
        )
        for ((cell, values) in cells) {
            // device() replaces the cell list on each pass, so only one cell is served at a time.
            device(cell)
            assertEquals(values, map("getCurrentCellularNetwork").filterKeys { it in values })
        }
    }

    @Test
    fun countryCodeIsTheMccOfNetworkThenSimOperator() {
        device()
        // With no network operator, countryCode falls back to the MCC of the SIM operator, 23415.
        telephony.setNetworkOperator(null)
        assertEquals("234", map("getCellularNetworkDetails")["countryCode"])
        // A two-digit network operator is expected to give "US", not the SIM's 234.
        telephony.setNetworkOperator("31")
        assertEquals("US", map("getCellularNetworkDetails")["countryCode"])
    }
}
