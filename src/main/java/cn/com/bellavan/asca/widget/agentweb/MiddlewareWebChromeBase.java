package cn.com.bellavan.asca.widget.agentweb;

/**
 * One link of a chrome client chain: a subclass handles a call, calls super, and the call goes on
 * to the next client (a further middleware or a plain WebChromeClient). The last link gets the
 * platform's default handling.
 */
public class MiddlewareWebChromeBase extends WebChromeClient {

    /**
     * Makes next the client that receives the calls this one passes on; null ends the chain here.
     */
    public void setNext(WebChromeClient next) {
        setDelegate(next);
    }
}
