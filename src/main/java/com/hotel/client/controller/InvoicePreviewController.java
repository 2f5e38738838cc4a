/*
 * Shows a list of sales in a table with a subtotal per line, and lets the user open an
 * accompanying PDF or pass the sales to a cart callback. setData must be called after FXML
 * initialization to supply the sales, the PDF file and the callback; onAddToCart then hands that
 * same list to the callback and closes the window.
 */
package com.hotel.client.controller;

import com.hotel.client.model.Sale;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class InvoicePreviewController {

  @FXML private TableView<Sale> invoiceTable;
  @FXML private TableColumn<Sale, String> colProduct;
  @FXML private TableColumn<Sale, Integer> colQty;
  @FXML private TableColumn<Sale, Double> colPrice;
  @FXML private TableColumn<Sale, Double> colSubtotal;

  @FXML private Button viewPdfBtn;
  @FXML private Button addToCartBtn;

  private File pdfFile;
  private List<Sale> sales;
  private java.util.function.Consumer<List<Sale>> onAddToCart;

  @FXML
  public void initialize() {
    colProduct.setCellValueFactory(c ->
            new javafx.beans.property.SimpleStringProperty(c.getValue().getProductName()));
    colQty.setCellValueFactory(c ->
            new javafx.beans.property.SimpleIntegerProperty(c.getValue().getQuantity()).asObject());
    colPrice.setCellValueFactory(c ->
            new javafx.beans.property.SimpleDoubleProperty(c.getValue().getPrice()).asObject());
    // The subtotal is computed per row as price times quantity rather than stored on the sale,
    // e.g. 2 at 150.0 shows 300.0.
    colSubtotal.setCellValueFactory(c ->
            new javafx.beans.property.SimpleDoubleProperty(c.getValue().getPrice() * c.getValue().getQuantity()).asObject());
  }

  public void setData(List<Sale> sales, File pdfFile, java.util.function.Consumer<List<Sale>> onAddToCart) {
    this.sales = sales;
    this.pdfFile = pdfFile;
    this.onAddToCart = onAddToCart;
    // The table is filled with the elements of the given list, while the field keeps the list
    // reference that is later passed to the callback.
    invoiceTable.getItems().setAll(sales);
  }

  @FXML
  private void onViewPdf() {
    // The file is checked for existence at click time, so a PDF deleted after setData shows the
    // missing-file alert.
    if (pdfFile != null && pdfFile.exists()) {
      try {
        // Opening throws IOException when no application can open the file or one fails to launch;
        // the message is shown in an alert.
        java.awt.Desktop.getDesktop().open(pdfFile);
      } catch (IOException e) {
        showAlert("Error", "Could not open PDF: " + e.getMessage());
      }
    } else {
      showAlert("Missing File", "PDF file not found.");
    }
  }

  @FXML
  private void onAddToCart() {
    // The window closes even when no callback or no sales were supplied.
    if (onAddToCart != null && sales != null) {
      onAddToCart.accept(sales);
    }
    // Close preview window
    ((Stage) addToCartBtn.getScene().getWindow()).close();
  }

  private void showAlert(String title, String message) {
    // Both error cases use an information-type alert, and the call blocks until the user dismisses
    // it.
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setTitle(title);
    alert.setHeaderText(null);
    alert.setContentText(message);
    alert.showAndWait();
  }
}
