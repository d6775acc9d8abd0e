// Stand-in for the uni-app host SDK's JS callback: the host hands what it gets to the JS function
// as JSON.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    /** Like invoke, but the JS function stays callable afterwards. */
    void invokeAndKeepAlive(Object data);
}
