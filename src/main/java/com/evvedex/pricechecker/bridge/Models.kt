package com.evvedex.pricechecker.bridge

import kotlinx.serialization.json.Json

val BridgeJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true // null strings for non-null fields fall back to defaults
    isLenient = true
}
