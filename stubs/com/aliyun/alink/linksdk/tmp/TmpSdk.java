// Stand-in for the thing-model SDK's entry point: takes the ability settings it is given; nothing here reads them.
package com.aliyun.alink.linksdk.tmp;

public class TmpSdk {
    public static void setTmpAbilityConfigMap(String key, String value) {
    }
}
