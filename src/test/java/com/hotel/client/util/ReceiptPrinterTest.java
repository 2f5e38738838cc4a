/*
 * Checks the text that ReceiptPrinter produces: sale lines with quantity and amount, the total,
 * paid and change lines, every line within the configured width, and an offline receipt with no
 * number whose long item names are cut.
 */
package com.hotel.client.util;

import com.hotel.client.model.Sale;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReceiptPrinterTest {

    @Test
    void receiptListsEachLineWithItsAmountAndTheTotals() {
        List<Sale> sales = List.of(new Sale("Tea", 50.0, 2, "ann"), new Sale("Sugar", 120.0, 1, "ann"));
        // The test passes in total 220.00, paid 500.00 and change 280.00, which agree with 2 ×
        // 50.00 plus 120.00 and with 500.00 minus 220.00.
        String receipt = ReceiptPrinter.generateReceipt(sales, 220.0, "R2026000001", 500.0, 280.0,
                LocalDateTime.of(2026, 1, 5, 9, 30));
        // The width comes from the same preferences the printer reads, so the last assertion
        // follows whatever line width is configured.
        int width = new PreferencesService().getReceiptLineWidth();

        assertTrue(receipt.contains("Receipt No: R2026000001"));
        assertTrue(receipt.contains("Date: 2026-01-05 09:30:00"));
        assertTrue(receipt.lines().anyMatch(l -> l.startsWith("Tea") && l.trim().endsWith("2      100.00")), receipt);
        assertTrue(receipt.lines().anyMatch(l -> l.startsWith("Sugar") && l.trim().endsWith("120.00")));
        assertTrue(receipt.lines().anyMatch(l -> l.startsWith("TOTAL") && l.endsWith("220.00")));
        assertTrue(receipt.lines().anyMatch(l -> l.startsWith("Paid:") && l.endsWith("500.00")));
        assertTrue(receipt.lines().anyMatch(l -> l.startsWith("Change:") && l.endsWith("280.00")));
        assertTrue(receipt.lines().allMatch(l -> l.length() <= width), receipt);
    }

    @Test
    void offlineReceiptHasNoReceiptNumberAndLongNamesAreCut() {
        Sale sale = new Sale("A very long product name that does not fit", 10.0, 1, "ann");
        // The two-argument-shorter overload with a null receipt number stands for a sale made
        // offline.
        String receipt = ReceiptPrinter.generateReceipt(List.of(sale), 10.0, null);
        int max = new PreferencesService().getItemNameMax();

        assertFalse(receipt.contains("Receipt No:"));
        // The name is expected to be cut to the configured maximum and followed by a space, with
        // its tail absent.
        assertTrue(receipt.contains("A very long product name that does not fit".substring(0, max) + " "));
        assertFalse(receipt.contains("does not fit"));
    }
}
