/*
 * Holds a company's name, email and phone, replacing a null or blank name with "Unnamed Company".
 */
package com.hotel.client.model;

public class CompanyInfo {
    public String name, email, phone;

    public CompanyInfo(String name, String email, String phone) {
        this.name = (name == null || name.isBlank()) ? "Unnamed Company" : name;
        this.email = email;
        this.phone = phone;
    }
}
