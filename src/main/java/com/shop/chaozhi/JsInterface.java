package com.shop.chaozhi;

/**
 * Base of the objects a page's JavaScript reaches through the WebView's bridge; the subclasses
 * expose their methods with @JavascriptInterface.
 */
public class JsInterface {
}
