/*
 * Carries one response of the identity, seal and certificate flow as a serializable bean. It holds
 * a ResultCode outcome, face, seal and certificate data as strings, UI button flags, and a nested
 * AuthData request. Every method is a plain getter or setter with no checks, copies or derived
 * values. Fields can therefore be set in any order, and an unset String or object field reads as
 * null while an unset boolean reads as false. The nested AuthData and ResultCode beans are held by
 * reference in authData and result, and toString builds one string from most fields, recursing
 * into both nested beans.
 */
package cn.com.bellavan.asca.bean;

import java.io.Serializable;

/**
 * Most fields are private behind accessors, but authData, faceOcclusion and certifyId are public,
 * so code can also read or write them directly. Both routes see the same value because the
 * accessors add no logic.
 */
public class Result implements Serializable {

    /**
     * Input of one identity check: ID number, name, three images as strings, a sub-code and an
     * occlusion value. Its fields are public and its accessors only read or assign them, so either
     * form of access gives the same result. It has no validation, so empty or null values pass
     * through as given.
     */
    public static class AuthData implements Serializable {
        /**
         * 请求号
         */
        public String requestId;

        /**
         * 个人证件号码（身份证）
         */
        public String idCardNum;

        /**
         * 个人姓名
         */
        public String realName;

        /**
         * 身份证正面照片：Base64编码
         */
        public String frontImgBase64;

        /**
         * 身份证反面照片：Base64编码
         */
        public String backImgBase64;

        /**
         * 子码
         */
        public String subCode;

        /**
         * 活体检测照片：Base64编码
         */
        public String livingImgBase64;

        /**
         * 是否有遮挡
         */
        public String faceOcclusion;

        public String getSubCode() {
            return subCode;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getIdCardNum() {
            return idCardNum;
        }

        public void setIdCardNum(String idCardNum) {
            this.idCardNum = idCardNum;
        }

        public String getRealName() {
            return realName;
        }

        public void setRealName(String realName) {
            this.realName = realName;
        }

        public String getFrontImgBase64() {
            return frontImgBase64;
        }

        public void setFrontImgBase64(String frontImgBase64) {
            this.frontImgBase64 = frontImgBase64;
        }

        public String getBackImgBase64() {
            return backImgBase64;
        }

        public void setBackImgBase64(String backImgBase64) {
            this.backImgBase64 = backImgBase64;
        }

        public void setSubCode(String subCode) {
            this.subCode = subCode;
        }

        public String getLivingImgBase64() {
            return livingImgBase64;
        }

        public void setLivingImgBase64(String livingImgBase64) {
            this.livingImgBase64 = livingImgBase64;
        }

        public String getFaceOcclusion() {
            return faceOcclusion;
        }

        public void setFaceOcclusion(String faceOcclusion) {
            this.faceOcclusion = faceOcclusion;
        }

        /**
         * Prints every AuthData field in full, including the three image strings, so the output
         * length grows with the image data. A null field prints as the text null rather than
         * failing.
         */
        @Override
        public String toString() {
            return "AuthData{" +
                    "requestId='" + requestId + '\'' +
                    ", idCardNum='" + idCardNum + '\'' +
                    ", realName='" + realName + '\'' +
                    ", frontImgBase64='" + frontImgBase64 + '\'' +
                    ", backImgBase64='" + backImgBase64 + '\'' +
                    ", subCode='" + subCode + '\'' +
                    ", livingImgBase64='" + livingImgBase64 + '\'' +
                    ", faceOcclusion='" + faceOcclusion + '\'' +
                    '}';
        }
    }

    /**
     * Read and written only through getFaceAuthLine and setFaceAuthLine. It is not part of
     * toString, so it does not show up in Result text built by that method.
     */
    private String faceAuthLine;

    /**
     * reason and reviewStatus have only plain accessors and, like faceAuthLine, are left out of
     * toString.
     */
    private String reason;
    private String reviewStatus;

    /**
     * Stored and returned as the same reference; getData and setData neither copy nor inspect it,
     * and toString omits it.
     */
    private CountData data;

