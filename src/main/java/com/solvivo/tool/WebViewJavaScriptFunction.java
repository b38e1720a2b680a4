/*
 * Single-method callback contract that hands implementers a string tag.
 */
package com.solvivo.tool;

public interface WebViewJavaScriptFunction {
    /**
     * 定义与javascript交互的返回值接口
     */
    public  void onJsFunctionCalled(String tag);

}
