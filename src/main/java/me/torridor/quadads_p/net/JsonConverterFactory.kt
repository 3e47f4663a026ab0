/*
 * Retrofit converter factory that turns response bodies into org.json JSONObject values. It
 * declines every other conversion, so Retrofit falls through to later factories.
 */
package me.torridor.quadads_p.net

import java.lang.reflect.Type
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

class JsonConverterFactory : Converter.Factory() {
    override fun requestBodyConverter(type: Type,
                                      parameterAnnotations: Array<Annotation>,
                                      methodAnnotations: Array<Annotation>,
                                      retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        // Returning null declines request-body conversion for every type.
        return null
    }

    override fun responseBodyConverter(type: Type,
                                       annotations: Array<Annotation>,
                                       retrofit: Retrofit
    ): Converter<ResponseBody, JSONObject>? {
        // Only an exact JSONObject return type matches. The body is read fully as text and then
        // parsed, so malformed JSON throws JSONException from the converter.
        return if (JSONObject::class.java == type) {
            Converter<ResponseBody, JSONObject> {
                return@Converter JSONObject(it.string())
            }
        } else {
            null
        }
    }

    companion object {
        private val MEDIA_TYPE: MediaType? = MediaType.parse("text/plain")
    }
}
