package com.minevel.aiqua.api.request

/** Marker for the recommendation requests that [RequestBuilder] subclasses build. */
interface Request