    /**
     * Separate from the name field below: setUserName and setName write different fields, and only
     * name appears in toString.
     */
    private String userName;

    /**
     * signData holds an object while jsonObj below holds a String. They are independent, so
     * setting one leaves the other unchanged, and toString prints both.
     */
    private JsonObj signData;

    private String jsonObj;
    private String source;

    /**
     * Outcome of a request as three strings. The result field is text rather than a boolean, so
     * callers decide success by comparing its content.
     */
    public static class ResultCode implements Serializable {

        /**
         * 是否成功
         */
        public String result;
        /**
         * 错误码
         */
        public String errorCode;

        /**
         * 返回错误原因
         */
        public String errorMsg;

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        /**
         * Used when Result.toString concatenates its result field. If that field is unset, string
         * concatenation prints the text null instead of calling this method.
         */
        @Override
        public String toString() {
            return "ResultCode{" +
                    "result='" + result + '\'' +
                    ", errorCode='" + errorCode + '\'' +
                    ", errorMsg='" + errorMsg + '\'' +
                    '}';
        }
    }

    /**
     * 认证结果
     */
    private ResultCode result;

    /**
     * 最终确认姓名
     */
    private String name;

    /**
     * 人脸
     */
    private String picture;

    /**
     * 原图
     */
    private String originalPicture;

    /**
     * 设备印签
     */
    private String equipmentSeal;

    /**
     * 承诺书印签
     */
    private String sealPicBase64;

    /**
     * 人员类型
     */
    private String userType;

    /**
     * 内版本
     */
    private String appVersion;

    /**
     * 人员认证状态
     */
    private String authStatus;

    /**
     * 证书
     */
    private String certBase64;

    /**
     * Independent of certBase64: each has its own accessors, and both are printed by toString.
     */
    private String p7bBase64;

    public String getJsonObj() {
        return jsonObj;
    }

