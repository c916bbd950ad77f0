/*
 * Holds a certificate-request reply: nested status fields plus account, certificate and
 * serial-number strings.
 */
package cn.com.bellavan.asca.bean

class ApplyCertResult {
    class ResultCode {
        var result: String = ""
        var errorCode: String = ""
        var errorMsg: String = ""
    }
    /**
     * Stays null unless assigned, so readers must check it before use.
     */
    var resultCode: ResultCode? = null
    var account: String = ""
    var cert: String = ""
    var certSN: String = ""
}
