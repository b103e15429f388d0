/*
 * Checks that the AutoValue type adapter factory routes an abstract class to its generated
 * subclass in both directions. The hand-written AutoValue_GsonUtilsTest_Point follows the
 * Outer_Inner naming the factory derives.
 */
package com.evrolia.hdt.epl.gson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.jupiter.api.Test;

class GsonUtilsTest {
	abstract static class Point {
		abstract int x();
	}

	@Test
	void autoValueClassesAreReadAndWrittenThroughTheirGeneratedClass() {
		GsonBuilder builder = new GsonBuilder();
		GsonUtils.configureGsonWithAutoValueSupport(builder);
		Gson gson = builder.create();
		Point point = gson.fromJson("{\"x\":3}", Point.class);
		assertEquals(3, point.x());
		// Passing Point.class as the type makes Gson go through the factory rather than the
		// runtime class.
		assertEquals("{\"x\":3}", gson.toJson(point, Point.class));
	}
}

/** Written as AutoValue would generate it for {@link GsonUtilsTest.Point}. */
final class AutoValue_GsonUtilsTest_Point extends GsonUtilsTest.Point {
	/**
	 * Gson's reflective adapter uses this field name as the JSON key "x".
	 */
	private final int x;

	AutoValue_GsonUtilsTest_Point(int x) {
		this.x = x;
	}

	@Override
	int x() {
		return x;
	}
}
