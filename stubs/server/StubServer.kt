// Stand-in for the app's REST backend (the real server is not part of this project). It answers the
// calls of webapi/ApiInterface.kt under <root>api/, serves a placeholder PNG (or an uploaded file) for
// each file name under <root>images/ and <root>flags/ (a bare folder is 404), listens on loopback only
// and keeps its state in memory, seeded from seed.json. The payment gateway behind it is a billing
// service: a checkout id stays unpaid until a test calls markPaid(checkoutId); nothing is ever charged.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.Locale
import java.util.Random
import java.util.UUID

class StubServer {
    companion object {
        /** The seeded, verified user; bookings 101..109 are theirs (see seed.json). */
        const val SEED_DIAL = "966"
        const val SEED_MOBILE = "500000001"
        const val SEED_PASSWORD = "secret123"
    }

    private val server = MockWebServer()
    private val lock = Any()
    private val random = Random()
    private val seed = JsonParser.parseString(String(resource("seed.json"), Charsets.UTF_8)).asJsonObject
    private val placeholder = resource("placeholder.png")
    private val settings = seed.getAsJsonObject("settings")
    private val vehicles = seed.objects("vehicles")
    private val userList = seed.objects("users").toMutableList()
    private val bookingList = seed.objects("bookings").toMutableList()
    private val notificationList = seed.objects("notifications").toMutableList()
    private val comments = seed.getAsJsonObject("comments")      // vehicle id -> [Comments]
    private val completed = seed.getAsJsonObject("completed")    // booking id -> CompetedBooking
    private val actions = seed.getAsJsonObject("actions")        // booking id -> type -> BookingAction
    private val favouriteIds = HashMap<Int, MutableList<Int>>()  // user id -> vehicle ids
    private val inquiryList = ArrayList<JsonObject>()
    private val tokens = HashMap<String, Int>()                  // token -> user id
    private val issuedOtps = HashMap<String, String>()           // mobile, and dial code + mobile -> last code
    private val checkouts = HashMap<String, JsonObject>()        // checkout id -> user_id, booking_id, amount, balance, paid
    private val uploads = HashMap<String, ByteArray>()           // image path -> uploaded bytes
    private var nextUserId = userList.maxOf { it.int("id") } + 1
    private var nextBookingId = bookingList.maxOf { it.int("id") } + 1
    private var locale = "en"

    /** The checkout id most recently handed out (booking or pending balance). */
    var lastCheckoutId: String? = null
        private set

    init {
        seed.getAsJsonObject("favourites").entrySet().forEach { (user, ids) ->
            favouriteIds[user.toInt()] = ids.asJsonArray.map { it.asInt }.toMutableList()
        }
        bookingList.forEach { b -> vehicle(b.str("user_vehicle_id"))?.let { withVehicle(b, it) } }
    }

