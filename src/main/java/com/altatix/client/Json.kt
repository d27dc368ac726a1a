package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper

/** The shared JSON mapper; its Kotlin module reads data classes. */
object Json {
    val mapper: ObjectMapper = jacksonObjectMapper()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
