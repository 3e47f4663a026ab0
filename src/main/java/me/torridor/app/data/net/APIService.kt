/*
 * Retrofit interface for two form-encoded POST calls, each emitting the raw response body as a
 * String through an RxJava Observable.
 */
package me.torridor.app.data.net

import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface APIService {
    @FormUrlEncoded
    @POST("/user")
    fun createUser(@Field("full_name") fName: String, @Field("email") email: String, @Field("mode") mode: String): Observable<String>

    @FormUrlEncoded
    @POST("/qr_views")
    fun postView(@Field("qr_id") id: Int?, @Field("user_id") userId: Int): Observable<String>
}
