package cn.com.bellavan.asca.cert;

/**
 * Whose certificate: user, company (code and name) and seal type. The cert code builds file
 * names, preference keys and log records from these.
 */
public class CertBean {
    private String userName;
    private String companyCode;
    private String companyName;
    private String type;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
