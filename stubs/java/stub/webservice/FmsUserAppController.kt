// Stand-in for the tracking web service (FMS4/FMSUserAppController), a server that commands vehicles and
// can't be had here: a small HTTP server on loopback that answers every action the app's WebserviceHandler
// sends, in the JSON shapes its parsers read, from a data file of users, groups, vehicles, trips and track
// points (stubs/data/fms4-data.json is one). Answers are filtered by the request's user, vehicles and dates,
// and computed where they are summaries; a wrong password, an unknown id or an empty result answers result
// false with a text.
package stub.webservice

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FmsUserAppController(dataFile: File) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Starts serving and gives the address to hand the app as its fms4.ws.url setting. */
    fun start(): String {
        server.createContext("/FMS4/FMSUserAppController") { exchange ->
            fun fields(text: String?) = (text ?: "").split("&").filter { "=" in it }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val query = fields(exchange.requestURI.rawQuery)
            // A login's password comes in the form body of a POST, never in the address.
            val form = fields(exchange.requestBody.readBytes().decodeToString())
            val answer = try {
                answer(query, form)
            } catch (e: Exception) {
                failure("Bad request: ${e.message}")
            }
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    private fun answer(query: Map<String, String>, form: Map<String, String>): JsonObject {
        fun int(name: String) = query[name]?.toIntOrNull() ?: -1
        return when (query["action"]) {
            "login" -> login(query["username"] ?: "", form["password"] ?: "")
            "getvehicleselection" -> vehicleSelection(int("user_id"))
            "getlastlocationselection" -> lastLocationSelection(int("user_id"))
            "dashboardoverview" -> dashboard(int("userId"), (query["assetIds"] ?: "").split(",").mapNotNull { it.toIntOrNull() })
            "gettripreport" -> tripReport(int("user_id"), int("vehicle_id"), time(query["from"]), time(query["To"]))
            "gettripdetails" -> tripDetails(int("trip_id"))
            "gettrackhistory" -> trackHistory(int("vehicle_id"), time(query["From"]), time(query["To"]))
            "Getvehicledetails" -> vehicleDetails(int("user_id"), int("vehicle_id"), day(query["From"]), day(query["To"]))
            "immobilise" -> setImmobilised(int("driverId"), int("assetId"), true)
            "mobilise" -> setImmobilised(int("driverId"), int("assetId"), false)
            else -> failure("Unknown action")
        }
    }

    private fun login(username: String, password: String): JsonObject {
        val user = objects("users").firstOrNull { it["name"].asString == username }
        if (user == null || user["password"].asString != password) return failure("Invalid username or password.")
        val answer = user.deepCopy()
        answer.remove("password")
        answer.remove("groups")
        answer.add("company_name ", answer.remove("company_name"))
        return success("user", JsonArray().apply { add(answer) })
    }

    private fun vehicleSelection(userId: Int): JsonObject {
        val list = JsonArray()
        for (vehicle in vehiclesOf(userId)) {
            list.add(JsonObject().apply { add("id", vehicle["id"]); add("label", vehicle["label"]) })
        }
        return if (list.isEmpty) failure("No vehicle record found.") else success("vehicle_list", list)
    }

    private fun lastLocationSelection(userId: Int): JsonObject {
        val groups = JsonArray()
        for (group in groupsOf(userId)) {
            val subgroups = JsonArray()
            for (subgroup in group["subgroups"].asJsonArray.map { it.asJsonObject }) {
                val vehicles = JsonArray()
                subgroup["vehicles"].asJsonArray.mapNotNull { vehicle(it.asInt) }.forEach { vehicle ->
                    vehicles.add(vehicle.deepCopy().apply { remove("details") })
                }
                subgroups.add(JsonObject().apply {
                    add("subgroup_id", subgroup["subgroup_id"])
                    add("subgroup_name", subgroup["subgroup_name"])
                    add("vechile_list", vehicles)
                })
            }
            groups.add(JsonObject().apply {
                add("group_id", group["group_id"])
                add("group_name", group["group_name"])
                add("subgroup_asset_list", subgroups)
            })
        }
        return if (groups.isEmpty) failure("No vehicle record found.") else success("group_asset_list_", groups)
    }

    private fun dashboard(userId: Int, assetIds: List<Int>): JsonObject {
        val vehicles = vehiclesOf(userId).filter { it["id"].asInt in assetIds }
        if (vehicles.isEmpty()) return failure("No vehicle record found.")
        fun text(vehicle: JsonObject, name: String) = vehicle[name]?.takeUnless { it.isJsonNull }?.asString

        val valid = vehicles.count { text(it, "gps_validity") == "Valid" }
        val invalid = vehicles.count { text(it, "gps_validity") == "Invalid" }
        val total = valid + invalid
        val gps = JsonObject().apply {
            addProperty("valid", valid)
            addProperty("invalid", invalid)
            addProperty("total", total)
            addProperty("validPercent", if (total == 0) null else 100.0 * valid / total)
            addProperty("invalidPercent", if (total == 0) null else 100.0 * invalid / total)
        }

        val hour = 3_600_000L
        val ages = listOf(">90 Days" to 90 * 24 * hour, ">30 Days" to 30 * 24 * hour, ">7 Days" to 7 * 24 * hour,
            ">1 Day" to 24 * hour, ">12 Hrs" to 12 * hour, ">1 Hr" to hour)
        val connection = JsonObject().apply { ages.forEach { addProperty(it.first, 0) } }
        for (vehicle in vehicles) {
            val age = System.currentTimeMillis() - (time(text(vehicle, "timestamp")) ?: continue).time
            val bucket = ages.firstOrNull { age > it.second } ?: continue
            connection.addProperty(bucket.first, connection[bucket.first].asInt + 1)
        }

        val ignition = JsonObject().apply {
            addProperty("on", vehicles.count { text(it, "ignition") == "on" })
            addProperty("off", vehicles.count { text(it, "ignition") == "off" })
            addProperty("nil", vehicles.count { text(it, "ignition") != "on" && text(it, "ignition") != "off" })
        }

        val speedNames = (0 until 9).map { "${it * 10}-${it * 10 + 10}" } + "> 90"
        val speed = JsonObject().apply { speedNames.forEach { addProperty(it, 0) } }
        for (vehicle in vehicles) {
            val kmh = text(vehicle, "speed")?.toDoubleOrNull() ?: continue
            val name = speedNames[minOf(9, (kmh / 10).toInt())]
            speed.addProperty(name, speed[name].asInt + 1)
        }

        val answer = JsonObject()
        answer.add("gps_signal", gps)
        answer.add("connection", connection)
        answer.add("ignition", ignition)
        answer.add("speed", speed)
        return success(answer)
    }

    private fun tripReport(userId: Int, vehicleId: Int, from: Date?, to: Date?): JsonObject {
        if (vehicleOf(userId, vehicleId) == null) return failure("No vehicle record found.")
        val days = JsonArray()
        tripsOf(vehicleId, from, to).groupBy { dayName(time(it["start"].asString)!!) }.forEach { (day, dayTrips) ->
            days.add(tripSummary(day, dayTrips))
        }
        return if (days.isEmpty) failure("No trip records found.") else success("trip reports", days)
    }

    private fun tripDetails(tripId: Int): JsonObject {
        val trip = objects("trips").firstOrNull { it["trip_id"].asInt == tripId } ?: return failure("No trip record found.")
        return success("trips", JsonArray().apply { add(tripSummary(dayName(time(trip["start"].asString)!!), listOf(trip))) })
    }

    private fun tripSummary(day: String, trips: List<JsonObject>): JsonObject {
        val seconds = trips.sumOf { (time(it["end"].asString)!!.time - time(it["start"].asString)!!.time) / 1000 }
        return JsonObject().apply {
            addProperty("day", day)
            addProperty("total_trips", trips.size)
            addProperty("total_time_taken", String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
            addProperty("total_distance_covered", trips.sumOf { it["distance"].asDouble })
        }
    }

    private fun trackHistory(vehicleId: Int, from: Date?, to: Date?): JsonObject {
        val points = JsonArray()
        pointsOf(vehicleId, from, to).forEach { point -> points.add(point.deepCopy().apply { remove("vehicle_id") }) }
        return if (points.isEmpty) failure("No track history found.") else success("track_history", points)
    }

    private fun vehicleDetails(userId: Int, vehicleId: Int, from: Date?, to: Date?): JsonObject {
        val vehicle = vehicleOf(userId, vehicleId) ?: return failure("No vehicle record found.")
        val details = vehicle["details"]?.asJsonObject?.deepCopy() ?: return failure("No vehicle details found.")
        val end = to?.let { Date(it.time + 24 * 3_600_000L - 1) }
        val trips = tripsOf(vehicleId, from, end)
        val speeds = pointsOf(vehicleId, from, end).map { it["speed"].asDouble }
        details.add("vehicle_plate_no", vehicle["label"])
        details.addProperty("mileage_in_km", trips.sumOf { it["distance"].asDouble })
        details.addProperty("fuel_usage_in_liter", trips.sumOf { it["fuel"]?.asDouble ?: 0.0 })
        details.addProperty("avg_speed_in_kmh", if (speeds.isEmpty()) 0.0 else speeds.average())
        return success("user", JsonArray().apply { add(details) })
    }

    private fun setImmobilised(userId: Int, vehicleId: Int, immobilise: Boolean): JsonObject {
        val vehicle = vehicleOf(userId, vehicleId)
        if (vehicle == null || vehicle["immobilizer"]?.asBoolean != true) return failure("The vehicle has no immobilizer.")
        return JsonObject().apply {
            addProperty("result", true)
            addProperty("text", if (immobilise) "Vehicle immobilised." else "Vehicle mobilised.")
        }
    }

    private fun objects(name: String) = data[name].asJsonArray.map { it.asJsonObject }

    private fun vehicle(id: Int) = objects("vehicles").firstOrNull { it["id"].asInt == id }

    private fun groupsOf(userId: Int): List<JsonObject> {
        val user = objects("users").firstOrNull { it["user_id"].asInt == userId } ?: return emptyList()
        val ids = user["groups"].asJsonArray.map { it.asInt }
        return objects("groups").filter { it["group_id"].asInt in ids }
    }

    private fun vehiclesOf(userId: Int) = groupsOf(userId)
        .flatMap { group -> group["subgroups"].asJsonArray.flatMap { it.asJsonObject["vehicles"].asJsonArray.map(JsonElement::getAsInt) } }
        .distinct().mapNotNull { vehicle(it) }

    private fun vehicleOf(userId: Int, vehicleId: Int) = vehiclesOf(userId).firstOrNull { it["id"].asInt == vehicleId }

    private fun tripsOf(vehicleId: Int, from: Date?, to: Date?) = objects("trips")
        .filter { it["vehicle_id"].asInt == vehicleId && within(time(it["start"].asString), from, to) }
        .sortedBy { it["start"].asString }

    private fun pointsOf(vehicleId: Int, from: Date?, to: Date?) = objects("track_points")
        .filter { it["vehicle_id"].asInt == vehicleId && within(time(it["timestamp"].asString), from, to) }
        .sortedBy { it["timestamp"].asString }

    private fun within(time: Date?, from: Date?, to: Date?) =
        time != null && from != null && to != null && !time.before(from) && !time.after(to)

    private fun time(text: String?) = parse("yyyyMMddHHmmss", text)

    private fun day(text: String?) = parse("yyyyMMdd", text)

    private fun parse(pattern: String, text: String?) =
        try { text?.let { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(it) } } catch (e: Exception) { null }

    private fun dayName(date: Date) = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(date)

    private fun success(name: String, value: JsonElement) = success(JsonObject().apply { add(name, value) })

    private fun success(value: JsonObject) = JsonObject().apply {
        addProperty("result", true)
        add("data", value)
    }

    private fun failure(text: String) = JsonObject().apply {
        addProperty("result", false)
        addProperty("text", text)
    }
}
