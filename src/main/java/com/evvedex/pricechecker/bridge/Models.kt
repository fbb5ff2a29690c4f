package com.evvedex.pricechecker.bridge

import kotlinx.serialization.json.Json

val bridgeJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true // null strings for non-null fields fall back to defaults
    isLenient = true
}