    // ---------------------------------------------------------------- public API

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the root URL, ending in "/". */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                try {
                    answer(request)
                } catch (e: Exception) {
                    e.printStackTrace()
                    respond(500, obj("errors" to obj("server" to listOf(e.toString()))))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() = server.shutdown()

    /** The last code issued to a mobile, given as "500000001" or with its dial code "966500000001". */
    fun lastOtp(mobile: String): String? = synchronized(lock) { issuedOtps[mobile.removePrefix("+")] }

    /** What the payment gateway would report after a successful payment of this checkout. */
    fun markPaid(checkoutId: String) {
        synchronized(lock) {
            val checkout = checkouts[checkoutId] ?: throw IllegalArgumentException("unknown checkout id $checkoutId")
            checkout.addProperty("paid", true)
            settle(checkout)
        }
    }

    fun booking(id: Int): JsonObject? = synchronized(lock) { bookingList.firstOrNull { it.int("id") == id }?.deepCopy() }
    fun bookings(userId: Int): List<JsonObject> = synchronized(lock) { bookingList.filter { it.int("user_id") == userId }.map { it.deepCopy() } }
    fun completedBooking(id: Int): JsonObject? = synchronized(lock) { completed.getAsJsonObject(id.toString())?.deepCopy() }
    fun user(mobile: String): JsonObject? = synchronized(lock) {
        userList.firstOrNull { mobile.removePrefix("+") in listOf(it.str("mobile"), it.str("dial_code") + it.str("mobile")) }?.deepCopy()
    }
    fun users(): List<JsonObject> = synchronized(lock) { userList.map { it.deepCopy() } }
    fun favourites(userId: Int): List<Int> = synchronized(lock) { favouriteIds[userId]?.toList() ?: emptyList() }
    fun notifications(userId: Int): List<JsonObject> = synchronized(lock) { notificationList.filter { it.int("user_id") == userId }.map { it.deepCopy() } }
    fun inquiries(): List<JsonObject> = synchronized(lock) { inquiryList.map { it.deepCopy() } }

    // ---------------------------------------------------------------- dispatch

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.substringBefore('?').trimStart('/')
        if (path.startsWith("images/") || path.startsWith("flags/")) {
            val name = path.substringAfter('/')
            if (name.isEmpty() || name.endsWith('/')) return notFound()
            val bytes = uploads[name] ?: placeholder
            val type = if (bytes === placeholder || path.endsWith(".png")) "image/png" else "image/jpeg"
            return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
        }
        if (!path.startsWith("api/")) return notFound()
        val call = ApiCall.parse(request, path.removePrefix("api/"))
        locale = call.locale
        val user = call.token?.let { tokens[it] }?.let { id -> userList.firstOrNull { it.int("id") == id } }
        val r = call.route
        val needsLogin = r.startsWith("user/") || r.startsWith("notifications") || r.startsWith("vehicles/favorites/") || r == "logout"
        if (needsLogin && user == null) return respond(401, obj("message" to t("Unauthenticated.", "يرجى تسجيل الدخول.")))
        return route(call, user)
    }

    /** Calls anyone may make; a valid token only adds the caller's favourites. */
    private fun route(c: ApiCall, user: JsonObject?): MockResponse = when (c.route) {
        "splash_screens/list" -> ok("data" to obj("list" to seed["slides"],
            "settings" to obj("app_locale" to settings.str("app_locale"), "tax" to settings.str("tax"))))
        "countries/list" -> ok("data" to seed["countries"])
        "app/current/version" -> ok("data" to obj("app_version" to settings.str("app_version")))
        "cities/list" -> ok("data" to obj("data" to (seed.getAsJsonObject("cities")[c["country_id"]] ?: JsonArray())))
        "brands/list" -> ok("data" to seed["brands"])
        "models/list" -> ok("data" to (seed.getAsJsonObject("models")[c["brand_id"]] ?: JsonArray()))
        "cms/about_us", "cms/terms_condition", "cms/privacy_policy" -> ok("data" to seed.getAsJsonObject("cms")[c.route.removePrefix("cms/")])
        "login" -> login(c)
        "signup" -> signUp(c)
        "signup/otp/verify" -> withUser(c["user_id"]) { u ->
            if (!otpMatches(u, c["otp"])) badOtp() else {
                u.addProperty("is_mobile_verified", 1)
                u.remove("otp")
                signedIn(u, t("Your mobile number has been verified.", "تم توثيق رقم جوالك."))
            }
        }
        "otp/resend" -> withUser(c["user_id"]) { issueOtp(it); ok("message" to t("A new code has been sent to your mobile.", "تم إرسال رمز جديد إلى جوالك.")) }
        "forgot/password" -> findUser(c["dial_code"], c["mobile"])?.let {
            issueOtp(it)
            ok("message" to t("A verification code has been sent to your mobile.", "تم إرسال رمز التحقق إلى جوالك."), "data" to obj("id" to it.int("id")))
        } ?: noAccount()
        "forgot/otp/verfy" -> withUser(c["user_id"]) {
            if (otpMatches(it, c["otp"])) ok("message" to t("The code is correct. Choose a new password.", "الرمز صحيح. اختر كلمة مرور جديدة.")) else badOtp()
        }
        "forgot/password/reset" -> withUser(c["user_id"]) { u ->
            when {
                !otpMatches(u, c["otp"]) -> badOtp()
                c["password"].isEmpty() -> required("password")
                else -> {
                    u.addProperty("password", c["password"])
                    u.addProperty("is_mobile_verified", 1)
                    u.remove("otp")
                    signedIn(u, t("Your password has been reset.", "تمت إعادة تعيين كلمة المرور."))
                }
            }
        }
        "post/inquiry" -> missing(c, "name", "email", "message") ?: run {
            inquiryList.add(obj("id" to inquiryList.size + 1, "user_id" to user?.int("id"), "name" to c["name"], "email" to c["email"],
                "dial_code" to c["dial_code"], "mobile" to c["mobile"], "message" to c["message"], "created_at" to now()))
            ok("message" to t("Thank you, we have received your message.", "شكراً لك، لقد استلمنا رسالتك."))
        }
        "vehicles/list" -> {
            val favs = favs(user)
            val list = vehicles.filter { matches(it, c) }.map { vehicleOut(it, favs) }
            ok("data" to obj("vehicles" to page(list, c.int("page")), "favorites" to favs.map { it.toString() }))
        }
        "vehicles/details" -> vehicle(c["id"])?.let { v ->
            val list = comments[v.str("id")]?.asJsonArray?.map { it.asJsonObject }.orEmpty().sortedByDescending { it.str("created_at") }
            ok("data" to obj("vehicle" to vehicleOut(v, favs(user)), "comments" to obj("total" to list.size, "data" to list)))
        } ?: noVehicle()
        else -> if (user != null) userRoute(c, user) else notFound()
    }

