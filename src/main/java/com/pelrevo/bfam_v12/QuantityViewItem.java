/*
 * Plain holder for one stock row's five display strings. No arithmetic links previous, added,
 * removed and quantity here, so each value is stored and shown exactly as it was passed in.
 */
package com.pelrevo.bfam_v12;

class QuantityViewItem {

    /**
     * All values are text; quantities are never parsed or checked in this class.
     */
    private String ModelName;
    private String PreviousQuantity;
    private String Added;
    private String Removed;
    private String Quantity;

    public void setModelName(String modelName) { this.ModelName = modelName; }
    public void setPreviousQuantity(String prevquantity) { this.PreviousQuantity = prevquantity; }
    public void setAdded(String added) { this.Added = added; }
    public void setRemoved(String removed) { this.Removed = removed; }
    public void setQuantity(String quantity) { this.Quantity = quantity; }
    public String getModelName() { return this.ModelName; }
    public String getPreviousQuantity() { return this.PreviousQuantity; }
    public String getAdded() { return this.Added; }
    public String getRemoved() { return this.Removed; }
    public String getQuantity() { return this.Quantity; }
}
