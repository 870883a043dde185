/*
 * Single shared top-level Gson instance, which createJsonBodyForObject uses for serialization.
 */
package com.quatato.lib_net.extend

import com.google.gson.Gson

val gson = Gson()
