package com.melnero.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the messages of a resource bundle in a locale, formatted with their arguments.
 * A key that the bundle does not hold is returned as it is, with its arguments.
 */
public class LocaleStringManager {

    private ResourceBundle bundle;

    private LocaleStringManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @param caller the object whose class loader finds the bundle
     * @param bundleName the base name of the bundle
     * @param locale the locale, or null for the default one
     */
    public static LocaleStringManager getManager(Object caller, String bundleName, Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();
        ClassLoader loader = caller == null ? null : caller.getClass().getClassLoader();
        if (loader == null)
            loader = LocaleStringManager.class.getClassLoader();
        try {
            return new LocaleStringManager(ResourceBundle.getBundle(bundleName, locale, loader));
        } catch (MissingResourceException e) {
            return new LocaleStringManager(null);
        }
    }

    public String getString(String key) {
        return getString(key, (Object[]) null);
    }

    public String getString(String key, Object a) {
        return getString(key, new Object[] { a });
    }

    public String getString(String key, Object a, Object b) {
        return getString(key, new Object[] { a, b });
    }

    public String getString(String key, Object[] args) {
        String text = null;
        try {
            if (bundle != null)
                text = bundle.getString(key);
        } catch (MissingResourceException e) {
        }
        if (text == null)
            return args == null ? key : key + " " + Arrays.asList(args);
        return args == null ? text : MessageFormat.format(text, args);
    }
}
