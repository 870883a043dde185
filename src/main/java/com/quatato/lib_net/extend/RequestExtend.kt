/*
 * Builds OkHttp request bodies: raw JSON text or Gson-serialized objects become UTF-8
 * application/json bodies, and files become octet-stream multipart parts.
 */
package com.quatato.lib_net.extend

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

fun createJsonBody(json: String): RequestBody {
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
}

fun createJsonBodyForObject(data: Any): RequestBody {
    return createJsonBody(gson.toJson(data))
}

fun createMultipartBodyPartForFile(file: File): MultipartBody.Part {
    val requestFile = RequestBody.create(MediaType.parse("application/octet-stream"),file)
    // The form field is always named "file" and keeps the file's own name, so every upload arrives
    // under that single field.
    return MultipartBody.Part.createFormData("file", file.name, requestFile)
}
