/*
 * Wraps the vehicle-tracking web service's HTTP actions in one shared Volley queue and turns each
 * JSON reply into model objects. Each request method builds a query URL from the base address,
 * WS_PATH and its arguments, logs it, and passes it to addHttpRequestGet or addHttpRequestPost.
 * Those queue a StringRequest and return a Callback<String> that Volley's listeners resolve or
 * reject. The method chains on that callback and settles its own typed Callback: it resolves it
 * from the parsed reply, or rejects it with the network error or, for most actions, the server's
 * "text" message. init must run before any request, since every path ends at the lateinit
 * requestQueue.
 */
package v3.smarttech.fms4.user.helper

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import v3.smarttech.fms4.user.model.Connection
import v3.smarttech.fms4.user.model.DashboardOverview
import v3.smarttech.fms4.user.model.GpsSignal
import v3.smarttech.fms4.user.model.GroupAsset
import v3.smarttech.fms4.user.model.Ignition
import v3.smarttech.fms4.user.model.Speed
import v3.smarttech.fms4.user.model.TrackHistory
import v3.smarttech.fms4.user.model.Trip
import v3.smarttech.fms4.user.model.User
import v3.smarttech.fms4.user.model.Vehicle
import v3.smarttech.fms4.user.model.VehicleSelection
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Has no instance state; every member sits in the companion, so callers use the class name
 * directly, as in WebserviceHandler.login(...).
 */
class WebserviceHandler {

