/*
 * Paging data read from a list reply. Jackson builds it through the empty constructor and setters
 * and skips unknown fields. The four-argument constructor sets page, total, size and status
 * together.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Paging of a list reply: page, total number of records, page size. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginationMetadata {
    /**
     * Primitive ints, so any paging number the reply leaves out reads as 0.
     */
    private int page;
    private int total;
    private int size;
    /**
     * Status travels beside the paging numbers; nothing in this class checks or interprets it.
     */
    private String status;

    public PaginationMetadata() {
    }

    public PaginationMetadata(int page, int total, int size, String status) {
        this.page = page;
        this.total = total;
        this.size = size;
        this.status = status;
    }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
