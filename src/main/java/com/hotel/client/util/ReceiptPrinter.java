/*
 * Builds a fixed-width plain-text receipt from sale lines and stored preferences, then prints it
 * on the default printer or shows it in a window. The three generateReceipt overloads all lead to
 * the six-argument one. The shortest treats the total as the amount paid with no change; the next
 * adds paid and change; the last also takes the date to print in place of now. center and
 * amountLine lay the header and totals out within the preference line width.
 */
package com.hotel.client.util;

import com.hotel.client.model.Sale;
import com.hotel.client.model.SessionData;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Builds the text receipt from the sale lines and the receipt settings, and prints it. */
public class ReceiptPrinter {

    /**
     * Paid equals the total and change is 0, so a total of 520.0 prints Paid 520.00 and Change
     * 0.00.
     */
    public static String generateReceipt(List<Sale> sales, double total, String receiptNo) {
        return generateReceipt(sales, total, receiptNo, total, 0.0);
    }

    public static String generateReceipt(List<Sale> sales, double total, String receiptNo,
                                         double amountReceived, double change) {
        // A null date makes the receipt carry the current time.
        return generateReceipt(sales, total, receiptNo, amountReceived, change, null);
    }

    public static String generateReceipt(List<Sale> sales, double total, String receiptNo,
                                         double amountReceived, double change, LocalDateTime customDate) {
        PreferencesService prefs = new PreferencesService();
        int width = prefs.getReceiptLineWidth();
        int nameMax = prefs.getItemNameMax();
        String currency = prefs.get("currency", "KES");
        boolean markExempt = prefs.getBoolean("receipt.showTaxExemptIndicator", false);
        // The divider spans the whole line width, for example 40 dashes when the width is 40.
        String rule = "-".repeat(width) + "\n";

        StringBuilder sb = new StringBuilder();
        sb.append(center(prefs.get("store.name", "SAMPLE STORES"), width));
        sb.append(center(prefs.get("store.location", "Kenya"), width));
        sb.append(center("Tel: " + prefs.get("store.contact", "+254 700000000"), width));
        sb.append(rule);
        // A null receipt number drops the line entirely rather than printing "null".
        if (receiptNo != null) {
            sb.append("Receipt No: ").append(receiptNo).append("\n");
        }
        LocalDateTime date = customDate != null ? customDate : LocalDateTime.now();
        sb.append("Date: ").append(date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n");
        // Reads the cashier from the static SessionData login name, printing Unknown when nobody
        // is logged in.
        sb.append("Cashier: ").append(SessionData.loggedInUsername != null ? SessionData.loggedInUsername : "Unknown").append("\n");
        sb.append(rule);

        int amountWidth = 12;
        int qtyWidth = 5;
        // The name column gets whatever is left after 5 columns for quantity and 12 for amount, so
        // a width of 40 leaves 23 for the name.
        int nameWidth = width - amountWidth - qtyWidth;
        sb.append(String.format("%-" + nameWidth + "s%" + qtyWidth + "s%" + amountWidth + "s\n", "Item", "Qty", "Amount"));
        for (Sale sale : sales) {
            String name = sale.getProductName() == null ? "" : sale.getProductName();
            // Names are cut to nameMax, not to nameWidth; when nameMax is larger, a long name
            // pushes the quantity and amount columns to the right, because %-Ns sets only a
            // minimum width.
            if (name.length() > nameMax) name = name.substring(0, nameMax);
            // The asterisk is added after cutting, so a marked name can reach nameMax + 1
            // characters.
            if (markExempt && sale.isTaxExempt()) name += "*";
            // The amount is worked out here as price times quantity rather than taken from
            // revenue: price 250 and quantity 2 print 500.00, right-aligned in 12 columns.
            sb.append(String.format("%-" + nameWidth + "s%" + qtyWidth + "d%" + amountWidth + ".2f\n",
                    name, sale.getQuantity(), sale.getPrice() * sale.getQuantity()));
        }
        sb.append(rule);
        // The totals print the values passed in, not a sum of the lines, so the caller has to
        // supply figures that match the lines.
        sb.append(amountLine("TOTAL (" + currency + "):", total, width));
        sb.append(amountLine("Paid:", amountReceived, width));
        sb.append(amountLine("Change:", change, width));
        sb.append(rule);

        // M-Pesa details appear by default, but only when mpesa.type is exactly paybill or till;
        // any other value, including the default none, prints neither.
        if (prefs.getBoolean("showMpesaOnReceipt", true)) {
            String type = prefs.get("mpesa.type", "none");
            if ("paybill".equals(type)) {
                sb.append("M-Pesa Paybill: ").append(prefs.get("paybill.number", "")).append("\n");
                sb.append("Account: ").append(prefs.get("paybill.account", "")).append("\n");
            } else if ("till".equals(type)) {
                sb.append("M-Pesa Till: ").append(prefs.get("till.number", "")).append("\n");
            }
        }
        sb.append(center(prefs.get("thankYouMessage", "Thank you for shopping with us!"), width));
        return sb.toString();
    }

    /** Prints on the default printer; where there is none, shows the receipt in a window. */
    public static void printReceipt(String receipt) {
        PreferencesService prefs = new PreferencesService();
        // With no default printer, nothing is sent and the receipt is only shown on screen.
        PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
        if (printer == null) {
            showReceipt(receipt);
            return;
        }
        // The doubleReceiptPrint preference prints the same text twice, as two separate print
        // jobs.
        int copies = prefs.getBoolean("doubleReceiptPrint", false) ? 2 : 1;
        try {
            for (int i = 0; i < copies; i++) {
                DocPrintJob job = printer.createPrintJob();
                // Three trailing newlines feed the paper past the last line. The text goes as
                // UTF-8 bytes, and AUTOSENSE leaves the format for the print service to detect.
                byte[] bytes = (receipt + "\n\n\n").getBytes(StandardCharsets.UTF_8);
                job.print(new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
            }
        } catch (Exception e) {
            // A failure on any copy stops the loop and opens the on-screen receipt, so after a
            // failed second copy the first may already be printed.
            System.err.println("Printing failed: " + e.getMessage());
            showReceipt(receipt);
        }
    }

    // Shown at once when called on the FX thread, so the checkout's own dialog opens above it
    private static void showReceipt(String receipt) {
        // JavaFX stages and controls must be created on the FX thread, so calls from any other
        // thread are re-posted through runLater.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showReceipt(receipt));
            return;
        }
        TextArea area = new TextArea(receipt);
        area.setEditable(false);
        area.setFont(Font.font("Monospaced", 12));
        Stage stage = new Stage();
        stage.setTitle("Receipt");
        stage.setScene(new Scene(area, 460, 560));
        stage.show();
    }

    private static String center(String text, int width) {
        // Integer halving puts an odd leftover space on the right: 9 characters in width 40 get 15
        // leading spaces. Text longer than the width gets no padding and is not cut.
        int pad = Math.max(0, (width - text.length()) / 2);
        return " ".repeat(pad) + text + "\n";
    }

    private static String amountLine(String label, double amount, int width) {
        // The label fills width - 14 columns, left-aligned, and the amount fills a 14-column
        // right-aligned field with 2 decimals; with width 40 the label gets 26 columns.
        return String.format("%-" + (width - 14) + "s%14.2f\n", label, amount);
    }
}
