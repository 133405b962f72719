/*
 * Declares a private Gson type token that captures the Int type.
 */
package com.evnovio.oxygen6

import com.google.gson.reflect.TypeToken

private class WelcomeActivityLoadPrefToken1 : TypeToken<Int>() {}
