package com.weldatia.activities

import com.weldatia.model.Country
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

// Type token for deserializing a list of countries.
internal class CountryListType : TypeToken<ArrayList<Country>>()
