package com.ibm.osg.service.cm;

import com.ibm.pvc.msg.MessageFormat;

import java.util.Locale;

/**
 * Class for managing messages.
 */
public class Msg {
    /** MessageFormat for getting messages */
    public static MessageFormat formatter = new MessageFormat("com.ibm.osg.service.cm.nls.ExternalMessages", //$NON-NLS-1$
                                                              Locale.getDefault(),
                                                              (new MsgObject()).getClass());
}
