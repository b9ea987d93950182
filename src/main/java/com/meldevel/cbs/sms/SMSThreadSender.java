package com.meldevel.cbs.sms;

import com.meldevel.cbs.util.MeldevelManager;

/**
 * An SMPP session thread that submits SMS to the SMSC, taken from the program's shared queues.
 */
public abstract class SMSThreadSender extends SMPPThread {

    public Object getCommonVariable(Object object) {
        return ((MeldevelManager) getManager().getProcessorListener()).getCommonVariable(object);
    }
}
