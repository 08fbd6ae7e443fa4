package com.syvivio.upixarena.Model;

/**
 * One animation sequence of pixseq.json. The name reads "<event id>_<number>_<Short_Name>", the
 * number is the slot 1 to 4, mDurees holds the step durations in ms and mCouleurs the step
 * colours. fileName is not read from the JSON: PixSeqManager sets it from the name.
 */
public final class PixSeq {
    private String mPixSeqName;
    private int mPixSeqNum;
    private int mPixSeqStart;
    private String mPixSeqLabel;
    private String mPixSeqType;
    private int[] mDurees;
    private boolean mPixSeqEval;
    private String[] mCouleurs;

    private String fileName;

    public String getPixSeqName() {
        return mPixSeqName;
    }

    public int getPixSeqNum() {
        return mPixSeqNum;
    }

    public int getPixSeqStart() {
        return mPixSeqStart;
    }

    public String getPixSeqLabel() {
        return mPixSeqLabel;
    }

    public String getPixSeqType() {
        return mPixSeqType;
    }

    public int[] getDurees() {
        return mDurees;
    }

    public boolean ismPixSeqEval() {
        return mPixSeqEval;
    }

    public String[] getCouleurs() {
        return mCouleurs;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
