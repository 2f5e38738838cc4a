/*
 * Vendor record bound by Jackson, with unknown fields ignored. Equality and hash depend on the id
 * alone, so a vendor found in a list matches by id.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Vendor {
    private long id;
    private String name;
    private String phone;
    private String email;
    private String company;

    public Vendor() {
    }

    public Vendor(long id, String name, String phone, String email, String company) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.company = company;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }

    // The goods-received screen looks a pre-selected vendor up in its list
    @Override
    public boolean equals(Object o) {
        // Same id means equal whatever the other fields hold: vendor 7 named "A" equals vendor 7
        // named "B". Because instanceof is false for null, equals(null) is false.
        return o instanceof Vendor && ((Vendor) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals; changing a vendor's id after adding it to a HashSet
        // would leave it in the wrong bucket.
        return Long.hashCode(id);
    }
}
