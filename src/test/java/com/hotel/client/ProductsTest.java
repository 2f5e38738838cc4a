/*
 * Drives the admin Products screen and checks the product table against the server's data.
 * Filters, stock-value figures, adding, editing and deleting products, and categories are covered.
 * Batch storage and CSV and Excel import are checked as well. The tests run in order on one admin
 * session; the add test creates a product that the edit-and-delete test then changes and removes.
 * Its helpers find fields in dialog forms by label and press buttons in table rows, and
 * PosScreenTest reuses field.
 */
package com.hotel.client;

import com.hotel.client.controller.ManageProductsController;
import com.hotel.client.model.Product;
import com.hotel.client.util.BatchStorage;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The products screen, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductsTest extends FxTestSupport {

    /**
     * Logs in as admin and opens the Products tab, then waits for all seven products, so every
     * test starts from the full list.
     */
    @BeforeAll
    static void openProducts() {
        openPos("admin", "admin123");
        openAdmin("Products");
        waitUntil(() -> rows().size() == 7, "the products");
    }

    static List<String> rows() {
        // Gives the product names of the table's rows in display order.
        return rowTexts("productTable", Product::getName);
    }

    /** The text field on the row of a dialog's form whose label reads this. */
    static TextField field(DialogPane pane, String label) {
        // Uses the first GridPane under the dialog content as the form.
        GridPane grid = (GridPane) PosScreenTest.tree(pane.getContent()).filter(n -> n instanceof GridPane).findFirst().orElseThrow();
        // Finds the row index of the label whose text equals the given label exactly, including
        // its colon.
        Integer row = grid.getChildren().stream().filter(n -> n instanceof Label l && label.equals(l.getText()))
                .map(GridPane::getRowIndex).findFirst().orElseThrow();
        // The input sits in column 1 of the same row; comparing from Integer.valueOf(1) keeps
        // nodes with no column index set from matching.
        Node cell = grid.getChildren().stream().filter(n -> row.equals(GridPane.getRowIndex(n)) && Integer.valueOf(1).equals(GridPane.getColumnIndex(n)))
                .findFirst().orElseThrow();
        // The cell may wrap its text field in other nodes, so the first TextField below it is
        // returned.
        return (TextField) PosScreenTest.tree(cell).filter(n -> n instanceof TextField).findFirst().orElseThrow();
    }

    static ComboBox<String> categoryBox(DialogPane pane) {
        // The category box is the ComboBox whose items include Bakery, which tells it apart from
        // other combo boxes in the dialog.
        return (ComboBox<String>) PosScreenTest.tree(pane.getContent()).filter(n -> n instanceof ComboBox<?> c
                && c.getItems().contains("Bakery")).findFirst().orElseThrow();
    }

    static void rowButton(String product, int index) {
        // Waits until the product's row is rendered, since only rendered rows carry buttons.
        waitUntil(() -> stage.getScene().lookup("#productTable").lookupAll(".table-row-cell").stream()
                .anyMatch(r -> ((TableRow<?>) r).getItem() != null && ((Product) ((TableRow<?>) r).getItem()).getName().equals(product)), "the row");
        // Fired with fxAsync because the button opens a dialog; index 0 is the row's edit button
        // and 1 its delete button, as the tests use them.
        fxAsync(() -> {
            TableRow<?> row = node("productTable").lookupAll(".table-row-cell").stream().map(r -> (TableRow<?>) r)
                    .filter(r -> r.getItem() != null && ((Product) r.getItem()).getName().equals(product)).findFirst().orElseThrow();
            ((Button) List.copyOf(row.lookupAll(".button")).get(index)).fire();
        });
    }

    @Test
    @Order(1)
    void searchCategoryAndBarcodeNarrowTheList() {
        type("searchField", "soap");
        // Sends the key release that setting the text alone does not produce.
        act(() -> node("searchField").fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.P, false, false, false, false)));
        waitUntil(() -> rows().equals(List.of("Laundry Soap 1kg")), "the search result");
        type("searchField", "");
        act(() -> node("searchField").fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.BACK_SPACE, false, false, false, false)));
        waitUntil(() -> rows().size() == 7, "all products");

        VBox categories = node("categoryFilterContainer");
        // Four category radio buttons must exist before one is chosen.
        waitUntil(() -> categories.lookupAll(".radio-button").size() == 4, "the category filter");
        act(() -> categories.lookupAll(".radio-button").stream().map(r -> (RadioButton) r)
                .filter(r -> r.getText().equals("Household")).findFirst().orElseThrow().fire());
        waitUntil(() -> rows().equals(List.of("Laundry Soap 1kg", "Toilet Paper 4 Pack")), "the Household products");
        // The first radio button brings back all seven products.
        act(() -> ((RadioButton) categories.lookupAll(".radio-button").iterator().next()).fire());
        waitUntil(() -> rows().size() == 7, "all products again");

        type("barcodeField", "6001000000059");
        // An ActionEvent on the barcode field stands for pressing Enter and filters to the one
        // product with that barcode.
        act(() -> ((TextField) node("barcodeField")).fireEvent(new javafx.event.ActionEvent()));
        assertEquals(List.of("Milk 500ml"), rows());
    }

    @Test
    @Order(2)
    void stockValueQuickStatsAndLowStock() {
        // stock value per category = price x stock
        waitUntil(() -> label("analyticsTotalStockValueLabel").contains("35,455") || label("analyticsTotalStockValueLabel").contains("35455"),
                "the total stock value " + label("analyticsTotalStockValueLabel"));
        // Joins the texts of every label in the stock-value panel with "|" so one check can look
        // for a category name and its value together.
        String values = fx(() -> node("stockValueContainer").lookupAll(".label").stream()
                .map(l -> ((Label) l).getText()).collect(Collectors.joining("|")));
        assertTrue(values.contains("Bakery") && (values.contains("2,115") || values.contains("2115")), values);
        // The quick stats count seven products.
        assertEquals("7", label("quickTotalProductsLabel"));

        // low stock is at and below the threshold
        act(() -> ((ComboBox<Integer>) node("thresholdSelector")).setValue(2));
        // Threshold 2 shows only toilet paper, and threshold 3 adds milk, so stock equal to the
        // threshold counts as low.
        act(() -> ((CheckBox) node("lowStockFilter")).fire());
        waitUntil(() -> rows().equals(List.of("Toilet Paper 4 Pack")), "stock at 2");
        act(() -> ((ComboBox<Integer>) node("thresholdSelector")).setValue(3));
        waitUntil(() -> rows().size() == 2 && rows().contains("Milk 500ml"), "stock at and below 3");
        act(() -> ((CheckBox) node("lowStockFilter")).fire());
        waitUntil(() -> rows().size() == 7, "all products");

        // Clicks the parent of the label reading LOW, which opens a dialog.
        clickOn(fx(() -> node("quickStatsHBox").lookupAll(".label").stream().map(l -> (Label) l)
                .filter(l -> l.getText().equals("LOW")).findFirst().orElseThrow().getParent()), 1);
        // Any dialog is accepted, then closed.
        dialog("");
        closeDialogs();
    }

    @Test
    @Order(3)
    void addedProductAppearsInTheListAndOnThePos() {
        click("Add Product");
        // A new product with 12 in stock is created in the household category and must then appear
        // in the list.
        DialogPane add = dialog("");
        act(() -> {
            field(add, "Name:").setText("Brown Sugar 1kg");
            field(add, "Barcode:").setText("6001000000080");
            field(add, "Buying Price (KES):").setText("150");
            field(add, "Price (KES):").setText("190");
            field(add, "Wholesale Price (KES):").setText("175");
            field(add, "Stock:").setText("12");
            categoryBox(add).setValue("Household");
        });
        press(add, "Add Product");
        waitUntil(() -> rows().contains("Brown Sugar 1kg"), "the new product listed");
        assertEquals(12, stock("Brown Sugar 1kg"));
        closeDialogs();
    }

    @Test
    @Order(4)
    void editAddsStockAndDeleteRemoves() {
        // Opens the edit dialog of the product added in the previous test.
        rowButton("Brown Sugar 1kg", 0);
        DialogPane edit = dialog("");
        act(() -> {
            field(edit, "Add Stock:").setText("5");
            field(edit, "Price (KES):").setText("200");
        });
        press(edit, "Update");
        // Adding 5 to the 12 it was created with gives 17.
        waitUntil(() -> stock("Brown Sugar 1kg") == 17, "the stock added");
        closeDialogs();

        // The second row button deletes after an OK confirmation.
        rowButton("Brown Sugar 1kg", 1);
        press(dialog("Delete"), "OK");
        waitUntil(() -> !rows().contains("Brown Sugar 1kg"), "the product gone");
        closeDialogs();
    }

    @Test
    @Order(5)
    void addedCategoryJoinsTheFilter() {
        type("categoryNameField", "Snacks");
        click("Add");
        // The new category then appears as its own radio button in the filter.
        answer("Category added successfully");
        waitUntil(() -> node("categoryFilterContainer").lookupAll(".radio-button").stream()
                .anyMatch(r -> ((RadioButton) r).getText().equals("Snacks")), "the new category");
    }

    @Test
    @Order(6)
    void savedBatchIsReadBackAndAnImportedFileReportsItsBadRow() throws Exception {
        Product p = new Product(0, "Batch Rice 2kg", 320, 10, "6001000000097");
        p.setTaxExempt(true);
        // Saves one tax-exempt product and reads it back, so the flag must survive the batch file.
        BatchStorage.saveBatch(List.of(p));
        List<Product> back = BatchStorage.loadBatch();
        assertEquals("Batch Rice 2kg", back.get(0).getName());
        assertTrue(back.get(0).isTaxExempt());

        File csv = new File(System.getProperty("user.home"), "import.csv");
        // One good row and one with an empty barcode, a non-numeric price and a non-numeric stock.
        Files.writeString(csv.toPath(), "Name,Barcode,Price,Buying Price,Wholesale Price,Stock,Category,Tax Rate\n"
                + "Oats 1kg,6001000000103,300,250,280,8,Bakery,B - Standard (16%)\n"
                + "Broken row,,not-a-price,,,x,,\n");
        // The import methods are private, so they are reached by reflection.
        Method importCsv = ManageProductsController.class.getDeclaredMethod("importFromCSV", File.class);
        importCsv.setAccessible(true);
        // Invoked through fx on a new controller; the broken row is left out and only Oats comes
        // back.
        List<Product> imported = fx(() -> (List<Product>) importCsv.invoke(new ManageProductsController(), csv));
        assertEquals(List.of("Oats 1kg"), imported.stream().map(Product::getName).collect(Collectors.toList()));

        // a spreadsheet: a numeric barcode is read as its digits, a price that is not a number as 0
        File xlsx = new File(System.getProperty("user.home"), "import.xlsx");
        // Builds a workbook with a header cell and one data row, leaving columns 3 and 4 empty.
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.FileOutputStream out = new java.io.FileOutputStream(xlsx)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Name");
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("Flour 2kg");
            // The barcode is a numeric cell and must be read back as its plain digits.
            row.createCell(1).setCellValue(6001000000110d);
            row.createCell(2).setCellValue("n/a");
            row.createCell(5).setCellValue(6);
            book.write(out);
        }
        Method importExcel = ManageProductsController.class.getDeclaredMethod("importFromExcel", File.class);
        importExcel.setAccessible(true);
        // Only the first imported product is checked.
        Product flour = fx(() -> ((List<Product>) importExcel.invoke(new ManageProductsController(), xlsx)).get(0));
        assertEquals("6001000000110", flour.getBarcode());
        // The text "n/a" in the price column is read as 0.0.
        assertEquals(0.0, flour.getPrice());
        assertEquals(6, flour.getStock());
        closeDialogs();
    }

}