    /** Calls of a signed-in user (answer() has already answered 401 without one). */
    private fun userRoute(c: ApiCall, me: JsonObject): MockResponse = when (c.route) {
        "logout" -> {
            c.token?.let { tokens.remove(it) }
            ok("message" to t("You have been signed out.", "تم تسجيل الخروج."))
        }
        "user/settings" -> ok("data" to settings)
        "user/change_password" -> when {
            me.str("password") != c["old_password"] -> fail("old_password", "The current password is incorrect.", "كلمة المرور الحالية غير صحيحة.")
            c["password"].isEmpty() -> required("password")
            else -> {
                me.addProperty("password", c["password"])
                ok("message" to t("Your password has been changed.", "تم تغيير كلمة المرور."))
            }
        }
        "user/profile/update" -> {
            val other = findUser(c["dial_code"], c["mobile"])
            if (other != null && other !== me) fail("mobile", "The mobile has already been taken.", "رقم الجوال مسجل مسبقاً.") else {
                listOf("name", "email", "dial_code", "mobile", "national_id").forEach { if (c[it].isNotEmpty()) me.addProperty(it, c[it]) }
                c.files["national_id_image"]?.let { me.addProperty("national_id_image", store(it)) }
                me.addProperty("updated_at", now())
                ok("message" to t("Your profile has been updated.", "تم تحديث ملفك الشخصي."), "data" to publicUser(me))
            }
        }
        "user/profile_image/update" -> c.files["profile_image"]?.let {
            me.addProperty("profile_image", store(it))
            me.addProperty("updated_at", now())
            ok("message" to t("Your profile picture has been updated.", "تم تحديث صورتك الشخصية."), "data" to publicUser(me))
        } ?: fail("profile_image", "Please choose an image.", "يرجى اختيار صورة.")
        "vehicles/favorites/add", "vehicles/favorites/remove" -> vehicle(c["id"])?.let { v ->
            val ids = favouriteIds.getOrPut(me.int("id")) { mutableListOf() }
            if (c.route.endsWith("add")) {
                if (v.int("id") !in ids) ids.add(v.int("id"))
                ok("message" to t("Added to your favourites.", "تمت الإضافة إلى المفضلة."))
            } else {
                ids.remove(v.int("id"))
                ok("message" to t("Removed from your favourites.", "تمت الإزالة من المفضلة."))
            }
        } ?: noVehicle()
        "vehicles/favorites/list" -> {
            val favs = favs(me)
            ok("data" to obj("vehicles" to page(favs.mapNotNull { vehicle(it.toString()) }.map { vehicleOut(it, favs) }, c.int("page"))))
        }
        "user/booking/place" -> placeBooking(c, me)
        "user/booking/generate/checkout_id", "user/booking/customer/balance/generate/checkout_id" -> checkout(c, me)
        "user/booking/check/payment/status", "user/booking/customer/balance/check/payment/status" -> paymentStatus(c, me)
        "user/booking/listing" ->
            ok("data" to page(bookingList.filter { it.int("user_id") == me.int("id") }.sortedByDescending { it.int("id") }, c.int("page")))
        "user/booking/details" -> withBooking(c["id"], me) { ok("data" to it) }
        "user/booking/completed/details" -> withBooking(c["id"], me) { b ->
            completed.getAsJsonObject(b.str("id"))?.let { ok("data" to it) }
                ?: fail("id", "This booking has no settlement yet.", "لا توجد تسوية لهذا الحجز بعد.")
        }
        "user/booking/cancel" -> withBooking(c["id"], me) { b ->
            if (b.int("status") !in 1..3) fail("id", "This booking can no longer be cancelled.", "لم يعد بالإمكان إلغاء هذا الحجز.") else {
                b.addProperty("status", 6)
                if (b.int("payment_status") == 1) b.addProperty("payment_status", 3)
                ok("message" to t("Your booking has been cancelled.", "تم إلغاء حجزك."))
            }
        }
        "user/booking/rate" -> rate(c, me)
        "user/booking/action/details" -> withBooking(c["booking_id"], me) { b ->
            actions.getAsJsonObject(b.str("id"))?.get(c["type"])?.let { ok("data" to it) }
                ?: fail("type", "There are no details for this key step yet.", "لا توجد تفاصيل لهذه الخطوة بعد.")
        }
        // The user's key steps; the owner's (owner_keys_status) have no client here and come from the seed.
        "user/booking/keys/receive" -> withBooking(c["id"], me) { b ->
            if (b.int("status") != 2 || b.int("owner_keys_status") != 2 || b.int("user_keys_status") != 1)
                fail("id", "There are no keys waiting for you on this booking.", "لا توجد مفاتيح بانتظار استلامك لهذا الحجز.")
            else {
                b.addProperty("status", 3)           // ongoing
                b.addProperty("user_keys_status", 3) // the user holds the keys
                b.addProperty("is_driver_authorized", c.int("is_driver_authorized") ?: 0)
                ok("message" to t("Keys received. Have a good trip.", "تم استلام المفاتيح. رحلة سعيدة."))
            }
        }
        "user/booking/keys/handover" -> withBooking(c["id"], me) { b ->
            if (b.int("status") != 3 || b.int("owner_keys_status") != 3 || b.int("user_keys_status") == 2)
                fail("id", "The owner has not asked for the keys yet.", "لم يطلب المالك استعادة المفاتيح بعد.")
            else {
                b.addProperty("user_keys_status", 2) // handed back
                b.addProperty("delegated_cancelled", c.int("delegated_cancelled") ?: 0)
                ok("message" to t("Keys handed over to the owner.", "تم تسليم المفاتيح إلى المالك."))
            }
        }
        "notifications" -> ok("data" to page(myNotifications(me, c).sortedByDescending { it.int("id") }, c.int("page")))
        "notifications/delete" -> myNotifications(me, c).firstOrNull { it.str("id") == c["id"] }?.let {
            notificationList.remove(it)
            ok("message" to t("Notification deleted.", "تم حذف الإشعار."))
        } ?: fail("id", "Notification not found.", "الإشعار غير موجود.")
        "notifications/delete/all" -> {
            notificationList.removeAll(myNotifications(me, c))
            ok("message" to t("All notifications have been deleted.", "تم حذف جميع الإشعارات."))
        }
        else -> notFound()
    }

