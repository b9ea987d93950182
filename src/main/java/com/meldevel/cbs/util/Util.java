/*
 * Holds shared constants for the SMS service (command keys, result codes, date patterns, channel
 * and system ids) and small string helpers. The phone helpers chain together: convertPhone first
 * strips a leading 84 or 04 and one following zero through formatISDN, then fixPhoneNumber puts
 * the 84 prefix back, so local and international forms come out the same. splitByWidth cuts
 * message text into fixed-width parts. logDebugMonitor writes to a thread's monitor log only in
 * debug mode.
 */
package com.meldevel.cbs.util;

import java.util.Random;

import org.apache.commons.lang3.StringUtils;

import telrofen.thread.ManageableThread;

public class Util {

    // Service code
    public static final String SERVICE_CODE = "SMS";
    public static final String SMSC_ID = "SMSC_ID1";
    public static final String SPACE = " ";

    public static final String END = "END";

    public static final String TAG_PCRF_INFO = "pcrf_info";
    public static final String TAG_SRVNAME = "SRVNAME";
    public static final String TAG_QTABALANCE = "QTABALANCE";
    public static final String TAG_END_DATE = "end_date";
    public static final String CMD_INVALID_FORMAT = "INVALID_FORMAT";
    public static final String CMD_KT_INVALID_SRV = "KT_INVALID_SRV";
    public static final String CMD_SYSTEM_ERROR = "SYSTEM_ERROR";
    public static final String CMD_DK_DC_OK = "DK_DC_OK";
    public static final String CMD_DK_DC_F1 = "DK_DC_F1";
    public static final String CMD_DK_DC_F2 = "DK_DC_F2";
    public static final String CMD_KT_DC_OK = "KT_DC_OK";
    public static final String CMD_HUY_DC_OK = "HUY_DC_OK";
    public static final String CMD_DK_DCON_OK = "DK_DCON_OK";
    public static final String CMD_DK_DCON_F1 = "DK_DCON_F1";
    public static final String CMD_KT_DCON_OK = "KT_DCON_OK";
    public static final String CMD_HUY_DCON_OK = "HUY_DCON_OK";
    public static final String CMD_KT_CD_OK = "KT_CD_OK";
    public static final String CMD_HUY_CD_OK = "HUY_CD_OK";
    public static final String CMD_DK_DC = "DK DC";
    public static final String CMD_KT_DC = "KT DC";
    public static final String CMD_HUY_DC = "HUY DC";
    public static final String CMD_DK_DCON = "DK DCON";
    public static final String CMD_KT_DCON = "KT DCON";
    public static final String CMD_HUY_DCON = "HUY DCON";
    public static final String CMD_KT_CD = "KT CD";
    public static final String CMD_HUY_CD = "HUY CD";
    /**
     * Holds the same text as CMD_DK_DC, so the two constants compare equal.
     */
    public static final String CMD_DK = "DK DC";
    public static final String CMD_TRACUU = "TRACUU";
    public static final String CMD_DK_OK = "DK_OK";
    public static final String CMD_DK_FAIL = "DK_FAIL";
    public static final String CMD_DK_FAIL_ADD_DATA = "DK_FAIL_ADD_DATA";
    public static final String CMD_DK_NO_GPRS = "DK_NO_GPRS";

    public static final String CMD_TRACUU_OK = "TRACUU_OK";
    public static final String CMD_TRACUU_FAIL = "TRACUU_FAIL";
    public static final String CMD_TRACUU_NOT_FOUND = "TRACUU_NOT_FOUND";

    /**
     * Same values as the CMD_-prefixed keys above, under shorter names.
     */
    public static final String DK_OK = "DK_OK";
    public static final String DK_FAIL = "DK_FAIL";
    public static final String DK_FAIL_ADD_DATA = "DK_FAIL_ADD_DATA";
    public static final String DK_NO_GPRS = "DK_NO_GPRS";
    public static final String DK_SUB_NOT_EXIST = "SUB_NOT_EXIST";

    public static final String TRACUU_OK = "TRACUU_OK";
    public static final String TRACUU_FAIL = "TRACUU_FAIL";
    public static final String TRACUU_NOT_FOUND = "TRACUU_NOT_FOUND";

    //Date format
    public static final String PCRF_GW_FRM_DATE = "yyyyMMddHHmmss";
    public static final String FRM_DATE = "dd/MM/yyyy";
    public static final String SMS_FRM_DATE = "dd/MM/yyyy HH:mm:ss";

    public static final int SUCCESS = 0;
    public static final int SUB_NOT_EXIST = 1;

    public static final int GROUP_ALREADY_EXISTS = 2006;

