/*
 * Checks that a sale list in the server's JSON reads into Sale through a mapper with the Java time
 * module, and that it survives a round trip through a plain mapper.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SaleJsonTest {

    @Test
    void saleListReadsAsTheServerSendsItAndRoundTripsWithoutTheTimeModule() throws Exception {
        // The extra field is not a Sale property, and Jackson rejects unknown properties by
        // default, so this read passes only if Sale is set to ignore them.
        String json = "[{\"id\":7,\"productName\":\"Tea\",\"price\":50.0,\"quantity\":2,\"vat\":8.0,"
                + "\"revenue\":100.0,\"costPrice\":30.0,\"profit\":40.0,\"timestamp\":\"2026-01-05T09:30:00\","
                + "\"receiptNumber\":\"R2026000001\",\"paymentMethod\":\"CASH\",\"clientIdentifier\":\"ann\","
                + "\"customerName\":null,\"extra\":1}]";
        ObjectMapper server = new ObjectMapper().registerModule(new JavaTimeModule());
        List<Sale> sales = server.readValue(json, new TypeReference<List<Sale>>() {});

        Sale sale = sales.get(0);
        assertEquals(7, sale.getId());
        assertEquals(LocalDateTime.of(2026, 1, 5, 9, 30), sale.getTimestamp());
        assertEquals(30.0, sale.getCostPrice());

        // the local files (offline sales, invoices) use a plain mapper
        ObjectMapper plain = new ObjectMapper();
        // This mapper has no time module, so equal timestamps show that Sale handles its timestamp
        // without one.
        Sale[] back = plain.readValue(plain.writeValueAsString(sales), Sale[].class);
        assertEquals(sale.getTimestamp(), back[0].getTimestamp());
        assertEquals("R2026000001", back[0].getReceiptNumber());
    }
}
