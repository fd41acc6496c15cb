/*
 * Declares the web API's endpoints as a Retrofit service that APIClient.getClient instantiates
 * against its base URL. Because that Retrofit instance has only a scalars converter, every method
 * returns Call<String> holding the raw response text, which callers parse themselves. The calls
 * are meant for APIClient.getResponse, which enqueues them with shared error handling. Uploads
 * with an image use multipart, other posts use form-urlencoded fields, and GET calls carry query
 * parameters; the authorization and locale headers come from the client's interceptor, not from
 * here.
 */
package com.weldatia.webapi

import java.util.HashMap

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiInterface {
    /**
     * Each text value is sent as its own named part alongside the image part, whose name and file
     * name are set in the MultipartBody.Part the caller builds.
     */
    @POST("signup")
    @Multipart
    fun signUpUser(@Part("name") name: String,
                   @Part("email") email: String,
                   @Part("dial_code") dialCode: String,
                   @Part("mobile") mobile: String,
                   @Part("password") password: String,
                   @Part("national_id") idNumber: String,
                   @Part("fcm_id") fcmId: String,
                   @Part("device_id") deviceId: String,
                   @Part("device_type") deviceType: String,
                   @Part id_image: MultipartBody.Part): Call<String>

    /**
     * Each map entry becomes one form field named by its key, with the value sent as text.
     */
    @FormUrlEncoded
    @POST("signup/otp/verify")
    fun verifyOtp(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("otp/resend")
    fun resendOtpService(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("login")
    fun signInUser(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("logout")
    fun logout(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @GET("countries/list")
    fun getCountryList(): Call<String>

    @FormUrlEncoded
    @POST("forgot/password")
    fun forgotPassword(@FieldMap forgotPasswordParams: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("forgot/otp/verfy")
    fun verifyForgetOtp(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("forgot/password/reset")
    fun resetPassword(@FieldMap forgotPasswordParams: HashMap<String, Any>): Call<String>

    @GET("cms/privacy_policy")
    fun getPrivacyPolicy(): Call<String>

    @GET("cms/about_us")
    fun getAboutUs(): Call<String>

    @GET("cms/terms_condition")
    fun getTermsNConditions(): Call<String>

    @GET("splash_screens/list")
    fun getSplashList(): Call<String>

    @GET("brands/list")
    fun getBrandNameList(): Call<String>


    /**
     * Posts the brand id as the single form field brand_id.
     */
    @FormUrlEncoded
    @POST("models/list")
    fun getModelList(@Field("brand_id") brandId: Int): Call<String>

    /**
     * device_type is appended to the URL, so passing android gives
     * app/current/version?device_type=android.
     */
    @GET("app/current/version")
    fun getCurrentVersion(@Query("device_type") device_type: String): Call<String>

    @GET("user/settings")
    fun getSettings(): Call<String>


    @FormUrlEncoded
    @POST("vehicles/list")
    fun vechileListing(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("vehicles/details")
    fun vechileDetails(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("vehicles/favorites/add")
    fun vechileAddTofav(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("vehicles/favorites/remove")
    fun vechileRemoveFromfav(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("vehicles/favorites/list")
    fun favVechileList(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("user/booking/place")
    fun vechileBooking(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    /**
     * Both values travel as query parameters, for example notifications?type=1&page=2.
     */
    @GET("notifications")
    fun getNotification(@Query("type") type: Int,@Query("page") page: Int): Call<String>

    /**
     * Deletes one notification by id and type sent in the form body, while the delete-all call
     * below sends only type as a GET query.
     */
    @FormUrlEncoded
    @POST("notifications/delete")
    fun getDeleteNotification(@Field("id") id: Int,@Field("type") type: Int): Call<String>
    @GET("notifications/delete/all")
    fun getDeleteAllNotification(@Query("type") type: Int): Call<String>


    @GET("user/booking/listing")
    fun getBookingLIst(@Query("page") page: Int): Call<String>

    /**
     * country_id is taken as a String here, unlike the Int ids used elsewhere.
     */
    @FormUrlEncoded
    @POST("cities/list")
    fun getCityList(@Field("country_id") id: String): Call<String>

    @FormUrlEncoded
    @POST("user/booking/details")
    fun bookingDetail(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("post/inquiry")
    fun contactUs(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("user/booking/completed/details")
    fun completeBookingDetail(@Field("id") id: Int): Call<String>

    @FormUrlEncoded
    @POST("user/booking/cancel")
    fun cancelBookingService(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("user/change_password")
    fun changePasswords(@FieldMap forgotPasswordParams: HashMap<String, Any>): Call<String>

    /**
     * id_image is nullable; Retrofit leaves out a null part, so the profile can be updated without
     * a new image.
     */
    @Multipart
    @POST("user/profile/update")
    fun updateUserProfile(@Part("name") name: String,
                          @Part("email") email: String,
                          @Part("dial_code") dialCode: String,
                          @Part("mobile") mobile: String,
                          @Part("national_id") idNumber: String,
                          @Part id_image: MultipartBody.Part?): Call<String>

    /**
     * The single part carries its own form name and content type, both set by the caller.
     */
    @Multipart
    @POST("user/profile_image/update")
    fun updateprofile_img(@Part parts: MultipartBody.Part): Call<String>

    @FormUrlEncoded
    @POST("user/booking/keys/handover")
    fun keyHandOver(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("user/booking/keys/receive")
    fun keyRecived(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    @FormUrlEncoded
    @POST("user/booking/rate")
    fun rateUS(@FieldMap paramsMap: HashMap<String, Any>): Call<String>

    /**
     * Each map entry becomes a query parameter on the GET URL.
     */
    @GET("user/booking/action/details")
    fun getBookingActionList(@QueryMap categoriesParams: HashMap<String, Any>): Call<String>

    /**
     * The Double amount is sent as its text form, so 150.0 goes out as 150.0 and 99.5 as 99.5.
     */
    @FormUrlEncoded
    @POST("user/booking/generate/checkout_id")
    fun getCheckoutID(@Field("id") id: Int,@Field("total_amount") total_amount: Double): Call<String>

    /**
     * The status check takes a checkout id string instead of the booking id and amount.
     */
    @FormUrlEncoded
    @POST("user/booking/check/payment/status")
    fun CheckPayStatus(@Field("checkout_id") checkout_id: String): Call<String>


    /**
     * The amount passed as total_amount is posted under the field name customer_pending_amount.
     */
    @FormUrlEncoded
    @POST("user/booking/customer/balance/generate/checkout_id")
    fun getBalanceChackOutID(@Field("id") id: Int,@Field("customer_pending_amount") total_amount: Double): Call<String>


    @FormUrlEncoded
    @POST("user/booking/customer/balance/check/payment/status")
    fun checkBalPayStatus(@Field("checkout_id") checkout_id: String): Call<String>
}
