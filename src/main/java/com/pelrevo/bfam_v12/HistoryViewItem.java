/*
 * Plain holder for one history row's three strings, set by the adapter's addItem and read back
 * when a row is bound.
 */
package com.pelrevo.bfam_v12;

class HistoryViewItem {

    private String SerialNo;
    private String I_Date;
    private String Status;

    public void setSerialNo(String serialNo) { this.SerialNo = serialNo; }
    public void setDate(String date) { this.I_Date = date; }
    public void setStatus(String status) { this.Status = status; }

    public String getSerialNo() { return this.SerialNo; }
    public String getDate() { return this.I_Date; }
    public String getStatus() { return this.Status; }
}
