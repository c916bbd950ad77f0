package cn.com.bellavan.asca.bean

/**
 *
 * @Package:        cn.com.bellavan.asca.bean
 * @ClassName:      DocBean
 */
data class DocBean (
    var signResult:String="",
    var signMsg:String="",
    var signVal:String="",
    var signData: SignData
    ){};
