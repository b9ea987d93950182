package com.meldevel.cbs.sms;

/**
 * An SMPP session thread that receives the SMS of the SMSC.
 */
public abstract class SMSThreadReceiver extends SMPPThread {
}
