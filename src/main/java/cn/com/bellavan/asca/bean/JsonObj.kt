package cn.com.bellavan.asca.bean

/**
 *
 * @Package:        cn.com.bellavan.asca.bean
 * @ClassName:      JsonObj
 */
 data class JsonObj(
     var appId:String="",
     var type:String="",
     var time:String="",
     var source:String="",
     var callbackUrl:String="",
     var signType:String="",
     var certSn :String=""

) : java.io.Serializable
