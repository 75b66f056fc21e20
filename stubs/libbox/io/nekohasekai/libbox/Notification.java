// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

public final class Notification { }
