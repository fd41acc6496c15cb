/*
 * Assembles the parameter sets for the web API requests, with one builder function per request.
 * Most builders fill a new HashMap inside apply, which returns that same map, so every call hands
 * the caller a fresh map of its own. The builders that take JSONArray arguments instead fill a
 * JSONObject and return its JSON text, because that is how arrays get nested inside the
 * parameters. No builder reads or writes shared state, so they can be called in any order. Several
 * builders leave a key out when its argument holds a sentinel such as 0, -1 or an empty array.
 */
package com.weldatia.webapi

import android.util.Log

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only a companion object, so callers invoke each builder on the class name without creating
 * an instance.
 */
class ApiUtils {

    companion object {

        //Update Profile Params
        fun getUpdateProfileParams(
            name: String,
            email: String,
            dialCode: Int,
            mobile: String?,
            gender: Int
        ): HashMap<String, Any?> {
            // The value type is Any?, so a null mobile is stored as a key mapped to null rather
            // than being left out. Every one of the five keys is always present.
            return HashMap<String, Any?>().apply {
                put("name", name)
                put("email", email)
                put("dial_code", dialCode)
                put("mobile", mobile)
                put("gender", gender)
            }
        }

        /**
         * dial_code here holds the countryCode String, while getUpdateProfileParams and
         * getForgotPasswordParams store an Int under the same key. The value's type therefore
         * depends on which builder produced the map.
         */
        fun getSignUpParams(
            name: String,
            countryCode: String,
            phone: String?,
            email: String,
            password: String,
            nationalId: String,
            fcmId: String,
            deviceType: String,deviceID: String ): HashMap<String, Any?> {
            return HashMap<String, Any?>().apply {
                put("name", name)
                put("email", email)
                put("dial_code", countryCode)
                put("mobile", phone)
                put("password", password)
                put("national_id", nationalId)
                put("fcm_id", fcmId)
                put("device_id", deviceID)
                put("device_type", deviceType)
            }
        }

        /**
         * The five keys are written whether or not their values are empty. phone may be null, and
         * the map then keeps mobile with a null value.
         */
        fun getContactUsPram(
            name: String,
            countryCode: String,
            phone: String?,
            email: String,
            message: String
        ): HashMap<String, Any?> {
            return HashMap<String, Any?>().apply {
                put("name", name)
                put("email", email)
                put("dial_code", countryCode)
                put("message", message)
                put("mobile", phone)
            }
        }

        /**
         * Carries the same identity fields as getSignUpParams, but without the password and the
         * device or messaging fields.
         */
        fun getUpdateParams(
            name: String,
            countryCode: String,
            phone: String?,
            email: String,
            nationalId: String,
        ): HashMap<String, Any?> {
            return HashMap<String, Any?>().apply {
                put("name", name)
                put("email", email)
                put("dial_code", countryCode)
                put("mobile", phone)
                put("national_id", nationalId)
            }
        }

        /**
         * The map is typed Any rather than Any?, so every argument must be non-null. account_type
         * is passed through as given, with no check or default.
         */
        fun getSignInParams(
            countryCode: String,
            phone: String,
            password: String,
            fcmId: String,
            deviceType: String,deviceID: String , account_type: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("dial_code", countryCode)
                put("mobile", phone)
                put("password", password)
                put("fcm_id", fcmId)
                put("device_id", deviceID)
                put("device_type", deviceType)
                put("account_type", account_type)
            }
        }

        /**
         * Produces a map holding a single entry, keyed device_id.
         */
        fun getLogutPram(

            device_id: String,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {

                put("device_id", device_id)

            }
        }

