/*
 * Runs a search filter screen and hands the chosen filter back to the screen that opened it as
 * activity result extras. open() packs the current filter into the launch intent, and getExtra()
 * restores it into string id fields, where "" means the "All" entry. City and brand lists come
 * from network requests, and the matching brand starts a second request for its models; the fuel,
 * engine and pick lists are built in code. Each list marks the entry whose id equals the stored id
 * as selected, while the populate methods record new picks into the id fields. Apply returns those
 * fields with RESULT_OK, and Clear returns them emptied.
 */
package com.weldatia.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import apps.wm.imoneh.webapi.RetrofitResponse

import com.weldatia.R
import com.weldatia.adapter.BrandFilterAdapter
import com.weldatia.adapter.CategoryFilterAdapter
import com.weldatia.adapter.CityFilterAdapter
import com.weldatia.adapter.EngineTypeAdapter
import com.weldatia.adapter.FuelTypeAdapter
import com.weldatia.adapter.PickTypeAdapter
import com.weldatia.model.Brand
import com.weldatia.model.City
import com.weldatia.model.FuelType
import com.weldatia.model.Model
import com.weldatia.utils.AppPreferences
import com.weldatia.utils.AppSession
import com.weldatia.webapi.APIClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_filter.*

import org.json.JSONObject

import retrofit2.Call

/**
 * The string id fields, not the adapters' isSelected flags, are what Apply and Clear return; "" in
 * any of them stands for the "All" entry.
 */
class FilterActivity : LocalizeActivity(), View.OnClickListener {

    private var currActivity: Activity = this
    private var currContext: Context = this
    private var cityID : String = ""
    private var brandID : String = ""
    private var categoryID : String = ""
    private var fuelTypeID : String = ""
    private var pickTypeID : String = ""
    private var engineTypeID : String = ""
    private var price : String = ""
    private var ratingValue : String = ""

    /**
     * Responses clear and refill these lists in place, then call notifyDataSetChanged on the
     * adapter built over each list in its init method.
     */
    private var arrCity: ArrayList<City> = ArrayList()

    private var arrBandName : ArrayList<Brand> = ArrayList()
    private var arrCategory : ArrayList<Model> = ArrayList()

    private var arrFuelType : ArrayList<FuelType> = ArrayList()
    /**
     * Engine and pick types reuse FuelType as a plain id and name holder.
     */
    private var arrEngineType : ArrayList<FuelType> = ArrayList()
    private var arrPickType : ArrayList<FuelType> = ArrayList()

    private lateinit var cityAdapter : CityFilterAdapter
    private lateinit var brandAdapter : BrandFilterAdapter
    private lateinit var categoryAdapter : CategoryFilterAdapter
    private lateinit var fuelTypeAdapter : FuelTypeAdapter
    private lateinit var engineTypeAdapter : EngineTypeAdapter
    private lateinit var pickTypeAdapter : PickTypeAdapter

    companion object {

        /**
         * Writes each value under the same key that Apply and Clear use, so a returned result can
         * be passed straight back in; the result reaches the caller's onActivityResult with
         * request code 1234.
         */
        fun open(currActivity: Activity,
                 cityID: String,
                 brandID: String,
                 categoryID: String,
                 price: String,
                 ratingValue: String,
                 pickTypeID: String,
                 fuelTypeID: String,
                 engineTypeID: String) {
            val intent = Intent(currActivity, FilterActivity::class.java)
            intent.putExtra("cityID", cityID)
            intent.putExtra("brandID", brandID)
            intent.putExtra("categoryID", categoryID)
            intent.putExtra("fuelTypeID", fuelTypeID)
            intent.putExtra("pickTypeID", pickTypeID)
            intent.putExtra("engineTypeID", engineTypeID)
            intent.putExtra("price", price)
            intent.putExtra("ratingValue", ratingValue)
            currActivity.startActivityForResult(intent, 1234)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filter)

        // getExtra must run first, because the service callbacks and the init methods compare
        // against the ids it restores. The two requests start before their adapters exist, and
        // their callbacks use cityAdapter and brandAdapter, so they rely on the responses being
        // handled after these init calls finish.
        getExtra()
        callCityService()
        callBrandService()

        initCityRecyclerView()
        initBrandRecyclerView()
        initCategoryRecyclerView()
        initFuelTypeRecycler()
        initEngineTypeRecycler()
        initPickTypeRecycler()
        // The price and rating listeners are attached only after the stored values are written
        // into the views, so restoring them skips the clamping, toast and rewriting those
        // listeners do.
        setSeekBarPerDayPrice()
        setRatingBar()
        setListener()
    }

