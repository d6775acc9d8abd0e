// Stand-in for the uni-app host SDK's module base class: the host sets mUniSDKInstance when it
// creates the module for a page.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