    // ---------------------------------------------------------------- account

    private fun login(c: ApiCall): MockResponse {
        val u = findUser(c["dial_code"], c["mobile"]) ?: return noAccount()
        if (u.str("password") != c["password"]) return fail("password", "The password is incorrect.", "كلمة المرور غير صحيحة.")
        device(u, c)
        if (u.int("is_mobile_verified") != 1) {
            issueOtp(u)
            return ok("message" to t("Your mobile number is not verified yet. Enter the code we sent you.", "رقم جوالك غير موثق بعد. أدخل الرمز المرسل إليك."),
                "data" to obj("id" to u.int("id"), "dial_code" to u.str("dial_code"), "mobile" to u.str("mobile"), "is_mobile_verified" to 0))
        }
        return signedIn(u, t("Signed in successfully.", "تم تسجيل الدخول بنجاح."))
    }

    private fun signUp(c: ApiCall): MockResponse {
        missing(c, "name", "email", "dial_code", "mobile", "password")?.let { return it }
        if (findUser(c["dial_code"], c["mobile"]) != null) return fail("mobile", "The mobile has already been taken.", "رقم الجوال مسجل مسبقاً.")
        if (userList.any { it.str("email").equals(c["email"], ignoreCase = true) })
            return fail("email", "The email has already been taken.", "البريد الإلكتروني مسجل مسبقاً.")
        val u = obj("id" to nextUserId++, "name" to c["name"], "email" to c["email"], "dial_code" to c["dial_code"], "mobile" to c["mobile"],
            "password" to c["password"], "national_id" to c["national_id"],
            "national_id_image" to (c.files["national_id_image"]?.let { store(it) } ?: ""), "profile_image" to "",
            "status" to 1, "is_account_completed" to 1, "is_mobile_verified" to 0, "currency" to "SAR", "created_at" to now(), "updated_at" to now())
        userList.add(u)
        device(u, c)
        issueOtp(u)
        return ok("message" to t("Registered. Enter the code sent to your mobile.", "تم التسجيل. أدخل الرمز المرسل إلى جوالك."),
            "data" to obj("id" to u.int("id"), "dial_code" to u.str("dial_code"), "mobile" to u.str("mobile")))
    }

