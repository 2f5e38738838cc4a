/*
 * Lists the .json invoice files found directly in the Documents folder under the user's home in a
 * window-modal list, each row carrying a Preview button. Preview reads the file with Jackson as an
 * array of Sale, loads the invoice_preview_modal FXML and hands the sales, the matching .pdf file
 * and a callback to InvoicePreviewController. When that callback fires with the selected items,
 * they go to the caller's addToCartCallback, then both the JSON and PDF files are deleted and an
 * alert reports each deletion. Read and load failures end in an alert instead of propagating.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hotel.client.controller.InvoicePreviewController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class InvoiceManager {

    private final File invoiceDirectory = new File(System.getProperty("user.home") + "/Documents/");

    private final ObjectMapper mapper = new ObjectMapper();

    public void showInvoiceList(Stage ownerStage, Consumer<List<Sale>> addToCartCallback) {

        // listFiles returns null when the folder is missing or unreadable; that becomes an empty
        // list, so the window still opens, just empty.
        File[] jsonFiles = invoiceDirectory.listFiles((dir, name) -> name.endsWith(".json"));
        List<File> fileList = jsonFiles != null ? Arrays.asList(jsonFiles) : List.of();

        ListView<File> listView = new ListView<>();
        listView.getItems().setAll(fileList);
        listView.setCellFactory(lv -> new ListCell<>() {
            // Each cell owns one button, and ListView reuses cells for different rows, so the
            // handler reads getItem() at click time instead of capturing a file.
            private final Button previewBtn = new Button("Preview");

            {
                previewBtn.setOnAction(e -> {
                    File jsonFile = getItem();
                    // Derives the PDF path from the JSON path, e.g. "inv1.json" becomes "inv1.pdf"
                    // in the same folder; replace acts on every ".json" in the absolute path.
                    File pdfFile = new File(jsonFile.getAbsolutePath().replace(".json", ".pdf"));
                    System.out.println("Preview button clicked for " + jsonFile.getName());
                    try {
                        // The file must hold a JSON array of Sale objects; a read or parse failure
                        // arrives as an IOException and is shown as an alert.
                        Sale[] salesArray = mapper.readValue(jsonFile, Sale[].class);
                        List<Sale> sales = Arrays.asList(salesArray);
                        openPreviewModal(ownerStage, sales, pdfFile, jsonFile, addToCartCallback);
                    } catch (IOException ex) {
                        showAlert("Error", "Failed to load invoice: " + ex.getMessage());
                    }
                });
            }

            @Override
            protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows clear both text and button so a reused cell shows no stale file name.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item.getName());
                    setGraphic(previewBtn);
                }
            }
        });

        Stage modal = new Stage();
        modal.setTitle("Available Invoices");
        modal.initOwner(ownerStage);
        // WINDOW_MODAL blocks only the owner stage, and show() returns at once rather than
        // waiting.
        modal.initModality(Modality.WINDOW_MODAL);
        modal.setScene(new Scene(new ScrollPane(listView), 400, 500));
        modal.show();
    }

    private void openPreviewModal(Stage owner, List<Sale> sales, File pdfFile, File jsonFile, Consumer<List<Sale>> addToCartCallback) {

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/invoice_preview_modal.fxml"));
            Parent root = loader.load();
            InvoicePreviewController controller = loader.getController();

            // Runs when the preview reports its selection: the cart is updated first, then the
            // files are deleted; File.delete returns false instead of throwing, so a failed delete
            // still leaves the items in the cart.
            controller.setData(sales, pdfFile, selectedItems -> {
                addToCartCallback.accept(selectedItems);
                boolean jsonDeleted = jsonFile.delete();
                boolean pdfDeleted = pdfFile.delete();
                showAlert("Invoice Processed",
                        "Items added to cart.\n" +
                                (jsonDeleted ? "✔ JSON deleted\n" : "✘ Failed to delete JSON\n") +
                                (pdfDeleted ? "✔ PDF deleted" : "✘ Failed to delete PDF")
                );
            });

            Stage modal = new Stage();
            modal.initModality(Modality.APPLICATION_MODAL);
            modal.initOwner(owner);
            modal.setTitle("Invoice Preview");
            modal.setScene(new Scene(root));
            // APPLICATION_MODAL blocks every window, and showAndWait returns only after the
            // preview is closed.
            modal.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error", "Could not open invoice preview: " + e.getMessage());
        }


    }

    private void showAlert(String title, String msg) {
        // runLater queues the alert on the JavaFX thread, so it is shown after the current event
        // handler finishes.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setContentText(msg);
            alert.showAndWait();
        });
    }
}
