/*
 * Plain data holder for a category's id and name, filled by Jackson through the empty constructor
 * and setters; unknown JSON fields are skipped.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {
    /**
     * Boxed Long, so a category read without an id keeps null rather than 0.
     */
    private Long id;
    private String name;

    public Category() {
    }

    public Category(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