    /** The device a sign-in or sign-up came from and its push token (User's "fcmData"). */
    private fun device(u: JsonObject, c: ApiCall) = u.add("fcmData", obj("user_id" to u.int("id"), "device_id" to c["device_id"],
        "device_type" to c["device_type"], "fcm_id" to c["fcm_id"], "updated_at" to now()))

    private fun signedIn(u: JsonObject, message: String): MockResponse {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.int("id")
        return ok("message" to message, "data" to obj("token" to token, "user" to publicUser(u)))
    }

    /** A random 4-digit code without a leading zero (the app sends it as an Int). */
    private fun issueOtp(u: JsonObject) {
        val code = (1000 + random.nextInt(9000)).toString()
        u.addProperty("otp", code)
        issuedOtps[u.str("mobile")] = code
        issuedOtps[u.str("dial_code") + u.str("mobile")] = code
        // The code only reaches standard output and issuedOtps, which lastOtp reads back; no
        // message goes to the mobile, though the replies say one was sent.
        println("OTP for ${u.str("dial_code")}${u.str("mobile")}: $code")
    }

    private fun otpMatches(u: JsonObject, otp: String) = u.str("otp").isNotEmpty() && u.str("otp").toIntOrNull() == otp.toIntOrNull()

    private fun findUser(dial: String, mobile: String): JsonObject? =
        userList.firstOrNull { it.str("mobile") == mobile && (dial.isEmpty() || it.str("dial_code") == dial.removePrefix("+")) }

