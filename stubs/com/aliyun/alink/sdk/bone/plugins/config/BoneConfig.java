// Stand-in for the Bone SDK's configuration: takes the values it is given; nothing here reads them.
package com.aliyun.alink.sdk.bone.plugins.config;

public final class BoneConfig {
    public static void set(String key, String value) {
    }
}
