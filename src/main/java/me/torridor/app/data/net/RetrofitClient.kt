/*
 * Builds one shared Retrofit instance on first use and hands out APIService proxies backed by it.
 * Bodies are handled as plain strings, and calls come back as RxJava Observables.
 */
package me.torridor.app.data.net

import android.content.Context
import me.torridor.quadads_p.net.StringConverterFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

object RetrofitClient {
    @Volatile
    private var instance: Retrofit? = null

    private fun getInstance(context: Context): Retrofit {
        if (instance == null) {
            synchronized(this) {
                if (instance == null) {
                    instance = Retrofit.Builder()
                            .baseUrl(System.getProperty("service.url", "http://service.example/"))
                            .addConverterFactory(StringConverterFactory())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .build()
                }
            }
        }

        return instance!!
    }

    fun getService(ctx: Context) : APIService {
        return getInstance(ctx).create(APIService::class.java)
    }
}