    private fun getExtra() {
        cityID = intent.getStringExtra("cityID")
        brandID = intent.getStringExtra("brandID")
        categoryID = intent.getStringExtra("categoryID")
        fuelTypeID = intent.getStringExtra("fuelTypeID")
        pickTypeID = intent.getStringExtra("pickTypeID")
        engineTypeID = intent.getStringExtra("engineTypeID")
        price = intent.getStringExtra("price")
        ratingValue = intent.getStringExtra("ratingValue")

        // A stored rating of "0.0" or "" means no minimum. This runs before setRatingBar attaches
        // its listener, so setting the bar here leaves ratingValue as received; "3.5", for
        // example, shows 3.5 stars.
        if (ratingValue != "0.0" && ratingValue != ""){
            ratingReq.rating = ratingValue.toFloat()
        }else{
            ratingReq.rating = 0F
        }
    }

    private fun setRatingBar() {
        // Stores the float as text, so 4 stars becomes "4.0" and a reset to 0 becomes "0.0", which
        // getExtra treats as unset. It also fires when the rating is set from code, as Clear does.
        ratingReq.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, value, fromUser -> ratingValue = value.toString() }
    }

    /*********** City *********/
    private fun callCityService() {
        // Used only when no user details are stored; otherwise the stored user's country decides
        // which cities are requested.
        var countryID : String ="179"
        if(AppPreferences.getInstance(currActivity).userDetails!=null) {
            countryID = AppPreferences.getInstance(currActivity).userDetails!!.countryId.toString()
        }

        val call : Call<String> = APIClient.getClient().getCityList(countryID)

        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    // The city list sits one level deeper than the brand and model lists, under
                    // data.data.
                    val jsonObject = JSONObject(response.toString())
                    val jsonObjData = jsonObject.optJSONObject("data")

                    val jsonArray = jsonObjData.optJSONArray("data")
                    val typeToken = object : TypeToken<ArrayList<City>>() {}.type
                    val list: ArrayList<City>? = Gson().fromJson(jsonArray.toString(), typeToken)

                    // The list is emptied before the size check, so a response without cities
                    // leaves arrCity empty.
                    arrCity.clear()

                    if (list != null && list.size > 0) {

                        // Prepends an "All" entry with id "" so that an empty cityID selects it
                        // and resetAllFilter can select it by index 0. The label goes into name
                        // when the locale is "ar" and into enName otherwise.
                        val allCity = City()
                        allCity.id = ""
                        allCity.isSelected = true
                        if (AppSession.locale == "ar") {
                            allCity.name = currActivity.getString(R.string.all)
                        } else {
                            allCity.enName = currActivity.getString(R.string.all)
                        }

                        arrCity.add(0, allCity)
                        arrCity.addAll(list)
                        cityAdapter.notifyDataSetChanged()

                        // Marks the entry whose id equals cityID and stops. Entries before it are
                        // unselected, and entries after it keep the isSelected value Gson parsed.
                        // With cityID "" the loop ends at index 0, leaving "All" selected.
                        for (city in arrCity){
                            if (city.id ==cityID){
                                city.isSelected = true
                                cityAdapter.notifyDataSetChanged()
                                break
                            }else{
                                city.isSelected = false
                                cityAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun initCityRecyclerView() {
        val layoutManager =
            LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)
        // The adapter must be assigned here before any city response is handled, because that
        // callback calls cityAdapter.
        rvCity.layoutManager = layoutManager

        cityAdapter =
            CityFilterAdapter(
                this.currActivity,
                arrCity
            )
        rvCity.adapter = cityAdapter
    }

    /*********** Brand *********/

    private fun callBrandService() {
        // Brands come in a top-level data array, unlike cities.
        val call : retrofit2.Call<String> = APIClient.getClient().getBrandNameList()

        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    val jsonObjData = jsonObject.optJSONArray("data")
                    val typeToken = object : TypeToken<ArrayList<Brand>>() {}.type
                    if (jsonObjData != null && jsonObjData.length() > 0) {

                        val list: ArrayList<Brand>? = Gson().fromJson(jsonObjData.toString(), typeToken)

                        arrBandName.clear()

                        if (list != null && list.size > 0) {

                            // The same "All" entry as for cities, placed at index 0.
                            val allBrand = Brand()
                            allBrand.id = ""
                            allBrand.isSelected = true
                            if (AppSession.locale == "ar") {
                                allBrand.name = currActivity.getString(R.string.all)
                            } else {
                                allBrand.enName = currActivity.getString(R.string.all)
                            }

                            arrBandName.add(0, allBrand)
                            arrBandName.addAll(list)
                            brandAdapter.notifyDataSetChanged()

                            // This loop does not stop at the match, so every brand is visited and
                            // all but the match are unselected. A match with a non-empty brandID
                            // also loads that brand's models, which restores the model row when
                            // the screen reopens with a brand set; brandID has to be numeric for
                            // toInt.
                            for (brand in arrBandName){
                                if (brand.id ==brandID){
                                    brand.isSelected = true
                                    brandAdapter.notifyDataSetChanged()
                                    if (brandID.isNullOrEmpty() == false)
                                        callAddModelService(brandID.toInt())
                                }else{
                                    brand.isSelected = false
                                    brandAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Loads one brand's models into the category row. The row becomes visible only after a
     * non-empty list has arrived, so after populateBrand hides it, a brand without models keeps it
     * hidden.
     */
    private fun callAddModelService(brandID: Int) {
        val call : retrofit2.Call<String> = APIClient.getClient().getModelList(brandID)

        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val jsonObject = JSONObject(response)
                    val jsonArray = jsonObject.optJSONArray("data")
                    val typeToken = object : TypeToken<ArrayList<Model>>() {}.type
                    if (jsonArray != null && jsonArray.length() > 0) {
                        val list: ArrayList<Model>? = Gson().fromJson(jsonArray.toString(), typeToken)

                        // Cleared only when the response has entries, so an empty response leaves
                        // the previous models in the list.
                        arrCategory.clear()

                        if (list != null && list.size > 0) {

                            val allModel = Model()
                            allModel.id = ""
                            allModel.isSelected = true
                            if (AppSession.locale == "ar") {
                                allModel.name = currActivity.getString(R.string.all)
                            } else {
                                allModel.enName = currActivity.getString(R.string.all)
                            }

                            arrCategory.add(0, allModel)
                            arrCategory.addAll(list)
                            categoryAdapter.notifyDataSetChanged()
                            llCategory.visibility = View.VISIBLE

                            // Selects the model whose id matches categoryID. After populateBrand
                            // has reset categoryID to "", that is the "All" entry.
                            for (model in arrCategory){
                                if (model.id ==categoryID){
                                    model.isSelected = true
                                    categoryAdapter.notifyDataSetChanged()
                                }else{
                                    model.isSelected = false
                                    categoryAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    private fun initBrandRecyclerView() {
        val layoutManager =
            LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)
        rvBrand.layoutManager = layoutManager

        brandAdapter =
            BrandFilterAdapter(
                this.currActivity,
                arrBandName
            )
        rvBrand.adapter = brandAdapter
    }

    /*********** Category *********/

    private fun initCategoryRecyclerView() {
        val layoutManager =
            LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)
        rvCategory.layoutManager = layoutManager

        categoryAdapter =
            CategoryFilterAdapter(
                this.currActivity,
                arrCategory
            )
        rvCategory.adapter = categoryAdapter
    }

    /********* FuelType ******/

    private fun initFuelTypeRecycler() {
        val layoutManager =
            LinearLayoutManager(currContext, LinearLayoutManager.HORIZONTAL, false)
        rvFuelType.layoutManager = layoutManager
        // Cleared first so the list always holds exactly six fixed entries: "" for All and "1" to
        // "5" for the rest. These ids are what fuelTypeID stores and Apply returns.
        arrFuelType.clear()

        val fuelallModel = FuelType()
        fuelallModel.id = ""
        fuelallModel.name = getString(R.string.all)

        val petrolModel = FuelType()
        petrolModel.id = "1"
        petrolModel.name = getString(R.string.petrol)

        val dieselModel = FuelType()
        dieselModel.id = "2"
        dieselModel.name = getString(R.string.diesel)

        val cngModel = FuelType()
        cngModel.id = "3"
        cngModel.name = getString(R.string.cng)

        val electricityModel = FuelType()
        electricityModel.id = "4"
        electricityModel.name = getString(R.string.electricity)

        val hybridModel = FuelType()
        hybridModel.id = "5"
        hybridModel.name = getString(R.string.hybrid)

        arrFuelType.add(0, fuelallModel)
        arrFuelType.add(petrolModel)
        arrFuelType.add(dieselModel)
        arrFuelType.add(cngModel)
        arrFuelType.add(electricityModel)
        arrFuelType.add(hybridModel)
        fuelTypeAdapter =
            FuelTypeAdapter(
                this.currActivity,
                arrFuelType
            )
        rvFuelType.adapter = fuelTypeAdapter

        // Runs after the adapter is set and visits every entry, so only the one whose id equals
        // fuelTypeID stays selected. For example, "2" selects diesel and "" selects All.
        for (fuelType in arrFuelType){
            if (fuelType.id ==fuelTypeID){
                fuelType.isSelected = true
                fuelTypeAdapter.notifyDataSetChanged()
            }else{
                fuelType.isSelected = false
                fuelTypeAdapter.notifyDataSetChanged()
            }
        }
    }

    /********* EngineType ******/

    private fun initEngineTypeRecycler() {
        val layoutManager =
            LinearLayoutManager(currContext, LinearLayoutManager.HORIZONTAL, false)
        rvEngineType.layoutManager = layoutManager
        // Three fixed entries: "" for All, "1" for automatic and "2" for manual.
        arrEngineType.clear()

        val engineallModel = FuelType()
        engineallModel.id = ""
        engineallModel.name = getString(R.string.all)

        val automaticModel = FuelType()
        automaticModel.id = "1"
        automaticModel.name = getString(R.string.automatic)

        val manualModel = FuelType()
        manualModel.id = "2"
        manualModel.name = getString(R.string.manual)

        arrEngineType.add(0, engineallModel)
        arrEngineType.add(automaticModel)
        arrEngineType.add(manualModel)
        engineTypeAdapter =
            EngineTypeAdapter(
                this.currActivity,
                arrEngineType
            )
        rvEngineType.adapter = engineTypeAdapter

        for (engineType in arrEngineType){
            if (engineType.id ==engineTypeID){
                engineType.isSelected = true
                engineTypeAdapter.notifyDataSetChanged()
            }else{
                engineType.isSelected = false
                engineTypeAdapter.notifyDataSetChanged()
            }
        }
    }

    /********* PickType ******/

    private fun initPickTypeRecycler() {
        val layoutManager =
            LinearLayoutManager(currContext, LinearLayoutManager.HORIZONTAL, false)
        rvPickupType.layoutManager = layoutManager
        // Three fixed entries: "" for All, "1" for pick and "2" for drop.
        arrPickType.clear()

        val pickallModel = FuelType()
        pickallModel.id = ""
        pickallModel.name = getString(R.string.all)

        val pickModel = FuelType()
        pickModel.id = "1"
        pickModel.name = getString(R.string.pick)

        val dropModel = FuelType()
        dropModel.id = "2"
        dropModel.name = getString(R.string.drop)

        arrPickType.add(0, pickallModel)
        arrPickType.add(pickModel)
        arrPickType.add(dropModel)

        pickTypeAdapter =
            PickTypeAdapter(
                this.currActivity,
                arrPickType
            )
        rvPickupType.adapter = pickTypeAdapter

        for (pickType in arrPickType){
            if (pickType.id ==pickTypeID){
                pickType.isSelected = true
                pickTypeAdapter.notifyDataSetChanged()
            }else{
                pickType.isSelected = false
                pickTypeAdapter.notifyDataSetChanged()
            }
        }
    }



    /********* SeekBar Setup ****/

    private fun setSeekBarPerDayPrice() {
        // The currency label falls back to "SAR" when no user details are stored; it only affects
        // the two range labels.
        var symbol = "SAR"
        if(AppPreferences.getInstance(currActivity).userDetails!=null) {
            symbol = AppPreferences.getInstance(currActivity).userDetails!!.currency
        }

        // The bar runs from 0 to 5000, but the price range is 10 to 5000. The seek listener below
        // maps progress under 10 to 10 plus the progress.
        sbPricePerDay.max = 5000
        tvPerDayMinPrice.text = symbol + " "+ "10"
        tvPerDayMaxPrice.text = symbol + " "+ "5000"


        // A price of "0", "0.0" or "" counts as unset and shows 10 without moving the bar. A
        // stored price must be a whole number for toInt.
        if (price != "0" && price != "0.0" && price != ""){
            etPerDayPrice.setText(price)
            sbPricePerDay.progress = price.toInt()
        }else{
            etPerDayPrice.setText("10")
        }

        etPerDayPrice.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Emptying the field moves the bar to 5000, and its listener then writes
                    // "5000" back into the field and into price.
                    if (s!!.length > 0) {
                        val minValue = 10
                        val maxValue = 5000
                        // The field takes digits only; a number past the Int range counts as above
                        // the maximum.
                        val strValue: Int = s.toString().toIntOrNull() ?: Int.MAX_VALUE
                        // Keeps the cursor at the end, since the seek listener can rewrite the
                        // whole text after each edit.
                        etPerDayPrice.setSelection(etPerDayPrice.length())
                        // Out-of-range input snaps the bar to the nearer bound and shows a toast.
                        // Typing 7 sets progress 10, whose listener replaces the text with "10"
                        // and sets price to "10". The text and the bar feed each other until the
                        // progress stops changing, because SeekBar reports only real changes.
                        if (!(minValue <= strValue && maxValue >= strValue)) {
                            if (strValue > 5000) {
                                sbPricePerDay.progress = 5000
                            } else if (strValue < 10) {
                                sbPricePerDay.progress = 10
                            }
                            Toast.makeText(currContext,  getString(R.string.invalid_value), Toast.LENGTH_SHORT).show()
                        } else {
                            sbPricePerDay.progress = strValue
                        }
                    } else {
                        sbPricePerDay.progress = 5000
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            })

        sbPricePerDay.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 0 to 9 is shifted by 10, so progress 3 shows and stores 13 instead of
                // 10; progress 10 to 5000 is used as is. Only this listener writes price, so typed
                // values reach price through the bar.
                if (progress < 10) {
                    etPerDayPrice.setText((10 + progress).toString())
                    price = (10 + progress).toString()
                } else if (10 <= progress && 5000 >= progress) {
                    etPerDayPrice.setText(progress.toString())
                    price = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * setup on Listeners
     */

    private fun setListener() {
        ivCross.setOnClickListener(this)
        btnClear.setOnClickListener(this)
        btnApply.setOnClickListener(this)
    }

    override
    fun onClick(v: View?) {
        // Leaving through onBackPressed sets no result, so the caller receives the default
        // RESULT_CANCELED and keeps its filter.
        if (v!!.id == R.id.ivCross) {
            onBackPressed()

        } else if (v.id == R.id.btnApply) {
            // Returns the ids as currently held. Price is still "" if no stored price was given
            // and the bar never moved, because only the seek listener writes it.
            val intent = Intent()
            intent.putExtra("cityID", cityID)
            intent.putExtra("brandID", brandID)
            intent.putExtra("categoryID", categoryID)
            intent.putExtra("fuelTypeID", fuelTypeID)
            intent.putExtra("pickTypeID", pickTypeID)
            intent.putExtra("engineTypeID", engineTypeID)
            intent.putExtra("price", price)
            intent.putExtra("ratingValue", ratingValue)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else if (v.id == R.id.btnClear) {
            // Clear also finishes with RESULT_OK and returns empty ids, so the caller drops its
            // filter. The view resets below only change what shows before the screen closes.
            cityID = ""
            brandID = ""
            categoryID = ""
            fuelTypeID = ""
            pickTypeID = ""
            engineTypeID = ""

            resetAllFilter()
            // Runs the seek setup again while price still holds the old value, so the field and
            // bar first show that value. Setting the text to "10" can then go through the text
            // watcher and seek listener and write "10" into price, which is why price is set to ""
            // last.
            setSeekBarPerDayPrice()
            // ratingValue is not cleared directly here; the rating listener stores "0.0" for this
            // reset, a form that getExtra treats as unset.
            ratingReq.rating = 0F
            etPerDayPrice.setText("10")
            price = ""

            val intent = Intent()
            intent.putExtra("cityID", cityID)
            intent.putExtra("brandID", brandID)
            intent.putExtra("categoryID", categoryID)
            intent.putExtra("fuelTypeID", fuelTypeID)
            intent.putExtra("pickTypeID", pickTypeID)
            intent.putExtra("engineTypeID", engineTypeID)
            intent.putExtra("price", price)
            intent.putExtra("ratingValue", ratingValue)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Selects index 0 of every list, which is the "All" entry each list is built or filled with. A
     * list that is still empty, such as the models before any brand has loaded, stays empty. Only
     * the flags change here; onClick clears the id fields itself.
     */
    private fun resetAllFilter() {

        for (i in 0 until arrCity.size) {
            if (i == 0) {
                arrCity[i].isSelected = true
                cityAdapter.notifyDataSetChanged()
            } else {
                arrCity[i].isSelected = false
                cityAdapter.notifyDataSetChanged()
            }
        }

        for (i in 0 until arrBandName.size) {
            if (i == 0) {
                arrBandName[i].isSelected = true
                brandAdapter.notifyDataSetChanged()
            } else {
                arrBandName[i].isSelected = false
                brandAdapter.notifyDataSetChanged()
            }
        }

        for (i in 0 until arrCategory.size) {
            if (i == 0) {
                arrCategory[i].isSelected = true
                categoryAdapter.notifyDataSetChanged()
            } else {
                arrCategory[i].isSelected = false
                categoryAdapter.notifyDataSetChanged()
            }
        }

        for (i in 0 until arrFuelType.size) {
            if (i == 0) {
                arrFuelType[i].isSelected = true
                fuelTypeAdapter.notifyDataSetChanged()
            } else {
                arrFuelType[i].isSelected = false
                fuelTypeAdapter.notifyDataSetChanged()
            }
        }

        for (i in 0 until arrPickType.size) {
            if (i == 0) {
                arrPickType[i].isSelected = true
                pickTypeAdapter.notifyDataSetChanged()
            } else {
                arrPickType[i].isSelected = false
                pickTypeAdapter.notifyDataSetChanged()
            }
        }

        for (i in 0 until arrEngineType.size) {
            if (i == 0) {
                arrEngineType[i].isSelected = true
                engineTypeAdapter.notifyDataSetChanged()
            } else {
                arrEngineType[i].isSelected = false
                engineTypeAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * These setters only record the id and change no isSelected flag.
     */
    fun populateCity(city: City) {
        cityID = city.id
    }

    /**
     * Picking a real brand reloads the category list for it. "All" has id "" and triggers no
     * request. Either way no model is chosen yet, and the old brand's models are hidden until
     * the new ones load.
     */
    fun populateBrand(brand: Brand) {
        brandID = brand.id
        categoryID = ""
        llCategory.visibility = View.GONE
        if (brandID.isNullOrEmpty() == false)
            callAddModelService(brandID.toInt())
    }

    /**
     * Picking "All" here stores "", so Apply returns no model filter while brandID may still be
     * set.
     */
    fun populateCategory(model: Model) {
        categoryID = model.id
    }

    fun populateFuelType(fuelType: FuelType) {
        fuelTypeID = fuelType.id
    }

    fun populateEngineType(engineType: FuelType) {
        // Both engine and pick choices arrive as FuelType, so only the method called decides which
        // field is set.
        engineTypeID = engineType.id
    }

    fun populatePickType(pickType: FuelType) {
        pickTypeID = pickType.id
    }
}