    private fun publicUser(u: JsonObject) = u.deepCopy().apply { remove("password"); remove("otp") }

    private fun withUser(id: String, block: (JsonObject) -> MockResponse): MockResponse =
        userList.firstOrNull { it.str("id") == id }?.let(block) ?: fail("user_id", "Unknown user.", "المستخدم غير موجود.")

    /** Keeps an uploaded file under a new path, served back at images/<path>. */
    private fun store(file: Upload): String {
        val ext = file.fileName.substringAfterLast('.', "").lowercase(Locale.US).ifEmpty { "jpg" }
        return "uploads/${UUID.randomUUID()}.$ext".also { uploads[it] = file.bytes }
    }

    // ---------------------------------------------------------------- vehicles

    private fun vehicle(id: String) = vehicles.firstOrNull { it.str("id") == id }

    private fun vehicleOut(v: JsonObject, favs: List<Int>) = v.deepCopy().apply { addProperty("is_fav", if (int("id") in favs) 1 else 0) }

    private fun favs(user: JsonObject?): List<Int> = user?.let { favouriteIds[it.int("id")] } ?: emptyList()

    /** Every filter sent narrows the list; "" (or 0) means any. price is a maximum per day, rating a minimum. */
    private fun matches(v: JsonObject, c: ApiCall): Boolean {
        fun given(key: String) = c[key].takeIf { it.isNotEmpty() && it.toDoubleOrNull() != 0.0 }
        given("city_id")?.let { city -> if (v.objects("cities").none { it.str("id") == city }) return false }
        for (key in listOf("brand_id", "model_id", "pickup_type", "fuel_type", "engine_type")) given(key)?.let { if (v.str(key) != it) return false }
        given("vehicle_id")?.let { if (v.str("id") != it) return false }
        given("price")?.toDoubleOrNull()?.let { if (v.num("price") > it) return false }
        given("rating")?.toDoubleOrNull()?.let { if (v.num("avg_rating") < it) return false }
        return true
    }

    // ---------------------------------------------------------------- bookings and payment

    private fun withBooking(id: String, me: JsonObject, block: (JsonObject) -> MockResponse): MockResponse =
        bookingList.firstOrNull { it.str("id") == id && it.int("user_id") == me.int("id") }?.let(block)
            ?: fail("id", "Booking not found.", "الحجز غير موجود.")

    /** Fills in what a booking shows of its vehicle, where the booking has no value of its own. */
    private fun withVehicle(b: JsonObject, v: JsonObject): JsonObject {
        val city = v.objects("cities").firstOrNull()
        val name = { prefix: String -> listOf("brand_name", "model_name", "variant_name").joinToString(" ") { v.str(prefix + it) }.trim() }
        obj("brand_name" to v.str("brand_name"), "en_brand_name" to v.str("en_brand_name"), "vehicle_name" to name(""), "en_vehicle_name" to name("en_"),
            "image" to v.str("image"), "milage" to v.str("milage"), "total_run" to v.str("total_run"), "model_year" to v.str("model_year"),
            "fuel_type" to v.int("fuel_type"), "is_verified" to v.int("is_verified"), "documents" to v["documents"].deepCopy(),
            "features" to v["features"].deepCopy(), "owner" to v["owner"].deepCopy(), "city_name" to city?.str("name"), "en_city_name" to city?.str("en_name"),
            "pickup_location" to v.str("pickup_location"), "pickup_latitude" to v.num("pickup_latitude"), "pickup_longitude" to v.num("pickup_longitude"))
            .entrySet().forEach { (key, value) -> if (!b.has(key)) b.add(key, value) }
        return b
    }

