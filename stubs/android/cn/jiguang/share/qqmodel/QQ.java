// Stand-in for the JShare sign-in SDK, which can't be had here: only what LoginActivity calls.
package cn.jiguang.share.qqmodel;

public class QQ {

    public static final String Name = "QQ";
}
