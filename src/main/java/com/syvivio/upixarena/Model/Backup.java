package com.syvivio.upixarena.Model;

/**
 * One entry of s3.json, the backup server list: {"h":"host","p":port}.
 */
public final class Backup {
    private String h;
    private int p;

    public String getH() {
        return h;
    }

    public int getP() {
        return p;
    }
}