    private fun placeBooking(c: ApiCall, me: JsonObject): MockResponse {
        val v = vehicle(c["id"]) ?: return noVehicle()
        if (v.int("is_available") != 1) return fail("id", "This vehicle is not available.", "هذه المركبة غير متاحة حالياً.")
        val from = parseTime(c["from_date"]) ?: return fail("from_date", "Please choose a valid start date.", "يرجى اختيار تاريخ بداية صحيح.")
        val to = parseTime(c["to_date"])
        if (to == null || to.before(from)) return fail("to_date", "The end date must be after the start date.", "يجب أن يكون تاريخ النهاية بعد تاريخ البداية.")
        fun amount(key: String) = c[key].takeIf { it.toDoubleOrNull() != null } ?: "0"
        val id = nextBookingId++
        val b = obj("id" to id, "user_id" to me.int("id"), "user_vehicle_id" to v.int("id"), "booking_code" to "WB%06d".format(Locale.US, id),
            "status" to 1, "payment_status" to 1, "from_date" to c["from_date"], "to_date" to c["to_date"], "created_at" to now(),
            "no_of_days" to (c.int("no_of_days") ?: 0).toString(), "no_of_hours" to "%.2f".format(Locale.US, c["no_of_hours"].toDoubleOrNull() ?: 0.0),
            "subtotal" to amount("subtotal"), "discount" to amount("discount"), "offer_id" to c["offer_id"], "security_amount" to amount("security_amount"),
            "tax_percentage" to settings.str("tax"), "tax_amount" to amount("tax_amount"), "total_amount" to amount("total_amount"),
            "user_keys_status" to 0, "owner_keys_status" to 0, "pickup_type" to (c.int("pickup_type")?.takeIf { it > 0 } ?: v.int("pickup_type")),
            "rating" to "", "drop_location" to c["drop_location"],
            "drop_latitude" to (c["drop_latitude"].toDoubleOrNull() ?: 0.0), "drop_longitude" to (c["drop_longitude"].toDoubleOrNull() ?: 0.0))
        // A placed booking starts at status 1 and no call here raises it, as no owner side
        // answers; key steps and rating therefore work only on bookings the seed gives status 2, 3
        // or 4.
        bookingList.add(withVehicle(b, v))
        return ok("message" to t("Your booking has been placed.", "تم إرسال حجزك بنجاح."), "data" to obj("id" to id, "booking_code" to b.str("booking_code")))
    }

