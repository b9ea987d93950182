package com.meldevel.cbs.sms;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.smpp.pdu.SubmitSM;

/**
 * Wraps one SMPP SubmitSM for the submit queue, together with the row, log and request ids used to
 * trace and update it.
 */
public class SubmitMessage extends MessageQueueEx
{
	private final SubmitSM submitSM;
	private final long responseID;
        private String commandCode;
        private String content;
        private Properties mprtAttribute;
        private String requestID;
        private long messageSrcID;
        /**
         * Starts as an empty string, unlike the other text fields, which start as null.
         */
        private String extendedMessage="";
        private boolean usingSequence=true;
        private String confirmStatus;
        //IDs for store synced message
        private String	mstrROW_ID;
        //Log Id to trace the message in log file
        private String	mstrLogId;
        //Request datetime to trace the message in log file
        private String	mstrRequestDatetime;
        /**
         * Same as passing usingSequence true.
         */
        public SubmitMessage(SubmitSM submitSM) throws Exception
	{
            this(submitSM, true);	
	}
        public SubmitMessage(SubmitSM submitSM, boolean usingSequence) throws Exception
	{
            this.usingSequence=usingSequence;
            // A value is drawn from RESPONSE_SEQ on every construction, even when usingSequence is
            // false. The int cast keeps only the low 32 bits, so responseID and the PDU sequence
            // number match.
            responseID = (int)SequenceManager.getSequence("RESPONSE_SEQ");
            
            mprtAttribute = new Properties();
            this.submitSM = submitSM;
            // With usingSequence false the PDU carries sequence number 0, while responseID still
            // holds the drawn value.
            if(usingSequence)
                this.submitSM.setSequenceNumber((int) responseID);
            else
                this.submitSM.setSequenceNumber(0);      
	}
        public boolean isUsingSequence(){
            return usingSequence;
        }
        /**
         * Backed by Properties, which is a Hashtable, so a null key throws NullPointerException.
         */
        public Object getAttribute( String strKey ) {
                return mprtAttribute.get( strKey );
        }

        /**
         * A null key or a null value makes put throw NullPointerException.
         */
        public void setAttribute( String strKey, Object objValue ) {
                mprtAttribute.put( strKey, objValue );
        }
    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the commandCode
     */
    public String getCommandCode() {
        return commandCode;
    }

    /**
     * @param commandCode the commandCode to set
     */
    public void setCommandCode(String commandCode) {
        this.commandCode = commandCode;
    }

    /**
     * @return the confirmStatus
     */
    public String getConfirmStatus() {
        return confirmStatus;
    }

    /**
     * @param confirmStatus the confirmStatus to set
     */
    public void setConfirmStatus(String confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

	/**
	 * @return the submitSM
	 */
	public SubmitSM getSubmitSM() {
		return submitSM;
	}

	/**
	 * @return the messageSrcID
	 */
	public long getMessageSrcID() {
		return messageSrcID;
	}

	/**
	 * @param messageSrcID the messageSrcID to set
	 */
	public void setMessageSrcID(long messageSrcID) {
		this.messageSrcID = messageSrcID;
	}

	/**
	 * @return the requestID
	 */
	public String getRequestID() {
		return requestID;
	}

	/**
	 * @param requestID the requestID to set
	 */
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

    public long getResponseID() {
        return responseID;
    }

    /**
     * @return the extendedMessage
     */
    public String getExtendedMessage() {
        return extendedMessage;
    }

    /**
     * @param extendedMessage the extendedMessage to set
     */
    public void setExtendedMessage(String extendedMessage) {
        this.extendedMessage = extendedMessage;
    }

	/**
	 * Does nothing, so the message is neither read from nor written to a stream.
	 */
	public void load(InputStream inputstream) throws Exception {
	}

	public void store(OutputStream outputstream) throws Exception {
	}

	/**
	 * Returns the live attribute object, so changes made through it show up in getAttribute.
	 */
	public Map getAttributes() {
		return mprtAttribute;
	}

	/**
	 * Keeps the given object rather than a copy. A null here makes later getAttribute and
	 * setAttribute calls throw.
	 */
	public void setAttributes(Properties p1) {
		mprtAttribute = p1;		
	}
	/**
	 * Any Map that is not a Properties fails the cast with ClassCastException.
	 */
	public void setAttributes(Map map) {
		mprtAttribute = (Properties)map;
	}
	/**
	 * returns the string representing the ID of row in database table
	 *
	 * @return return the string representing the ID of row in database table
	 */
	public String getROW_ID(){
		return mstrROW_ID;
	}
	/**
	 * Sets the string representing the ID of row in database table
	 * @param strValue object representing the ID value.
	 */
	public void setROW_ID(String strValue){
		mstrROW_ID=strValue;
	}
	

	
	/**
	 * Sets the String representing the Log Id to trace the message in log file
	 * @param strLogId object representing the Log Id value
	 */
	public void setLogId(String strLogId){
		mstrLogId=strLogId;
	}

	/**
	 * returns the string representing the Log Id to trace the message in log file
	 *
	 * @return return the string representing the Log Id to trace the message in log file
	 */
	public String getLogId(){
		return mstrLogId;
	}

	/**
	 * Sets the string representing the Request datetime to trace the message in log file
	 * @param strRequestDatetime object representing the Request datetime value
	 */
	public void setRequestDatetime(String strRequestDatetime){
		mstrRequestDatetime=strRequestDatetime;
	}

	/**
	 * returns the string representing the Request datetime to trace the message in log file
	 *
	 * @return return the string representing the Request datetime to trace the message in log file
	 */
	public String getRequestDatetime(){
		return mstrRequestDatetime;
	}
}
