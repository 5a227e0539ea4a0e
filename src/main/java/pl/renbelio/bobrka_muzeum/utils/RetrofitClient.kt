/*
 * Declares the Retrofit HTTP API: one POST sends a JSON body and gets back a list of Track parsed
 * by Gson, and one streaming GET fetches any URL as a raw body. create builds the implementation
 * against a base URL.
 */
package pl.renbelio.bobrka_muzeum.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.util.ArrayList

import okhttp3.ResponseBody

import pl.renbelio.bobrka_muzeum.Constants
import pl.renbelio.bobrka_muzeum.models.Track

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface RetrofitClient {

    /**
     * Header and path come from Constants; the returned Call does nothing until it is executed or
     * enqueued.
     */
    @Headers(Constants.RETROFIT_POST_HEADER)
    @POST(Constants.RETROFIT_POST_NAME)
    fun getDataFromApi(@Body jsonObject: JsonObject): Call<ArrayList<Track>>

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>

    companion object {

        // url must end with "/" or Retrofit's baseUrl throws; relative paths such as "renbelio"
        // resolve against it.
        fun create(url: String): RetrofitClient {
            // Lenient mode lets Gson accept slightly malformed JSON; Retrofit uses the first
            // converter that can handle a type, so Scalars takes String and primitive bodies while
            // Gson takes the rest.
            val gson = GsonBuilder()
                    .setLenient()
                    .create()
            return Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(RetrofitClient::class.java)
        }
    }
}
