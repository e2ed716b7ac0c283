// Stand-in for the JShare sign-in SDK, which can't be had here: only what LoginActivity calls.
package cn.jiguang.share.android.api;

public class Platform {

    private final String name;

    Platform(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
