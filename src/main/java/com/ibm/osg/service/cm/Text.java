package com.ibm.osg.service.cm;

/**
 * Keys for externalized messages
 */
public class Text {

    public static final String CM_IOEXCEPTION_WHILE_SETTING_BUNDLE_LOCATION = Msg.formatter
            .getString("Text.IOException_while_setting_bundle_location"); //$NON-NLS-1$

    public static final String CM_INTERRUPTED_EXCEPTION_IN_UPDATEEVENTMANAGER = Msg.formatter
            .getString("Text.InterruptedException_in_UpdateEventManager"); //$NON-NLS-1$

    public static final String CM_ERROR_WHILE_CALLING_BACK_MSF = Msg.formatter
            .getString("Text.Error_while_calling_back_MSF"); //$NON-NLS-1$

    public static final String CM_ERROR_MODIFYING_CONFIG = Msg.formatter
            .getString("Text.ConfigurationPlugin_failed_to_modify_config"); //$NON-NLS-1$

    public static final String CM_ERROR_ACCESSING_PREFS = Msg.formatter
            .getString("Text.Error_accessing_PM"); //$NON-NLS-1$

    public static final String CM_ERROR_NULL_PID_FROM_PREFS = Msg.formatter
            .getString("Text.Null_pid__from_PM"); //$NON-NLS-1$

    public static final String CM_BUNDLE_PID_FORGERY = Msg.formatter
            .getString("Text.Bundle_PID_forgery"); //$NON-NLS-1$

    public static final String CM_ERROR_WHILE_STARTING = Msg.formatter
            .getString("Text.Error_while_starting"); //$NON-NLS-1$

    public static final String CM_ERROR_WHILE_STOPPING = Msg.formatter
            .getString("Text.Error_while_stopping"); //$NON-NLS-1$

    public static final String CM_CLASS_NOT_FOUND = Msg.formatter
            .getString("Text.class_not_found"); //$NON-NLS-1$

    public static final String CM_MS_CANT_REGISTER_WITH_MSF_PID = Msg.formatter
            .getString("Text.MS_cant_register_with_MSF_PID"); //$NON-NLS-1$


    // 
    // Header exception messages
    // 

    public static final String HEADER_DUPLICATE_KEY_EXCEPTION = "The key \"{0}\" already exists in another case variation"; //$NON-NLS-1$

    public static final String HEADER_ILLEGAL_ARGUMENT_EXCEPTION = "The key \"{0}\" is not a string"; //$NON-NLS-1$
    public static final String CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION = "The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!"; //$NON-NLS-1$

    public static final String CM_ERROR_GETTING_PREFS_SERVICE = "Error getting the Persistence Manager."; //$NON-NLS-1$

    public static final String CM_ERROR_ACCESSING_PREFS_EXCEPTION = "Error accessing Configuration Data from the Persistence Manager. "; //$NON-NLS-1$

    public static final String CM_ERROR_WHILE_STARTING_EXCEPTION = "Error while trying to start CM Activator!"; //$NON-NLS-1$

    public static final String CM_ERROR_WHILE_STOPPING_EXCEPTION = "Error while trying to stop CM Activator!"; //$NON-NLS-1$


    private static final char LEFT_CURLY_BRACE = '{', RIGHT_CURLY_BRACE = '}';

    private Text() {
    }

    /**
     * Formats the specified message by replacing {number} tokens with the corresponding element in the substitution array.
     *
     * @param message the message to format
     * @param substitutionTokens the substituion tokens to use
     * @return the formatted message
     */
    public static String format(String message, Object[] substitutionTokens) {
        // only do this if we need to.
        if (message.indexOf(LEFT_CURLY_BRACE) == -1) {
            return message;
        }

        char[] chars = message.toCharArray();
        int charsLength = chars.length;
        // The initial capacity is twice the message length to leave room for substitutions without
        // resizing.
        StringBuffer stringBuf = new StringBuffer(charsLength << 1); // double the size

        int appendFrom = 0;
        for (int i = 0; i < charsLength; i++) {
            if (chars[i] == LEFT_CURLY_BRACE) {
                // Only single-digit tokens {0} to {9} are recognised. A token such as {10}, or a
                // brace not followed by digit and '}', is copied literally.
                if (i + 2 < charsLength && chars[i + 2] == RIGHT_CURLY_BRACE) {
                    char digitChar = chars[i + 1];
                    if (Character.isDigit(digitChar)) {
                        // do the append
                        stringBuf.append(chars, appendFrom, i - appendFrom);

                        int tokenIndex = Character.digit(digitChar, 10);

                        // append the substitution token if we can
                        if (tokenIndex < substitutionTokens.length) {
                            stringBuf.append(substitutionTokens[tokenIndex]);
                        }

                        // Moves past the digit and '}', and the loop increment then steps past the
                        // token.
                        i += 2; // skip past the chars we've already visited
                        appendFrom = i + 1;
                    }
                }
            }
        }
        // Copies the text that follows the last replaced token.
        stringBuf.append(chars, appendFrom, charsLength - appendFrom);

        return stringBuf.toString();
    }
}