    private fun checkout(c: ApiCall, me: JsonObject): MockResponse = withBooking(c["id"], me) { b ->
        val balance = c.route.contains("/balance/")
        val field = if (balance) "customer_pending_amount" else "total_amount"
        val details = completed.getAsJsonObject(b.str("id"))
        when {
            (c[field].toDoubleOrNull() ?: 0.0) <= 0.0 -> fail(field, "The amount is invalid.", "المبلغ غير صحيح.")
            !balance && b.int("payment_status") == 2 -> fail("id", "This booking has already been paid.", "تم دفع هذا الحجز مسبقاً.")
            balance && (details == null || details.int("is_customer_pending_amount_paid") == 1) ->
                fail("id", "There is no pending balance on this booking.", "لا يوجد مبلغ مستحق على هذا الحجز.")
            else -> {
                val id = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.US)
                checkouts[id] = obj("user_id" to me.int("id"), "booking_id" to b.int("id"), "amount" to c[field], "balance" to balance, "paid" to false)
                lastCheckoutId = id
                ok("data" to obj("id" to id))
            }
        }
    }

    private fun paymentStatus(c: ApiCall, me: JsonObject): MockResponse {
        val checkout = checkouts[c["checkout_id"]]?.takeIf { it.int("user_id") == me.int("id") }
            ?: return fail("checkout_id", "Unknown checkout.", "عملية الدفع غير معروفة.")
        if (!checkout["paid"].asBoolean) return fail("payment", "The payment was not completed.", "لم تكتمل عملية الدفع.")
        settle(checkout)
        val b = bookingList.first { it.int("id") == checkout.int("booking_id") }
        return ok("message" to t("Payment successful.", "تم الدفع بنجاح."),
            "data" to obj("id" to b.int("id"), "total_amount" to checkout.str("amount"), "booking_code" to b.str("booking_code")))
    }

    /** A paid checkout pays its booking, or the booking's pending balance. */
    private fun settle(checkout: JsonObject) {
        val id = checkout.str("booking_id")
        if (!checkout["paid"].asBoolean) return
        if (checkout["balance"].asBoolean) completed.getAsJsonObject(id)?.addProperty("is_customer_pending_amount_paid", 1)
        else bookingList.firstOrNull { it.str("id") == id }?.addProperty("payment_status", 2)
    }

    /** Rates a completed booking once: stores the rating and adds the review to the vehicle's comments. */
    private fun rate(c: ApiCall, me: JsonObject): MockResponse = withBooking(c["id"], me) { b ->
        val rating = c["rating"].toDoubleOrNull() ?: 0.0
        when {
            b.int("status") != 4 -> fail("id", "Only completed bookings can be rated.", "يمكن تقييم الحجوزات المكتملة فقط.")
            b.str("rating").isNotEmpty() -> fail("id", "You have already rated this booking.", "لقد قيّمت هذا الحجز مسبقاً.")
            rating < 1 || rating > 5 -> fail("rating", "The rating must be between 1 and 5.", "يجب أن يكون التقييم بين 1 و 5.")
            else -> {
                b.addProperty("rating", "%.1f".format(Locale.US, rating))
                val key = b.str("user_vehicle_id")
                val list = comments[key]?.asJsonArray ?: JsonArray().also { comments.add(key, it) }
                list.add(obj("name" to me.str("name"), "profile_image" to me.str("profile_image"), "title" to c["title"],
                    "comments" to c["message"], "rating" to b.str("rating"), "created_at" to now()))
                val average = list.map { it.asJsonObject.num("rating") }.average()
                vehicle(key)?.addProperty("avg_rating", Math.round(average * 10) / 10.0)
                ok("message" to t("Thank you for your feedback.", "شكراً لتقييمك."))
            }
        }
    }

    private fun myNotifications(me: JsonObject, c: ApiCall) =
        notificationList.filter { it.int("user_id") == me.int("id") && (c["type"].isEmpty() || it.str("type") == c["type"]) }

    // ---------------------------------------------------------------- answers

    /** Messages follow the request's locale header ("ar" or English). */
    private fun t(en: String, ar: String) = if (locale == "ar") ar else en

    private fun ok(vararg pairs: Pair<String, Any?>) = respond(200, obj(*pairs))

    /** The error shape the app toasts: {"errors":{"<field>":["message"]}} with status 422. */
    private fun fail(field: String, en: String, ar: String) = respond(422, obj("errors" to obj(field to listOf(t(en, ar)))))

    private fun required(field: String) = fail(field, "The ${field.replace('_', ' ')} field is required.", "هذا الحقل مطلوب.")

    private fun missing(c: ApiCall, vararg fields: String): MockResponse? = fields.firstOrNull { c[it].isEmpty() }?.let { required(it) }

    private fun badOtp() = fail("otp", "The verification code is incorrect.", "رمز التحقق غير صحيح.")

    private fun noAccount() = fail("mobile", "No account is registered with this mobile number.", "لا يوجد حساب مسجل بهذا الرقم.")

    private fun noVehicle() = fail("id", "Vehicle not found.", "المركبة غير موجودة.")

    private fun notFound() = respond(404, obj("message" to "Not found"))
}

/** Starts the stand-in alone: port args[0] (default 8080) on 127.0.0.1, until the process is stopped. */
fun main(args: Array<String>) {
    val root = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub server at $root (API base ${root}api/)")
    Thread.currentThread().join()
}
