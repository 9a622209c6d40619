// Stand-in for the Cauly ad SDK: the ad settings that CaulyAdInfoBuilder builds.
package com.fsn.cauly;

public class CaulyAdInfo {
    final String appCode;

    CaulyAdInfo(String appCode) {
        this.appCode = appCode;
    }
}
