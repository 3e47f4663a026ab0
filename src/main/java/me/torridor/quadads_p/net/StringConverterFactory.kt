/*
 * Retrofit converter factory, used by RetrofitClient, that passes String bodies through as text in
 * both directions, so APIService calls emit the raw response. Types it does not recognize get
 * null, leaving them to other factories.
 */
package me.torridor.quadads_p.net

import java.lang.reflect.Type
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

class StringConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        if (String::class.java == type) {
            return Converter<ResponseBody, String> {
                return@Converter it.string()
            }
        } else if (Exception::class.java == type) {
            return Converter<ResponseBody, String> {
                return@Converter JSONObject().put("status", 0).toString()
            }
        }
        return null
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? {
        if (String::class.java == type) {
            return Converter<String, RequestBody> {
                // String request bodies are sent with the text/plain media type.
                RequestBody.create(MEDIA_TYPE, it)
            }
        }
        return null
    }

    companion object {
        val MEDIA_TYPE: MediaType? = MediaType.parse("text/plain")
    }
}