    public static  final int DM_FILE = 0 ;
    public static  final int DM_EMAIL = 1 ;
    public static  final int DM_API = 2 ;

    public static final int DATACODE_SYS = 1;
    public static final int PCRFGW_SYS = 2;
    public static final int BILLING_SYS = 3;

    public static final String CHL_SMS = "1";
    public static final String CHL_WEB = "2";
    public static final String CHL_API = "3";
    public static final String USER_SMS ="SMS";


    /**
     * Only SUCCESS and GROUP_ALREADY_EXISTS have text; any other code, including SUB_NOT_EXIST,
     * returns null, so callers must handle null.
     */
    public static String getDescription(int code) {
        switch(code) {
            case SUCCESS: return "Success";
            case GROUP_ALREADY_EXISTS: return "Group already exists";
            default: return null;
        }
    }

    /**
     * The thread must not be null, because isDebug is called on it before anything is logged.
     */
    public static void logDebugMonitor(ManageableThread thread, String log){
        if(thread.isDebug()){
            thread.logMonitor(log);
        }
    }

    /**
     * StringUtils.split drops empty tokens, and the tokens are rejoined with single spaces, e.g.
     * "DK  DC " becomes "DK DC". Only the space character counts as a separator, so tabs are kept.
     * Content must not be null, since the loop iterates the split result.
     */
    public static String removeDuplicateSpace(String content){
        String[]arrTemp = StringUtils.split(content, SPACE);
        StringBuilder strTemp = new StringBuilder();
        for(String s: arrTemp){
            strTemp.append(s).append(SPACE);
        }
        // trim removes the space appended after the last token; input made only of spaces yields
        // an empty string.
        return strTemp.toString().trim();
    }

    /**
     * Returns 0 to 254 inclusive, because the bound of nextInt is exclusive.
     */
    public static int randInt(){
        Random generator = new Random();
        return generator.nextInt(255);
    }

    /**
     * Strips a leading "84" or "04" and then at most one "0": "840912" gives "912", and "8491"
     * gives "91". Any other input is returned unchanged.
     */
    public static String formatISDN(String strISDN){
        String strReturn = "";
        if (strISDN.startsWith("84") || strISDN.startsWith("04")) {

            String tmp = strISDN.substring(2);
            if (tmp.startsWith("0"))
                strReturn = tmp.substring(1);
            else
                strReturn = tmp;
        }
        else
            strReturn = strISDN;

        return  strReturn;
    }

    /**
     * Normalises to a leading "84": "0912", "084912" and "912" all become "84912", input already
     * starting with "84" is kept, and null is returned as null.
     */
    public static String fixPhoneNumber(String strPhone) {
        if(strPhone == null)
            return null;

        // The order of tests matters: "084" must be checked before the plain "0" case, otherwise
        // "084912" would become "8484912".
        if (strPhone.startsWith("84")) {
        } else if (strPhone.startsWith("084")) {
            strPhone = strPhone.replaceFirst("084","84");
        } else if (strPhone.startsWith("0")) {
            strPhone = strPhone.replaceFirst("0","84");
        } else {
            strPhone = "84" + strPhone;
        }
        return strPhone;
    }

    /**
     * Example: "04912" becomes "912" in formatISDN, then "84912" in fixPhoneNumber. A null isdn
     * fails inside formatISDN before fixPhoneNumber's null check is reached.
     */
    public static String convertPhone(String isdn) {
        return fixPhoneNumber(formatISDN(isdn));
    }

    /**
     * Returns a one-element array holding the input itself when it is null, empty, fits in the
     * width, or the width is 0; otherwise it returns ceil(length / width) parts.
     */
    public static String[] splitByWidth(String strContent, int iWidth){
        if(strContent == null || strContent.equals("") || iWidth == 0 || strContent.length() <= iWidth){
            String[] arrMsg = new String[1];
            arrMsg[0] = strContent;
            return arrMsg;
        }else{
            // For length 10 and width 4: 10 / 4 = 2, and the remainder of 2 raises this to 3
            // parts.
            int iPart = strContent.length() / iWidth;
            // one more part for the remainder, if any
            if (strContent.length() % iWidth != 0)
                iPart++;
            String[] arrMsg = new String[iPart];
            int iStartPos = 0;
            // Every part but the last is a full-width slice: with width 4 these are [0,4) and
            // [4,8).
            for(int i = 0 ; i < iPart - 1 ; i ++){
                arrMsg[i] = strContent.substring(iStartPos, iWidth*(i+1));
                iStartPos = (i + 1) * iWidth;
            }

            // The last part takes whatever remains, [8,10) in the example, so it may be shorter
            // than the width.
            arrMsg[iPart - 1] = strContent.substring(iStartPos);

            return arrMsg;
        }
    }

}
