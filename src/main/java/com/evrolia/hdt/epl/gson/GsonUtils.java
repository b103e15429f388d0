package com.evrolia.hdt.epl.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;

public final class GsonUtils {
	private GsonUtils() {
		// Don't instantiate
	}

	/**
	 * Makes the Gson read and write AutoValue value classes: an abstract class whose generated
	 * implementation, AutoValue_Name (AutoValue_Outer_Inner for a nested class), stands in the same
	 * package is read and written through that implementation.
	 */
	public static void configureGsonWithAutoValueSupport(GsonBuilder gsonBuilder) {
		gsonBuilder.registerTypeAdapterFactory(new TypeAdapterFactory() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
				Class<? super T> rawType = type.getRawType();
				if (!Modifier.isAbstract(rawType.getModifiers()) || rawType.isInterface()) {
					return null;
				}
				String name = rawType.getName();
				int packageEnd = name.lastIndexOf('.') + 1;
				String generatedName = name.substring(0, packageEnd) + "AutoValue_" + name.substring(packageEnd).replace('$', '_');
				try {
					Class<?> generated = Class.forName(generatedName, false, rawType.getClassLoader());
					return rawType.isAssignableFrom(generated) ? (TypeAdapter<T>) gson.getAdapter(generated) : null;
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
		});
	}
}
