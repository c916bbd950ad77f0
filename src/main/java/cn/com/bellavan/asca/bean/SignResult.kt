/*
 * Carries one signing outcome: result, message and value strings plus the nested SignData.
 */
package cn.com.bellavan.asca.bean

data class SignResult(
    var signResult: String,
    var signMsg: String,
    var signVal: String,
    var signData: SignData
)
