/*
 * Customer record with id, name, phone, email and kraPin. Jackson builds it with the empty
 * constructor and setters and ignores unknown JSON fields. The five-argument constructor fills
 * every field at once.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {
    /**
     * Primitive long, so JSON without an id leaves it at 0 rather than null.
     */
    private long id;
    private String name;
    private String phone;
    private String email;
    private String kraPin;

    public Customer() {
    }

    /**
     * Takes the arguments in field order; swapping phone and email compiles silently, since both
     * are Strings.
     */
    public Customer(long id, String name, String phone, String email, String kraPin) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.kraPin = kraPin;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getKraPin() { return kraPin; }
    public void setKraPin(String kraPin) { this.kraPin = kraPin; }
}
