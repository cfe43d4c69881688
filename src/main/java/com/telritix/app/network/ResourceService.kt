package com.telritix.app.network

import com.telritix.app.model.ResourceResponse
import retrofit2.Call
import retrofit2.http.GET

/** Retrofit interface for the home list, on the base https://resources.example/. */
interface ResourceService {
    @GET("api/resources")
    fun getResources(): Call<ResourceResponse>
}
