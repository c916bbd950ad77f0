/*
 * Gson fills these beans from the server's JSON answer. result carries the status of the call and
 * data the list of request entries; each entry is a flat set of string fields with getters only.
 */
package cn.com.bellavan.asca.bean;

import java.util.List;

/**
 * Answer of ZSH_APP_GET_MOBILE_CERT_REQUEST_LIST: the user's open certificate requests.
 */
public class RaBean {
    private Result.ResultCode result;
    /**
     * Null when the answer has no data field, and empty when the server sends an empty array.
     */
    private List<RaData> data;

    public Result.ResultCode getResult() {
        return result;
    }

    public List<RaData> getData() {
        return data;
    }

    /**
     * One certificate request. requestType is "1" (new), "2" (change), "3" (renewal) or "4"
     * (reissue).
     */
    public static class RaData {
        /**
         * Held as text, so the codes in the note above are compared as strings such as "3", not as
         * numbers.
         */
        private String requestType;
        private String verifyCode;
        private String creditCode;
        private String raRequestId;
        private String raUserTableId;
        private String sealType;
        private String corpName;

        public String getRequestType() {
            return requestType;
        }

        public String getVerifyCode() {
            return verifyCode;
        }

        public String getCreditCode() {
            return creditCode;
        }

        public String getRaRequestId() {
            return raRequestId;
        }

        public String getRaUserTableId() {
            return raUserTableId;
        }

        public String getSealType() {
            return sealType;
        }

        public String getCorpName() {
            return corpName;
        }
    }
}
