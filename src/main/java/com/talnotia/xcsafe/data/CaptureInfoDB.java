/*
 * LitePal row for one intruder photo. In the lock-screen test, name holds the digits that were
 * typed and path a file under AppConfig.CAPTURE_DIR named by the MD5 of time plus .jpg.
 */
package com.talnotia.xcsafe.data;

import org.litepal.crud.DataSupport;

/**
 * A picture taken of someone who typed a wrong password.
 */
public class CaptureInfoDB extends DataSupport {

    private String path;
    private long time;
    private String name;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
