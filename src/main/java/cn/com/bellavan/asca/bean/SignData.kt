package cn.com.bellavan.asca.bean

/**
 *
 * @Package:        cn.com.bellavan.asca.bean
 * @ClassName:      SignData
 */
 data class SignData(
     var source:String,
     var signType:String,
     var certSn :String,
     var documentId:String,
     var docName:String,
     var docBase64:String,
     var docId:String,
     var userName:String,
     var userToken:String,
     var appKey:String,
     var digest :String

)
