/*
 * Subclasses Gson's TypeToken so the Int type argument is kept at runtime.
 */
package com.evnovio.oxygen6

import com.google.gson.reflect.TypeToken

class LanguageActivityOnCreateLoadPref2 : TypeToken<Int>() {

}
