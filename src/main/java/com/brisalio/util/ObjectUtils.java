package com.brisalio.util;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Utility methods for working with objects
 */
public abstract class ObjectUtils {

	/**
	 * Dumps information about the object to stderr
	 * @param title
	 * @param object
	 */
	public static void dump(String title, Object object) {

		// object must not be null, or getClass() throws NullPointerException.
		Class type = object.getClass();

		System.err.printf("=== %s ===\n", title);

		if (type.isInterface())
			System.err.printf("+ interface %s\n", type.getCanonicalName());
		else if (type.isAnnotation())
			System.err.printf("+ annotation %s\n", type.getCanonicalName());
		else if (type.isEnum())
			System.err.printf("+ enum %s\n", type.getCanonicalName());
		else if (type.isPrimitive())
			System.err.printf("+ primitive %s\n", type.getCanonicalName());
		else
			System.err.printf("+ class %s\n", type.getCanonicalName());

		if (type.getSuperclass() != Object.class)
			System.err.printf("+    extends %s\n", type.getSuperclass().getSimpleName());

		if (type.getInterfaces().length != 0)
			System.err.printf("+    implements %s\n", Lists.transform(ImmutableList.copyOf(type.getInterfaces()), new Function<Class, Object>() {
				@Override
				public String apply(Class input) {
					return input.getSimpleName();
				}
			}));

		// for each class
		while (type != Object.class) {

			// Walks from the runtime class up to, but not including, Object, printing every field
			// each class declares, private and static ones included.
			System.err.printf("-- declared in: %s --\n", type);

			// for each declared field

			for (Field field : type.getDeclaredFields()) {

				// Generic field types print their full generic signature; plain
				// classes print their simple name.

				String fieldTypeName;

				if (field.getGenericType() instanceof Class)
					fieldTypeName = field.getType().getSimpleName();
				else
					fieldTypeName = field.getGenericType().toString();

				// Reading the field may still fail; in that case the value is printed as ???.

				try {

					// Needed to read private fields. Only IllegalAccessException is caught; any
					// other exception from here ends the dump.
					field.setAccessible(true);
					Object value = field.get(object);
					System.err.printf("-  (%s)%s = (%s)%s\n", fieldTypeName, field.getName(), value == null ? "null" : value.getClass().getSimpleName(), value == null ? "" : value);
				} catch (IllegalAccessException e) {

					System.err.printf("-  (%s)%s = ???\n", fieldTypeName, field.getName());
				}
			}

			// next

			type = type.getSuperclass();
		}

		System.err.printf("===\n");
	}

	/**
	 * Same as <code>Object.equals</code>, but works with arrays
	 * @param subObject
	 * @param superObject
	 * @return
	 */
	public static <P, C extends P> boolean isEqual(final C subObject, final P superObject) {

		// Also covers both arguments being null.
		if (subObject == superObject)
			return true;

		// superObject may still be null past here; both branches below then return false. The
		// arrays are wrapped in one-element arrays so deepEquals handles primitive and nested
		// arrays. Example: two int[]{1, 2} compare equal, where equals would compare identity.
		if (subObject == null)
			return false;

		// When the receiver is an array, use Arrays.deepEquals, which compares
		// the arrays element by element.

		if (subObject.getClass().isArray())
			return Arrays.deepEquals(new Object[] { subObject }, new Object[] { superObject });

		// Otherwise, use the object's equal function.

		return subObject.equals(superObject);
	}
}
