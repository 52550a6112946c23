/*
 * Subclasses Gson's TypeToken so ArrayList<Object> keeps its full generic type at runtime.
 */
package com.ixvaza.cps.others.gson;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class JsonDeserializationContextExtKt$deserializeListOfOrThrowException$listType$1 extends TypeToken<ArrayList<Object>> {
}
