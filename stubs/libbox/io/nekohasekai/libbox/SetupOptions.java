// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

/** Where the core keeps its files, and its command channel secret. */
public final class SetupOptions {
    String basePath, workingPath, tempPath, secret; int logMaxLines; boolean fixAndroidStack;
    public void setBasePath(String path) { basePath = path; }
    public void setWorkingPath(String path) { workingPath = path; }
    public void setTempPath(String path) { tempPath = path; }
    public void setCommandServerSecret(String secret) { this.secret = secret; }
    public void setLogMaxLines(int lines) { logMaxLines = lines; }
    public void setFixAndroidStack(boolean fix) { fixAndroidStack = fix; }
}
