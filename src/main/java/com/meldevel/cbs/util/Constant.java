/*
 * Groups two enums: the subscriber billing types, and the SMS processing outcomes, where each
 * outcome carries a fixed integer code.
 */
package com.meldevel.cbs.util;

public class Constant {

    public enum SUBSCRIBER_TYPE {
        PREPAID,
        POSTPAID
    }

    public enum SMS_PROCESS_STATUS {
        UNKNOWN(0),
        SUCCESS(1),
        FAILURE(2),
        TIMEOUT(3)
        ;

        /**
         * The numeric form of the status, set once by the constructor: 0 to 3 in declaration
         * order.
         */
        private int code;

        private SMS_PROCESS_STATUS(int code)
        {
            this.code = code;
        }

        public int getCode() {

            return code;
        }
    }
}