        /**
         * Carries the same device fields as getSignInParams, plus user_id and otp. The otp is a
         * String here, whereas getVerifyOtpParams stores it as an Int.
         */
        fun getResetPasswordParams(
            userID: String,
            otp: String,
            password: String,
            fcmId: String,
            deviceType: String,deviceID: String , account_type: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("user_id", userID)
                put("otp", otp)
                put("password", password)
                put("fcm_id", fcmId)
                put("device_id", deviceID)
                put("device_type", deviceType)
                put("account_type", account_type)
            }
        }

        /**
         * The new password goes under the key password. getChangeParams stores it under
         * new_password instead, so pick the builder whose keys match the request being made.
         */
        fun getChangePassword(
            oldpassword: String,
            newpassword: String,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("old_password", oldpassword)
                put("password", newpassword)

            }
        }

        /**
         * Produces a single-entry map keyed id.
         */
        fun getVechileDetails(
            id: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)

            }
        }

        /**
         * page is written as given; nothing here checks whether it is positive.
         */
        fun getVehicleList(
            id: Int, page: Int

        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
                put("page", page)

            }
        }

        /**
         * The id argument is written under user_id, not under id.
         */
        fun resendOtpPrams(
            id: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("user_id", id)

            }
        }

        /**
         * Both values are Ints and are copied straight into the map.
         */
        fun getKeyDetails(
            id: Int,
            is_driver_authorized: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
                put("is_driver_authorized", is_driver_authorized)

            }
        }


        /**
         * The is_driver_authorized argument is stored under delegated_cancelled, so the key does
         * not follow the parameter name.
         */
        fun getKeyDetailHandover(
            id: Int,
            is_driver_authorized: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
                put("delegated_cancelled", is_driver_authorized)

            }
        }

        /**
         * type is an Int passed through unchanged.
         */
        fun getBookingActionListPram(
            booking_id: Int, type: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("booking_id", booking_id)
                put("type", type)

            }
        }

        /**
         * Every filter is a String and is always included, even when empty, so no key is ever left
         * out. page is the only Int.
         */
        fun getVechileListing(
            city_id: String,
            brand_id: String,
            model_id: String,
            vehicle_id: String,
            rating: String,
            price: String,
            pickup_type: String,
            fuel_type: String,
            engine_type: String,
            page: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("city_id", city_id)
                put("brand_id", brand_id)
                put("model_id", model_id)
                put("vehicle_id", vehicle_id)
                put("price", price)
                put("rating", rating)
                put("pickup_type", pickup_type)
                put("fuel_type", fuel_type)
                put("engine_type", engine_type)
                put("page", page)
            }
        }

        /**
         * Amounts arrive as Strings and are stored without any arithmetic, so total_amount is not
         * computed here from subtotal, discount or tax_amount. The caller must supply values that
         * agree with one another. The drop coordinates are Doubles.
         */
        fun getBookingPram(
            id: Int,
            pickup_type: String,
            from_date: String,
            to_date: String,
            no_of_days: String,
            no_of_hours: String,
            offer_id: String,
            subtotal: String,
            security_amount: String,
            discount: String,
            total_amount: String,
            tax_amount: String,
            drop_location: String,
            drop_latitude: Double,
            drop_longitude: Double
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
                put("pickup_type", pickup_type)
                put("from_date", from_date)
                put("to_date", to_date)
                put("no_of_days", no_of_days)
                put("no_of_hours", no_of_hours)
                put("offer_id", offer_id)
                put("subtotal", subtotal)
                put("security_amount", security_amount)
                put("discount", discount)
                put("total_amount", total_amount)
                put("tax_amount", tax_amount)
                put("drop_location", drop_location)
                put("drop_latitude", drop_latitude)
                put("drop_longitude", drop_longitude)
            }
        }

        /**
         * rating is a Float and is stored as a boxed Float, not rounded to an Int.
         */
        fun getFeedbackParams(
            id: Int,
            user_vehicle_id: Int,
            rating: Float,
            title: String,
            message: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
                put("user_vehicle_id", user_vehicle_id)
                put("rating", rating)
                put("title", title)
                put("message", message)

            }
        }

        /**
         * A cityId or areaId of 0 leaves that key out, while negative values are kept. For
         * example, cityId 0 and areaId 5 give the keys cart_uid, country_id, area_id and
         * coupon_code.
         */
        fun getCouponApply(
            userCartId: String,
            countryId: Int,
            cityId: Int,
            areaId: Int,
            coupon_code: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("cart_uid", userCartId)
                put("country_id", countryId)
                if (cityId != 0) {
                    put("city_id", cityId)
                }

                if (areaId != 0) {
                    put("area_id", areaId)
                }

                put("coupon_code", coupon_code)
            }
        }

        /**
         * All three ids are Ints and are always included.
         */
        fun getProductDetailsParams(
            productId: Int,
            vendorId: Int,
            countryId: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("product_id", productId)
                put("vendor_id", vendorId)
                put("country_id", countryId)
            }
        }

        /**
         * latitude and longitude are Doubles here, whereas the address builders take them as
         * Strings.
         */
        fun getBidPlaceParams(
            address_id: Int,
            latitude: Double,
            longitude: Double,
            currency: String,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {

                put("address_id", address_id)
                put("latitude", latitude)
                put("longitude", longitude)
                put("currency", currency)
            }
        }


        /**
         * notes and currency are included even when empty.
         */
        fun getProductBidRequestParams(
            productId: Int,
            quantity: Int,
            notes: String,
            currency: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("product_id", productId)
                put("quantity", quantity)
                put("currency", currency)
                put("notes", notes)
            }
        }

        /**
         * otp is an Int, so any leading zeros in the entered code cannot be represented.
         */
        fun getVerifyOtpParams(
            userId: Int,
            otp: Int,
            deviceId: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("otp", otp)
                put("user_id", userId)
                put("device_id", deviceId)
            }
        }


        /**
         * address_id is stored under the key id. Apart from that extra key, the keys match those
         * of getAddAddressParams.
         */
        fun getUpdateAddressParams(
            address_id: Int,
            title: String,
            fullName: String,
            countryId: Int,
            cityId: Int,
            areaId: Int,
            zip_code: String,
            latitude: String,
            longitude: String,
            mobile: String,
            address: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", address_id)
                put("title", title)
                put("name", fullName)
                put("country_id", countryId)
                put("city_id", cityId)
                put("area_id", areaId)
                put("zip_code", zip_code)
                put("latitude", latitude)
                put("longitude", longitude)
                put("address", address)
                put("mobile", mobile)
            }
        }

        /**
         * Has no id key, which is what separates it from getUpdateAddressParams. latitude and
         * longitude are Strings.
         */
        fun getAddAddressParams(
            title: String,
            fullName: String,
            countryId: Int,
            cityId: Int,
            areaId: Int,
            zip_code: String,
            latitude: String,
            longitude: String,
            mobile: String,
            address: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("title", title)
                put("name", fullName)
                put("country_id", countryId)
                put("city_id", cityId)
                put("area_id", areaId)
                put("zip_code", zip_code)
                put("latitude", latitude)
                put("longitude", longitude)
                put("address", address)
                put("mobile", mobile)
            }
        }

        /**
         * cart_uid is the String cart identifier; the other values are Ints.
         */
        fun getSimilarProductParams(
            countryId: Int,
            categoryId: Int,
            productId: Int,
            cartId: String,
            page: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("country_id", countryId)
                put("category_id", categoryId)
                put("product_id", productId)
                put("cart_uid", cartId)
                put("page", page)
            }
        }

        /**
         * Returns JSON text rather than a map so that the two JSONArrays can be nested as arrays.
         * Empty arrays are left out, and brandId -1 drops brand_id while 0 keeps it. For example,
         * categoryJson [3], an empty subCategoryId and brandId -1 give category_id [3] and no
         * sub_category_id or brand_id.
         */
        fun getVendorProductList(
            categoryJson: JSONArray,
            subCategoryId: JSONArray,
            vendorId: Int,
            countryId: Int,
            brandId: Int,
            sortBy: String,
            sortOrder: String,
            userCartId: String,
            page: Int,
        ): String {
            return JSONObject().apply {
                if (categoryJson.length() > 0) {
                    put("category_id", categoryJson)
                }
                if (subCategoryId.length() > 0) {
                    put("sub_category_id", subCategoryId)
                }
                put("vendor_id", vendorId)
                put("country_id", countryId)
                if (brandId != -1) {
                    put("brand_id", brandId)
                }
                put("sort_by", sortBy)
                put("cart_uid", userCartId)
                put("sort_order", sortOrder)
                put("page", page)
            }.toString()
        }

        /**
         * The id argument is stored under user_id.
         */
        fun getMyAddressParams(
            id: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("user_id", id)
            }
        }

        /**
         * category_id is written even when its array is empty, unlike sub_category_id, which is
         * dropped when empty. country_id is fixed at 1 whatever the caller's country is.
         */
        fun getProductListParams(
            categoryId: JSONArray,
            subCategoryId: JSONArray,
            userCartId: String,
            page: Int,
            sortBy: String,
            sortOrder: String,
        ): String {
            return JSONObject().apply {
                put("category_id", categoryId)
                if (subCategoryId.length() > 0) {
                    put("sub_category_id", subCategoryId)
                }
                put("cart_uid", userCartId)
                put("country_id", 1)
                put("sort_by", sortBy)
                put("sort_order", sortOrder)
                put("page", page)
            }.toString()
        }

        /**
         * The new password goes under new_password, where getChangePassword uses password.
         */
        fun getChangeParams(
            oldPassword: String,
            newPassword: String,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("old_password", oldPassword)
                put("new_password", newPassword)
            }
        }

        /**
         * rating, is_sponsored and status are included only when they are 0 or more, so -1 leaves
         * them out. minimum_order is included only above 10. For example, rating -1, is_sponsored
         * 0, status -1 and min_order 10 produce is_sponsored 0 alone among the filters.
         */
        fun getVendorsParams(
            id: JSONArray,
            page: Int,
            countryId: Int,
            sortBy: String,
            sortOrder: String,
            rating: Int,
            is_sponsored: Int,
            status: Int,
            min_order: Int,
        ): String {
            return JSONObject().apply {
                if (id.length() > 0) {
                    put("market_id", id)
                }
                put("country_id", countryId)
                put("page", page)
                put("sort_by", sortBy)
                put("sort_order", sortOrder)
                if(rating >= 0){
                    put("rating", rating)
                }
                if(is_sponsored >= 0){
                    put("is_sponsored", is_sponsored)
                }
                if(status >= 0){
                    put("open_status", status)
                }
                if(min_order > 10){
                    put("minimum_order", min_order)
                }
                // Writes the finished JSON text to the debug log under the tag Market Filter
                // before it is returned.
                Log.d("Market Filter", this.toString())
            }.toString()
        }

        /**
         * This overload adds no rating, sponsorship, status or minimum-order keys. Kotlin chooses
         * between the two overloads by the number of arguments, so passing only these five gives
         * the unfiltered request.
         */
        fun getVendorsParams(
            id: JSONArray,
            page: Int,
            countryId: Int,
            sortBy: String,
            sortOrder: String,
        ): String {
            return JSONObject().apply {
                if (id.length() > 0) {
                    put("market_id", id)
                }
                put("country_id", countryId)
                put("page", page)
                put("sort_by", sortBy)
                put("sort_order", sortOrder)
            }.toString()
        }

        /**
         * A vendorId of 0 leaves vendor_id out, while page and country_id are always included.
         */
        fun getUserLegalityParams(
            vendorId: Int,
            page: Int,
            countryId: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                if (vendorId != 0) {
                    put("vendor_id", vendorId)
                }
                put("page", page)
                put("country_id", countryId)
            }
        }

        /**
         * The id argument is stored under country_id.
         */
        fun getCityListParams(
            id: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("country_id", id)

            }
        }

        /**
         * id is the String cart identifier and is stored under cart_uid.
         */
        fun getCartParams(
            id: String,
            countryId: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("cart_uid", id)
                put("country_id", countryId)

            }
        }

        /**
         * Private, so it can be called only from inside this companion object. type is a String
         * passed through unchanged.
         */
        private fun getChangeCartQuantityParams(
            cartId: String,
            id: Int,
            type: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("cart_uid", cartId)
                put("id", id)
                put("type", type)
            }
        }

        /**
         * Same shape as the cart quantity builder, but without a cart_uid key.
         */
        fun getChangebBidQuantityParams(
            id: Int,
            type: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
                put("type", type)
            }
        }

        /**
         * Produces a single-entry map keyed id.
         */
        fun getRemoveProductParams(
            id: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
            }
        }

        /**
         * device_type is fixed at the Int 1 here, while the other builders take the device type as
         * a String from the caller. id is stored under customer_id and tokenId under fcm_id.
         */
        fun getUpdatePasswordParams(
            otp: String,
            newPassword: String,
            id: String,
            deviceId: String,
            tokenId: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("otp", otp)
                put("new_password", newPassword)
                put("customer_id", id)
                put("device_id", deviceId)
                put("device_type", 1)
                put("fcm_id", tokenId)
            }
        }

        /**
         * dial_code is an Int here, unlike the String dial codes used by the sign-up and sign-in
         * builders.
         */
        fun getForgotPasswordParams(
            countryCode: Int,
            mobile: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("mobile", mobile)
                put("dial_code", countryCode)
            }
        }

        /**
         * Produces a single-entry map holding only the page number.
         */
        fun getMyOrderParams(
            page: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("page", page)
            }
        }

        /**
         * The id argument is stored under vendor_id.
         */
        fun getVendorDetailsParams(
            id: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("vendor_id", id)
            }
        }

        /**
         * The address id goes under customer_address_id, paired with the cart's String uid.
         */
        fun getDeliveryCharge(
            id: Int, cartId: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("customer_address_id", id)
                put("cart_uid", cartId)
            }
        }

        /**
         * Produces a single-entry map keyed id.
         */
        fun getAddressIdParams(
            id: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("id", id)
            }
        }

        /**
         * Both values are always included, with no sentinel checks.
         */
        fun getWishListParams(
            page: Int,
            countryId: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("page", page)
                put("country_id", countryId)
            }
        }

        /**
         * Private, so it can be called only from inside this companion object. It builds the same
         * three keys for adding and for removing an item.
         */
        private fun getWishListAddRemoveParams(
            vendorId: Int,
            productId: Int,
            countryId: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("vendor_id", vendorId)
                put("product_id", productId)
                put("country_id", countryId)
            }
        }

        /**
         * vendor_id is written even when the array is empty. The finished JSON is written to the
         * debug log under the tag My Loyalty Point.
         */
        fun getMyLegalityParams(
            vendor: JSONArray,
            countryId: Int,
        ): String {
            return JSONObject().apply {
                put("vendor_id", vendor)
                put("country_id", countryId)
                Log.d("My Loyalty Point", this.toString())
            }.toString()
        }

        /**
         * quantity and unit_id are Ints passed through without range checks. notes and description
         * are kept even when empty.
         */
        fun addNonListItem(
            product_name: String,
            description: String,
            quantity: Int,
            unit_id: Int,
            notes: String,
            userCartId: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("product_name", product_name)
                put("description", description)
                put("quantity", quantity)
                put("unit_id", unit_id)
                put("notes", notes)
                put("cart_uid", userCartId)
            }
        }

        /**
         * The id argument is stored under country_id, next to city_id.
         */
        fun getAreaListParams(
            id: Int,
            cityId: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("country_id", id)
                put("city_id", cityId)
            }
        }

        /**
         * Writes one indexed key per element, in list order. For example, [4, 9] gives
         * vendor_id[0] = 4 and vendor_id[1] = 9, while an empty list gives an empty map.
         */
        fun getStoreListParams(
            vendorId: ArrayList<Int>,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                for (i in vendorId.indices) {
                    put("vendor_id[$i]", vendorId[i])
                }
            }
        }

        /**
         * Zero means not chosen for city and area, so those keys are dropped. country_id is always
         * kept.
         */
        fun getBannerParams(
            countryId: Int,
            cityId: Int,
            areaId: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("country_id", countryId)
                if (cityId != 0) {
                    put("city_id", cityId)
                }
                if (areaId != 0) {
                    put("area_id", areaId)
                }
            }
        }


        /**
         * Uses greater than zero rather than not equal to zero, so negative ids are dropped here
         * as well. For example, cityId -1 leaves city_id out, although getBannerParams would keep
         * it.
         */
        fun getSearchParams(
            countryId: Int,
            cityId: Int,
            areaId: Int,
            term: String,
            page: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("country_id", countryId)
                if (cityId > 0) {
                    put("city_id", cityId)
                }

                if (areaId > 0) {
                    put("area_id", areaId)
                }
                put("term", term)
                put("page", page)
            }
        }


        /**
         * Both values are always included.
         */
        fun getVendorCategoriesParams(
            vendorId: Int,
            countryId: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("vendor_id", vendorId)
                put("country_id", countryId)
            }
        }

        /**
         * categoryId is a String, and an empty one leaves category_id out. Zero cityId or areaId
         * drops those keys, while country_id and page are always present.
         */
        fun getCategoriesParams(
            categoryId: String,
            countryId: Int,
            cityId: Int,
            areaId: Int,
            page: Int,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("country_id", countryId)
                put("page", page)
                if (!categoryId.equals("")) {
                    put("category_id", categoryId)
                }
                if (cityId != 0) {
                    put("city_id", cityId)
                }
                if (areaId != 0) {
                    put("area_id", areaId)
                }
            }
        }

        /**
         * cartId is the String cart uid, and qty is stored under quantity as given. notes is
         * included even when empty.
         */
        fun getAadCartParams(
            cartId: String,
            vendorId: Int,
            productId: Int,
            qty: Int,
            countryId: Int,
            notes: String,
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {
                put("vendor_id", vendorId)
                put("product_id", productId)
                put("country_id", countryId)
                put("quantity", qty)
                put("cart_uid", cartId)
                put("notes", notes)
            }
        }

        /**
         * All three values are Ints and are always included.
         */
        fun getProductReviewsParams(
            productId: Int,
            vendorId: Int,
            page: Int
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {

                put("product_id", productId)
                put("vendor_id", vendorId)
                put("page", page)

            }
        }

        /**
         * cartId is an Int stored under id, not the String cart_uid that the other cart builders
         * use.
         */
        fun getUpdateCartNotesParams(
            cartId: Int,
            notes: String
        ): HashMap<String, Any> {
            return HashMap<String, Any>().apply {

                put("notes", notes)
                put("id", cartId)

            }
        }

    }
}