    public void setJsonObj(String jsonObj) {
        this.jsonObj = jsonObj;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getCertSn() {
        return certSn;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    /**
     * signType and certSn are declared after the accessors that use them; Java allows this, so
     * placement does not change behaviour.
     */
    private String signType;

    private String certSn;

    public JsonObj getSignData() {
        return signData;
    }

    public void setSignData(JsonObj signData) {
        this.signData = signData;
    }

    public String getP7bBase64() {
        return p7bBase64;
    }

    public void setP7bBase64(String p7bBase64) {
        this.p7bBase64 = p7bBase64;
    }

    /**
     * 是否存在口令手印
     */
    private boolean pinCodeExists;

    /**
     * The four button flags are primitive booleans, so they default to false and can never be
     * null, unlike the String fields; setters store the value as given.
     */
    private boolean personalAuthBtn;
    private boolean companyAuthBtn;
    private boolean personalSealBtn;
    private boolean companySealBtn;

    public boolean isPersonalAuthBtn() {
        return personalAuthBtn;
    }

    public void setPersonalAuthBtn(boolean personalAuthBtn) {
        this.personalAuthBtn = personalAuthBtn;
    }

    public boolean isCompanyAuthBtn() {
        return companyAuthBtn;
    }

    public void setCompanyAuthBtn(boolean companyAuthBtn) {
        this.companyAuthBtn = companyAuthBtn;
    }

    public boolean isPersonalSealBtn() {
        return personalSealBtn;
    }

    public void setPersonalSealBtn(boolean personalSealBtn) {
        this.personalSealBtn = personalSealBtn;
    }

    public boolean isCompanySealBtn() {
        return companySealBtn;
    }

    public void setCompanySealBtn(boolean companySealBtn) {
        this.companySealBtn = companySealBtn;
    }

    public String getSealPicBase64() {
        return sealPicBase64;
    }

    public void setSealPicBase64(String sealPicBase64) {
        this.sealPicBase64 = sealPicBase64;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Declared after its accessors. It is printed in full by toString like the other string
     * fields.
     */
    private String userToken;

    /**
     * Public as well as exposed by getAuthData and setAuthData. The reference is shared, so
     * changing the returned AuthData changes what this Result holds.
     */
    public AuthData authData;

    public AuthData getAuthData() {
        return authData;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    /**
     * 请求号
     */
    private String requestId;

    /**
     * 类型
     */
    private String type;

    /**
     * 是否有遮挡
     */
    public String faceOcclusion;

    /**
     * 人脸识别id
     */
    public String certifyId;

    /**
     * Result.requestId and authData.requestId are separate fields; setting one does not update the
     * other.
     */
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * faceOcclusion also exists in AuthData. The two are independent fields, and toString prints
     * both, one inside the authData text.
     */
    public String getFaceOcclusion() {
        return faceOcclusion;
    }

    public void setFaceOcclusion(String faceOcclusion) {
        this.faceOcclusion = faceOcclusion;
    }

    public String getCertifyId() {
        return certifyId;
    }

    public void setCertifyId(String certifyId) {
        this.certifyId = certifyId;
    }

    public String getOriginalPicture() {
        return originalPicture;
    }

    public void setOriginalPicture(String originalPicture) {
        this.originalPicture = originalPicture;
    }

    /**
     * Defaults to false until setPinCodeExists is called, and is the first value printed by
     * toString.
     */
    public boolean isPinCodeExists() {
        return pinCodeExists;
    }

    public void setPinCodeExists(boolean pinCodeExists) {
        this.pinCodeExists = pinCodeExists;
    }

    /**
     * Returns the ResultCode object, not a flag. It is null until setResult is called, so callers
     * must check it before reading result or errorCode from it.
     */
    public ResultCode getResult() {
        return result;
    }

    public void setResult(ResultCode result) {
        this.result = result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getEquipmentSeal() {
        return equipmentSeal;
    }

    public void setEquipmentSeal(String equipmentSeal) {
        this.equipmentSeal = equipmentSeal;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(String authStatus) {
        this.authStatus = authStatus;
    }

    public String getCertBase64() {
        return certBase64;
    }

    public void setCertBase64(String certBase64) {
        this.certBase64 = certBase64;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * Builds text from most fields, printing nested beans through their own toString.
     * faceAuthLine, reason, reviewStatus, data and userName are not included, and the image and
     * certificate strings are printed in full.
     */
    @Override
    public String toString() {
        return "Result{" +
                "pinCodeExists=" + pinCodeExists +
                ", personalAuthBtn=" + personalAuthBtn +
                ", companyAuthBtn=" + companyAuthBtn +
                ", personalSealBtn=" + personalSealBtn +
                ", companySealBtn=" + companySealBtn +
                ", result=" + result +
                ", name='" + name + '\'' +
                ", picture='" + picture + '\'' +
                ", originalPicture='" + originalPicture + '\'' +
                ", equipmentSeal='" + equipmentSeal + '\'' +
                ", sealPicBase64='" + sealPicBase64 + '\'' +
                ", userType='" + userType + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", authStatus='" + authStatus + '\'' +
                ", certBase64='" + certBase64 + '\'' +
                ", p7bBase64='" + p7bBase64 + '\'' +
                ", requestId='" + requestId + '\'' +
                ", type='" + type + '\'' +
                ", certSn='" + certSn + '\'' +
                ", source='" + source + '\'' +
                ", signType='" + signType + '\'' +
                ", jsonObj='" + jsonObj + '\'' +
                ", signData=" + signData +
                ", userToken='" + userToken + '\'' +
                ", authData=" + authData +
                ", faceOcclusion='" + faceOcclusion + '\'' +
                ", certifyId='" + certifyId + '\'' +
                '}';
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public CountData getData(){
        return this.data;
    }
    public void setData(CountData data){
        this.data = data;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFaceAuthLine(){
        return this.faceAuthLine;
    }

    /**
     * The parameter is named faceLine but is stored in faceAuthLine.
     */
    public void setFaceAuthLine(String faceLine){
        this.faceAuthLine = faceLine;
    }
}
