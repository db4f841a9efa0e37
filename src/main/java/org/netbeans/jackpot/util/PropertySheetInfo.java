package org.netbeans.jackpot.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.prefs.Preferences;

/**
 * The properties of a class, stored as the user's preferences in the node named after the class.
 */
public class PropertySheetInfo
{
	private final Class<?> type;

	private PropertySheetInfo(Class<?> type)
	{
		this.type = type;
	}

	/**
	 * Nothing is cached; each call makes a new instance.
	 */
	public static PropertySheetInfo find(Class<?> type)
	{
		return new PropertySheetInfo(type);
	}

	/** Sets each boolean field of the object to its stored preference, false when none is stored. */
	public void loadValues(Object bean)
	{
		// For a class p.q.C the node is "p/q/C" under the user root.
		Preferences prefs = Preferences.userRoot().node(type.getName().replace('.','/'));
		try
		{
			// Declared fields only, so inherited booleans keep their values. bean must be an
			// instance of type, or setBoolean throws.
			for (Field f : type.getDeclaredFields())
				if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers()))
				{
					// Lets private fields be set.
					f.setAccessible(true);
					f.setBoolean(bean, prefs.getBoolean(f.getName(), false));
				}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
