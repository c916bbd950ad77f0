/*
 * Gson fills these beans from the server's JSON answer, so they have getters only. result holds
 * the status of the call, and each list entry carries the operation's description, creation time,
 * own outcome and action name.
 */
package cn.com.bellavan.asca.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of SEARCH_USER_OPERATION_HISTORY: the operations the server handled for the user.
 */
public class LogBean {
    /**
     * Status of the query as a whole, separate from the result string each entry carries below.
     */
    private Result.ResultCode result;
    /**
     * Null when the answer has no operationHistory field.
     */
    private List<OperationHistoryBean> operationHistory;

    public Result.ResultCode getResult() {
        return result;
    }

    public List<OperationHistoryBean> getOperationHistory() {
        return operationHistory;
    }

    public static class OperationHistoryBean {
        private String description;
        private String createTime;
        /**
         * The operation's own result, "success" or "fail" (JSON "result").
         */
        @SerializedName("result")
        private String resultX;
        private String requestAction;

        public String getDescription() {
            return description;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getResultX() {
            return resultX;
        }

        public String getRequestAction() {
            return requestAction;
        }
    }
}
