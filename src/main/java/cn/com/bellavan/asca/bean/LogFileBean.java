/*
 * Plain record of seven string fields, each with a getter and a setter and no checks, so a JSON
 * mapper can read or write it field by field; a field that is never set stays null.
 */
package cn.com.bellavan.asca.bean;

/**
 * One record of the local operation log: written as JSON by LogPrint, read back by LogMsgActivity.
 */
public class LogFileBean {
    private String id;
    private String createTime;
    private String message;
    private String status;
    private String code;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    /**
     * Setters store values as given, with no trimming or validation, so empty or null text is kept
     * as it is.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
