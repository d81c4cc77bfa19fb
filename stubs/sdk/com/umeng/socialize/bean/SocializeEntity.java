// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.bean;

public class SocializeEntity {
    private final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