    companion object {

        /**
         * Set only by init; any request made before init reaches this unset lateinit property and
         * fails inside addHttpRequest.
         */
        private lateinit var requestQueue: RequestQueue
        private const val TAG = "FMS4.WebserviceHandler"
        // The system property fms4.ws.url, where set, points the app at another address of the web service.
        private val WS_IP: String get() = System.getProperty("fms4.ws.url", "https://tracking.example/")
        private const val WS_PATH = "FMS4/FMSUserAppController"

        /**
         * Builds and starts the queue; calling it again replaces the reference with a fresh queue.
         */
        fun init(context: Context) {
            // Volley's disk cache lives in the app's cache directory, and HurlStack performs the
            // transfers over HttpURLConnection.
            requestQueue = RequestQueue(DiskBasedCache(context.cacheDir), BasicNetwork(HurlStack()))
            // start() launches the cache and network dispatcher threads; requests added before it
            // would wait in the queue and never run.
            requestQueue.start()
        }

        /**
         * The Callback is returned at once and settles later, when Volley delivers the reply or
         * the error.
         */
        fun login(username: String, password: String, firebaseToken: String): Callback<User> {
            val promise = Callback<User>()
            // URLEncoder uses form encoding, so a username such as "a b@c" is sent as "a+b%40c".
            var url = WS_IP + WS_PATH + "?action=login&username=" + URLEncoder.encode(username, "UTF-8")
            if (firebaseToken.isNotEmpty()) {
                // The device parameters are added only when a token is present, and the token is
                // appended as given.
                url += "&deviceOsId=1&deviceId=$firebaseToken"
            }
            // The password travels in the POST body, so neither the address nor the log holds it
            Log.d(TAG, "login url: $url")
            addHttpRequestPost(LOGIN_TAG, url, mapOf("password" to password))
                    .onSuccess { result ->
                        Log.d(TAG, "login response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        // Every reply is read as an envelope: a boolean "result", the payload
                        // under "data" on success, and a message under "text" on refusal.
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            // Only the first element of data.user becomes the User; any further
                            // elements are ignored.
                            val userJson = jsonResult.asJsonObject["data"].asJsonObject["user"].asJsonArray[0]
                            val user = Gson().fromJson(userJson, User::class.java)
                            promise.resolve(user)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            // A refusal from the server is rejected with its own text, so callers
                            // see the same exception type for it as for a failed transfer.
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        /**
         * Only the calendar day of each bound reaches the server, because the format drops the
         * time of day.
         */
        fun getVehicleDetails(userId: Int, vehicleId: Int, dateRangeFrom: Date, dateRangeTo: Date): Callback<Vehicle> {
            val promise = Callback<Vehicle>()
            // Locale.US keeps the digits ASCII whatever the device locale is; a date formats as
            // eight digits, year, month and day.
            val dayFormatUS = SimpleDateFormat("yyyyMMdd", Locale.US)
            // The To bound comes before From in the query, and both are formatted in the device's
            // default time zone.
            var url = WS_IP + WS_PATH + "?action=Getvehicledetails&user_id=$userId&vehicle_id=$vehicleId&To=" + dayFormatUS.format(dateRangeTo) + "&From=" + dayFormatUS.format(dateRangeFrom)
            Log.d(TAG, "url: $url")

            addHttpRequestGet(LOGIN_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            val vehicleDetailsJson = jsonResult.asJsonObject["data"].asJsonObject["user"].asJsonArray[0]
                            val vehicle = Gson().fromJson(vehicleDetailsJson, Vehicle::class.java)
                            promise.resolve(vehicle)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        Log.d(TAG, "exception: ${error.message}")
                        promise.reject(error)
                    }
            return promise
        }

        /**
         * Both bounds are widened to cover whole days before they are sent, so any times of day
         * the caller passes are ignored.
         */
        fun getTrips(userId: Int, vehicleId: Int, dateRangeFrom: Date, dateRangeTo: Date): Callback<List<Trip>> {
            val fromCalendar = Calendar.getInstance()
            fromCalendar.time = dateRangeFrom
            // Clearing hour, minute and second moves a from-time of 14:30:10 to 00:00:00 on the
            // same day; milliseconds stay but never reach the string.
            fromCalendar[Calendar.HOUR_OF_DAY] = 0
            fromCalendar[Calendar.MINUTE] = 0
            fromCalendar[Calendar.SECOND] = 0

            val toCalendar = Calendar.getInstance()
            toCalendar.time = dateRangeTo
            // A to-time of 09:05:00 becomes 23:59:59 on the same day, so trips on the last day are
            // included.
            toCalendar[Calendar.HOUR_OF_DAY] = 23
            toCalendar[Calendar.MINUTE] = 59
            toCalendar[Calendar.SECOND] = 59

            val promise = Callback<List<Trip>>()
            // Fourteen digits per bound, so the end of a day formats as the date followed by
            // 235959.
            val dayFormatUS = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            val url = WS_IP + WS_PATH + "?action=gettripreport&vehicle_id=$vehicleId&user_id=$userId&from=" + dayFormatUS.format(fromCalendar.time) + "&To=" + dayFormatUS.format(toCalendar.time)
            Log.d(TAG, "url: $url")
            addHttpRequestGet(LOGIN_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            // The array key contains a space and must match the reply exactly; a
                            // missing key makes the accessor throw instead of rejecting.
                            val tripsJson = jsonResult.asJsonObject["data"].asJsonObject["trip reports"].asJsonArray
                            // Gson fills an array that is then wrapped as a List; an empty JSON
                            // array gives an empty list, which still resolves.
                            val trips = Gson().fromJson(tripsJson, Array<Trip>::class.java).toList()
                            promise.resolve(trips)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        fun getTripDetails(tripId: Int): Callback<Trip> {
            val promise = Callback<Trip>()
            val url = WS_IP + WS_PATH + "?action=gettripdetails&trip_id=$tripId"
            Log.d(TAG, "url: $url")
            addHttpRequestGet(LOGIN_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            // Only the first entry of data.trips is returned, even though the
                            // server sends an array.
                            val tripJson = jsonResult.asJsonObject["data"].asJsonObject["trips"].asJsonArray[0]
                            val trip = Gson().fromJson(tripJson, Trip::class.java)
                            promise.resolve(trip)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        /**
         * Uses the same whole-day widening as getTrips, but the query carries no user id.
         */
        fun getTrackHistory(vehicleId: Int, dateRangeFrom: Date, dateRangeTo: Date): Callback<List<TrackHistory>> {
            val fromCalendar = Calendar.getInstance()
            fromCalendar.time = dateRangeFrom
            fromCalendar[Calendar.HOUR_OF_DAY] = 0
            fromCalendar[Calendar.MINUTE] = 0
            fromCalendar[Calendar.SECOND] = 0

            val toCalendar = Calendar.getInstance()
            toCalendar.time = dateRangeTo
            toCalendar[Calendar.HOUR_OF_DAY] = 23
            toCalendar[Calendar.MINUTE] = 59
            toCalendar[Calendar.SECOND] = 59

            val promise = Callback<List<TrackHistory>>()
            val dayFormatUS = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            // The bounds go as From and To with the same fourteen-digit format as the trip report.
            val url = WS_IP + WS_PATH + "?action=gettrackhistory&vehicle_id=$vehicleId&From=" + dayFormatUS.format(fromCalendar.time) + "&To=" + dayFormatUS.format(toCalendar.time)
            Log.d(TAG, "url: $url")
            addHttpRequestGet(LOGIN_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            val trackHistoryJson = jsonResult.asJsonObject["data"].asJsonObject["track_history"].asJsonArray
                            val trackHistories = Gson().fromJson(trackHistoryJson, Array<TrackHistory>::class.java).toList()
                            promise.resolve(trackHistories)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        /**
         * Resolves with every entry of data.vehicle_list, in server order.
         */
        fun getVehicleSelection(userId: Int): Callback<List<VehicleSelection>> {
            val promise = Callback<List<VehicleSelection>>()
            val url = WS_IP + WS_PATH + "?action=getvehicleselection&user_id=$userId"
            Log.d(TAG, "url: $url")
            addHttpRequestGet(LOGIN_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            val vehicleSelectionJson = jsonResult.asJsonObject["data"].asJsonObject["vehicle_list"].asJsonArray
                            val vehicleSelection = Gson().fromJson(vehicleSelectionJson, Array<VehicleSelection>::class.java).toList()
                            promise.resolve(vehicleSelection)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        fun getVehicleLastLocationSelection(userId: Int): Callback<List<GroupAsset>> {
            val promise = Callback<List<GroupAsset>>()
            val url = WS_IP + WS_PATH + "?action=getlastlocationselection&user_id=$userId"
            Log.d(TAG, "url: $url")
            // Unlike the neighbouring lookups, this request is queued under MAP_TAG.
            addHttpRequestGet(MAP_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            // The key carries a trailing underscore and must match the reply
                            // exactly.
                            val vehicleSelectionJson = jsonResult.asJsonObject["data"].asJsonObject["group_asset_list_"].asJsonArray
                            val vehicleSelection = Gson().fromJson(vehicleSelectionJson, Array<GroupAsset>::class.java).toList()
                            promise.resolve(vehicleSelection)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        fun getDashboardOverviewInformation(userId: Int, vehicleIds: ArrayList<Int>): Callback<DashboardOverview> {
            val promise = Callback<DashboardOverview>()
            // The ids are joined with bare commas, so a list of 12 and 7 is sent as assetIds=12,7.
            val url = WS_IP + WS_PATH + "?action=dashboardoverview&assetIds=" + vehicleIds.joinToString(",") + "&userId=$userId"
            Log.d(TAG, "url: $url")
            addHttpRequestGet(LOGIN_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        if (response) {
                            // Starts with all four sections null and fills each from its own key
                            // under data.
                            val dashboardOverview = DashboardOverview(null, null, null, null)
                            val gpsSignalJson = jsonResult.asJsonObject["data"].asJsonObject["gps_signal"]
                            // Each section is parsed on its own, so one reply can fill GpsSignal,
                            // Connection, Ignition and Speed in turn.
                            dashboardOverview.gpsSignal = Gson().fromJson(gpsSignalJson, GpsSignal::class.java)

                            val connectionJson = jsonResult.asJsonObject["data"].asJsonObject["connection"]
                            dashboardOverview.connection = Gson().fromJson(connectionJson, Connection::class.java)

                            val ignitionJson = jsonResult.asJsonObject["data"].asJsonObject["ignition"]
                            dashboardOverview.ignition = Gson().fromJson(ignitionJson, Ignition::class.java)

                            val speedJson = jsonResult.asJsonObject["data"].asJsonObject["speed"]
                            dashboardOverview.speed = Gson().fromJson(speedJson, Speed::class.java)

                            promise.resolve(dashboardOverview)
                        } else {
                            val message = jsonResult.asJsonObject["text"].asString
                            promise.reject(HttpRequestException(message))
                        }
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        /**
         * Unlike the lookups, a false result resolves with false rather than rejecting, and the
         * server's text is not read; only transport errors reject.
         */
        fun immobilise(assetId: Int, driverId: Int): Callback<Boolean> {
            val promise = Callback<Boolean>()
            // The query also carries type=system, which the lookup actions do not send.
            val url = "${WS_IP+WS_PATH}?type=system&action=immobilise&assetId=$assetId&driverId=$driverId"
            Log.d(TAG, "immobilise url: $url")
            addHttpRequestGet(MAP_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "immobilise response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        // The caller receives the server's result flag itself, so it must check
                        // for false.
                        promise.resolve(response)
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        /**
         * Mirrors immobilise with action=mobilise: a false result resolves, and only transport
         * errors reject.
         */
        fun mobilise(assetId: Int, driverId: Int): Callback<Boolean> {
            val promise = Callback<Boolean>()
            val url = "${WS_IP+WS_PATH}?type=system&action=mobilise&assetId=$assetId&driverId=$driverId"
            Log.d(TAG, "mobilise url: $url")

            addHttpRequestGet(MAP_TAG, url)
                    .onSuccess { result ->
                        Log.d(TAG, "mobilise response: $result")
                        val jsonResult = JsonParser.parseString(result)
                        val response = jsonResult.asJsonObject["result"].asBoolean
                        promise.resolve(response)
                    }
                    .onFailure { error ->
                        promise.reject(error)
                    }
            return promise
        }

        /**
         * GET requests pass no parameters, so everything the server needs must already be in the
         * URL.
         */
        private fun addHttpRequestGet(tag: String, url: String): Callback<String> = addHttpRequest(tag, Request.Method.GET, url, null)

        /**
         * POST is used only by login, which keeps the password out of the query string.
         */
        private fun addHttpRequestPost(tag: String, url: String, params: Map<String, String>): Callback<String> =
            addHttpRequest(tag, Request.Method.POST, url, params)

        /** Queues a request of [method]; [params], where given, are sent as its form body. */
        private fun addHttpRequest(tag: String, method: Int, url: String, params: Map<String, String>?): Callback<String> {
            // This callback is what Volley's listeners settle; the public methods chain onto it
            // and never see the StringRequest.
            val promise = Callback<String>()
            return try {
                // Volley's two-argument RequestQueue delivers to the main thread, so these
                // listeners, and the parsing chained after them, run there.
                val responseHandler = Response.Listener<String> { result ->
                    promise.resolve(result)
                }
                val responseErrorHandler = Response.ErrorListener { error ->
                    promise.reject(error)
                }

                // The anonymous subclass is needed only to override getParams.
                val stringRequest = object : StringRequest(method, url, responseHandler, responseErrorHandler) {
                    // Volley reads getParams only when building a body for POST, PUT or PATCH, so
                    // for GET the null is never used. For POST the map is form-encoded into the
                    // body.
                    override fun getParams(): Map<String, String>? = params
                }
                // Sets a 60 000 ms timeout with zero retries and a backoff multiplier of 1, so a
                // slow reply fails once after a minute and is never re-sent.
                stringRequest.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
                // The tag is the key that Volley's cancelAll(tag) matches, so requests queued
                // under one tag can be dropped together.
                stringRequest.tag = tag
                // The request runs on Volley's dispatcher threads; this method returns before any
                // reply arrives.
                requestQueue.add(stringRequest)
                promise
            } catch (e: Exception) {
                throw HttpRequestException(e.localizedMessage)
            }
        }

    }


}
