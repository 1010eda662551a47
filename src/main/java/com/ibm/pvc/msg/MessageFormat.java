package com.ibm.pvc.msg;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats a pattern string containing specific case normal
 * {n} tokens with given arguments.
 *
 */
public class MessageFormat {
    private ResourceBundle bundle;
    private Locale locale;

    /**
     * Creates a new MessageFormat.
     */
    public MessageFormat(String resourceBundleName) {
        // The loader comes from getClass(), so a subclass looks up bundles through its own class
        // loader.
        init(resourceBundleName, Locale.getDefault(), getClass());
    }

    /**
     * Creates a new MessageFormat.
     */
    public MessageFormat(String resourceBundleName, Locale locale) {
        init(resourceBundleName, locale, getClass());
    }

    /**
     * Creates a new MessageFormat.
     */
    public MessageFormat(String resourceBundleName, Locale locale,
                         final Class clazz) {
        init(resourceBundleName, locale, clazz);
    }

    /**
     * Initialize the MessageFormat.
     */
    protected void init(final String resourceBundleName,
                        final Locale locale,
                        final Class clazz) {
        // The bundle lookup runs privileged so the caller's permissions do not restrict reading
        // the resource through the chosen class loader.
        bundle = (ResourceBundle)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    ClassLoader loader = clazz.getClassLoader();
                    // A class loaded by the bootstrap loader reports a null class loader; the
                    // system loader stands in for it.
                    if (loader == null) {
                        loader = ClassLoader.getSystemClassLoader();
                    }
                    try {
                        return ResourceBundle.getBundle(resourceBundleName,
                                                        locale,
                                                        loader);
                    } catch (MissingResourceException e) {
                        // A missing bundle leaves bundle null, and every lookup then returns the
                        // key.
                        return null;
                    }
                }
            });
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns a string corresponding to the given resource bundle key,
     * or the key itself if no such string is found.
     * No {n} tokens are replaced.
     */
    public String getString(String key) {
        if (bundle == null)
            return key;
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Returns a string corresponding to the given resource bundle key.
     * The string may contain {n} tokens.
     * This method replaces this type tokens / argument placeholders
     * with the string value of the given arguments.
     */
    public String getString(String key, Object argument) {
        return getString(key, new Object[] {argument});
    }
    
    /**
     * Returns a string corresponding to the given resource bundle key.
     * The string may contain {n} tokens.
     * This method replaces this type tokens / argument placeholders
     * with the string value of the given arguments.
     */
    public String getString(String key, int argument) {
        // Wrapped as a string, so a placeholder shows the plain decimal value.
        return getString(key, new Object[] {Integer.toString(argument)});
    }
    
    /**
     * Returns a string corresponding to the given resource bundle key.
     * The string may contain {n} tokens.
     * This method replaces this type tokens / argument placeholders
     * with the string value of the given arguments.
     */
    public String getString(String key, char argument) {
        return getString(key, new Object[] {String.valueOf(argument)});
    }
    
    /**
     * Returns a string corresponding to the given resource bundle key.
     * The string may contain {n} tokens.
     * This method replaces this type tokens / argument placeholders
     * with the string value of the given arguments.
     */
    public String getString(String key, Object argument1,
                               Object argument2) {
        return getString(key, new Object[] {argument1, argument2});
    }

    /**
     * Returns a string corresponding to the given resource bundle key.
     * The string may contain {n} tokens.
     * This method replaces this type tokens / argument placeholders with
     * the string value of the given arguments.
     */
    public String getString(String key, Object[] arguments) {
        // A missing bundle or key falls back to the key itself, which is then formatted as the
        // pattern.
        String fmt = key;
        if (bundle != null) {
            try {
                fmt = bundle.getString(key);
            } catch (MissingResourceException e) {
                // ignore
            }
        }
        return format(fmt, arguments);
    }

    /**
     * Returns a string corresponding to the given (dynamic)
     * formatting string.
     * The string may contain {n} tokens.
     * This method replaces this type tokens / argument placeholders
     * with the string value of the given arguments.
     */
    public static String format(String fmt, Object[] arguments) {
        StringBuffer result = new StringBuffer();
        // Arguments are converted once up front, so a placeholder used twice calls toString only
        // once; a null array throws NullPointerException here.
        String[] sarguments = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] == null) {
                // A null argument is shown as "<null>" rather than failing.
                sarguments[i] = "<null>";
            } else {
                sarguments[i] = arguments[i].toString();
            }
        }
        int pos1 = 0;
        int pos2 = fmt.indexOf('{', pos1);
        // Each pass handles one '{' and copies the text between pos1 and it; pos1 always marks the
        // first character not yet appended.
        while (pos2 >= 0) {
            if ((pos2 == 0) || (fmt.charAt(pos2 - 1) != '\\')) {
                // A placeholder needs three characters, "{n}", so a '{' among the last two
                // characters cannot start one. For "ab{0" (length 4) the '{' at 2 exceeds 1, and
                // the tail is copied as is.
                if (pos2 > fmt.length() - 3) { 
                    // The remaining string tail is definetly not an argument 
                    // placeholder, so append the rest.
                    result.append(fmt.substring(pos1, fmt.length()));
                    pos1 = fmt.length();
                } else {
                    // Only a single decimal digit is recognised, so "{10}" is not a placeholder
                    // and indexes run from 0 to 9. Character.digit returns -1 for a non-digit,
                    // which the check below rejects.
                    byte argnum = (byte)Character.digit(fmt.charAt(pos2 + 1), 10);
                    if ((argnum >= 0) && (fmt.charAt(pos2 + 2) == '}')) {
                        // We have an argument placeholder, replace it.
                        result.append(fmt.substring(pos1, pos2));
                        // An index past the supplied arguments yields a marker instead of
                        // throwing, e.g. "{2}" with two arguments.
                        if (argnum >= sarguments.length) {
                            result.append("<missing argument>");
                        } else {
                            result.append(sarguments[argnum]);
                        }
                        pos1 = pos2 + 3;
                    } else {
                        // Not an argument placeholder, so part of the string template.
                        result.append(fmt.substring(pos1, pos2 + 1));
                        pos1 = pos2 + 1;
                    }
                }
            } else {
                // The backslash sits at pos2 - 1 and is dropped; when the '{' is at index 1, pos1
                // is 0 and there is nothing before the backslash to copy.
                if (pos2 != 1) {
                    // Not the beginning of the string, so append prev. chars.
                    result.append(fmt.substring(pos1, pos2 - 1));
                }
                // If previous character was a \, we know this is not
                // a placeholder. Append the escaped character { and continue.
                result.append('{');
                pos1 = pos2 + 1;
            }
            pos2 = fmt.indexOf('{', pos1);
        }
        if (pos1 < fmt.length()) {
            // Append the rest
            result.append(fmt.substring(pos1, fmt.length()));
        }
        return result.toString();
    }
}
