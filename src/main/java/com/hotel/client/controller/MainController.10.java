package com.hotel.client.controller;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.PreferencesService;
import com.hotel.client.websocket.PosWebSocketClient;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.util.Pair;

/**
 * Screen controller for the point-of-sale client. It keeps the current cart as two index-aligned
 * lists, parks carts in a static queue to restore later, and pages the product and customer lists
 * as the user scrolls. It also turns dialog button results into values, saved preferences or
 * payment maps.
 */
public class MainController {

  // ==== UI fields ===================================================

  @FXML private CheckBox useCustomDateCheckbox;
  /**
   * The date picker and time field are both optional; getCustomSalesDate checks each for null
   * before reading it.
   */
  @FXML private DatePicker salesDatePicker;
  @FXML private TextField salesTimeField;


  /**
   * Holds the name, unit price and quantity read back from one cart line by parseCartItem, for the
   * queue preview.
   */
  private static class ParsedItem {
    String name;
    double price;
    int qty;

    ParsedItem(String name, double price, int qty) {
      this.name = name;
      this.price = price;
      this.qty = qty;
    }
  }

  // ==== CART QUEUE ==================================================
  private static class SavedCart {
    /**
     * The cart id is a random UUID string, and toString prints its first 8 characters.
     */
    String cartId;
    List<String> items;
    List<Double> prices;
    String customerName;
    long savedTime;
    String notes;

    /**
     * The item and price lists are copied, so later edits to the live cart cannot change a cart
     * that is already saved.
     */
    SavedCart(List<String> items, List<Double> prices, String customerName, String notes) {
      this.cartId = java.util.UUID.randomUUID().toString();
      this.items = new ArrayList<>(items);
      this.prices = new ArrayList<>(prices);
      this.customerName = customerName;
      this.notes = notes;
      this.savedTime = System.currentTimeMillis();
    }

    /**
     * Sums the stored prices only and ignores any quantity written in the item text. An empty cart
     * totals 0.
     */
    double getTotal() {
      double total = 0;
      for (Double price : prices) {
        total += price;
      }
      return total;
    }

    @Override
    public String toString() {
      // A UUID string is always 36 characters, so taking the first 8 cannot fail.
      return String.format("SavedCart{id=%s, customer=%s, items=%d, total=%.2f}",
          cartId.substring(0, 8), customerName, items.size(), getTotal());
    }
  }

  /**
   * Static, so every MainController instance shares one queue. Iteration runs from the head (the
   * oldest entry), and the dialogs below use that order to map list indices to carts.
   */
  private static final java.util.concurrent.ConcurrentLinkedQueue<SavedCart> savedCartsQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();

  // ==== CART ========================================================
  @FXML private ListView<String> cartListView;
  /**
   * cartItems and cartPrices are parallel: entry i of one belongs with entry i of the other, so
   * every change must touch both lists.
   */
  private final ObservableList<String> cartItems = FXCollections.observableArrayList();
  private final List<Double> cartPrices = new ArrayList<>();

  // ==== NETWORK =====================================================
  private PosWebSocketClient client;

  // ==== PAGINATION ==================================================
  private boolean isLoadingMore = false;
  /**
   * Paging stops once currentPage reaches totalPages. Both start at 1, so scrolling loads nothing
   * until totalPages is raised.
   */
  private int currentPage = 1;
  private int totalPages = 1;

  // ==== PREFERENCES =================================================
  private PreferencesService prefs = new PreferencesService();

  // ==== CUSTOMER LOADING ============================================
  private final int[] currentPageCust = {1};
  /**
   * Single-element arrays hold the customer page number and the loading flag, and
   * onInvoiceCustomerScrolled changes them in place.
   */
  private final boolean[] loadingCust = {false};
  /**
   * Defaults to 0, so customer scrolling requests nothing until this is set.
   */
  private int totalPagecust;

  /**
   * Get the custom sales date and time if enabled, otherwise return null
   */
  private LocalDateTime getCustomSalesDate() {
    // A custom date applies only when the checkbox is ticked and a date is picked. In every other
    // case the method returns null.
    if (useCustomDateCheckbox != null && useCustomDateCheckbox.isSelected()
        && salesDatePicker != null && salesDatePicker.getValue() != null) {

      LocalDate selectedDate = salesDatePicker.getValue();

      // Parse time from text field, default to current time if empty
      LocalTime selectedTime = LocalTime.now();
      // LocalTime.parse takes ISO times such as "09:05" or "09:05:30". Text like "9:05" or "9 am"
      // throws, and the current time is used instead.
      if (salesTimeField != null && !salesTimeField.getText().isEmpty()) {
        try {
          selectedTime = LocalTime.parse(salesTimeField.getText());
        } catch (Exception e) {
          // If parsing fails, use current time
          selectedTime = LocalTime.now();
        }
      }

      // For example, a picked date of 2 March with "14:30" in the field gives 2 March at 14:30:00.
      return LocalDateTime.of(selectedDate, selectedTime);
    }
    return null;
  }

  // ======================================================================
  // PAGINATION
  // ======================================================================
  private void onTableViewScrolledNearEnd(
      javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    // Fires when the scroll value passes 0.85 (on a 0–1 range, 0.86 triggers and 0.85 does not).
    // The guards also stop a second load while one is running, and stop any load after the last
    // page.
    boolean nearBottom = newVal.doubleValue() > 0.85;
    if (nearBottom && !isLoadingMore && currentPage < totalPages) {
      loadNextPage();
    }
  }

  private void onTileViewScrolledNearEnd(
      javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    boolean nearBottom = newVal.doubleValue() > 0.85;
    // Uses the same rule as the table view, so both views page the same way.
    if (nearBottom && !isLoadingMore && currentPage < totalPages) {
      loadNextPage();
    }
  }


  // ======================================================================
  // STATUS BAR UPDATE
  // ======================================================================
  private void onStatusBarTick(javafx.event.ActionEvent e) {
    // The event is ignored; each tick only triggers a status bar update.
    updateStatusBar();
  }

  /**
   * The alert is passed in so that one static handler can close whichever notification it was
   * wired to.
   */
  private static void onRestoredNotificationClose(Alert alert, javafx.event.ActionEvent e) {
    alert.close();
  }

  private static Pair onSaveCartResult(
      ButtonType saveButton, TextField customerField, TextField notesField, ButtonType buttonType) {
    // Result converter for the save-cart dialog: returns (customer, notes) trimmed, so "  Table 4
    // " becomes "Table 4". Any other button, or closing the dialog, gives null.
    if (buttonType == saveButton) {
      return new Pair(customerField.getText().trim(), notesField.getText().trim());
    }
    return null;
  }


  private void onClearQueueClicked(javafx.scene.control.Dialog dialog, javafx.event.ActionEvent e) {
    // Empties the whole shared queue without asking for confirmation, then closes the dialog
    // before showing the alert.
    savedCartsQueue.clear();
    dialog.close();
    showAlert("Queue Cleared", "All saved carts have been removed.");
    updateQueueButton();
  }

  private void onRestoreQueuedCartClicked(javafx.scene.control.Dialog dialog,
      javafx.event.ActionEvent e) {
    // Peeks instead of polling, so cancelling below leaves the queue untouched. This method always
    // restores the head cart, whatever is selected in the list.
    SavedCart first = savedCartsQueue.peek();
    if (first != null) {
      // Check if current cart has items
      if (!cartItems.isEmpty()) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Current Cart Not Empty");
        alert.setHeaderText("Save current cart before restoring?");
        alert.setContentText("Choose an option:");

        ButtonType saveButton = new ButtonType("Save Current", ButtonBar.ButtonData.YES);
        ButtonType discardButton = new ButtonType("Discard Current", ButtonBar.ButtonData.NO);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(saveButton, discardButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent()) {
          // On "Save Current", onSaveCartToQueue runs before the head is polled below. Cancel, or
          // closing the alert, returns without restoring.
          if (result.get() == saveButton) {
            // Save current cart first
            onSaveCartToQueue();
          } else if (result.get() != discardButton) {
            // Cancelled, don't restore
            return;
          }
          // If discard, just continue to restore
        } else {
          // User closed dialog without choosing
          return;
        }
      }

      // Restore the cart
      SavedCart restored = savedCartsQueue.poll();
      // Both lists are cleared and then refilled from the same saved cart, which keeps items and
      // prices aligned by index.
      cartItems.clear();
      cartPrices.clear();

      cartItems.addAll(restored.items);
      cartPrices.addAll(restored.prices);

      // The total is recomputed from the new lists, then the cart is persisted with CartStorage
      // and the list view is redrawn.
      updateTotal();
      CartStorage.saveCart(cartItems, cartPrices);
      cartListView.refresh();

      showAlert("Cart Restored", "Cart for " + restored.customerName + " restored.");
      updateQueueButton();
      // The dialog closes last, after the alerts and queue-button update have run.
      dialog.close();
    }
  }

  private SavedCart onCartQueueSelectionResult(ButtonType restoreButton, ListView listView,
      ButtonType removeButton, ButtonType removeAllButton, Dialog dialog, ButtonType buttonType) {
    // Restore returns the selected cart but leaves it in the queue. The index is looked up in a
    // snapshot listed head first, and -1 (nothing selected) falls through to null.
    if (buttonType == restoreButton) {
      int index = listView.getSelectionModel().getSelectedIndex();
      if (index >= 0) {
        return new ArrayList<>(savedCartsQueue).get(index);
      }
    } else if (buttonType == removeButton) {
      int index = listView.getSelectionModel().getSelectedIndex();
      if (index >= 0) {
        SavedCart toRemove = new ArrayList<>(savedCartsQueue).get(index);
        // SavedCart does not override equals, so remove matches this exact instance, never a
        // different cart with the same contents.
        savedCartsQueue.remove(toRemove);
        showAlert("Cart Removed", "Cart removed from queue.");
        updateQueueButton();
        // Refresh the dialog
        showCartQueueSelection();
      }
    } else if (buttonType == removeAllButton) {
      Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
      confirm.setTitle("Clear Queue");
      confirm.setHeaderText("Remove all saved carts?");
      confirm.setContentText("This will remove all " + savedCartsQueue.size() + " carts from the queue.");

      Optional<ButtonType> result = confirm.showAndWait();
      // Only OK clears the queue. A confirmation alert's default buttons are OK and Cancel.
      if (result.isPresent() && result.get() == ButtonType.OK) {
        savedCartsQueue.clear();
        updateQueueButton();
        dialog.close();
        showAlert("Queue Cleared", "All saved carts have been removed.");
      }
    }
    // Remove, remove-all and an empty selection all yield null, so only restore returns a cart.
    return null;
  }

  private void onCartQueueSelectionChanged(
      TextArea previewArea, javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    // The index is checked against the current queue size because the queue may have shrunk since
    // the list was filled.
    int index = newVal.intValue();
    if (index >= 0 && index < savedCartsQueue.size()) {
      SavedCart selected = new ArrayList<>(savedCartsQueue).get(index);
      StringBuilder preview = new StringBuilder();
      // Builds a fixed-layout text receipt for the preview area, framed by banner rules.
      preview.append(
          "═══════════════════════════════════════════\n");
      preview.append(String.format("CART FOR: %s\n", selected.customerName));
      preview.append(String.format("SAVED: %s ago\n",
          formatWaitTime(System.currentTimeMillis() - selected.savedTime)));
      // The notes line is printed only when the notes are not empty.
      if (!selected.notes.isEmpty()) {
        preview.append(String.format("NOTES: %s\n", selected.notes));
      }
      preview.append(
          "═══════════════════════════════════════════\n\n");
      preview.append("ITEMS:\n");
      preview.append(
          "-------------------------------------------\n");

      double runningTotal = 0;
      for (String item : selected.items) {
        // Lines that parseCartItem cannot read come back null. They are shown raw with a bullet
        // and add nothing to the subtotal.
        ParsedItem parsed = parseCartItem(item);
        if (parsed != null) {
          // For example, a parsed price of 50.00 with quantity 3 adds 150.00 to the subtotal.
          double subtotal = parsed.price * parsed.qty;
          runningTotal += subtotal;
          // Names are cut to 25 characters; the quantity gets 3 columns, the price 7 with 2
          // decimals, and the line total 8.
          String itemLine = String.format("%-25s %3d x KES %7.2f = KES %8.2f\n",
              truncate(parsed.name, 25), parsed.qty, parsed.price, subtotal);
          preview.append(itemLine);
        } else {
          preview.append("  • ").append(item).append("\n");
        }
      }

      preview.append(
          "-------------------------------------------\n");
      // SUBTOTAL comes from the parsed quantities and prices.
      preview.append(String.format("%-47s KES %8.2f\n", "SUBTOTAL:", runningTotal));
      preview.append(
          "═══════════════════════════════════════════\n");
      // TOTAL sums the stored prices instead, so it can differ from SUBTOTAL when some lines did
      // not parse.
      preview.append(String.format("%-47s KES %8.2f\n", "TOTAL:", selected.getTotal()));

      previewArea.setText(preview.toString());
    }
  }

  private Pair onComputerSelectionResult(
      ButtonType forwardButton, ListView listView, TextField portField, ButtonType dialogButton) {
    if (dialogButton == forwardButton) {
      // List entries are display strings, and parseIPFromSelection pulls the address out of the
      // selected one.
      String selected = (String) listView.getSelectionModel().getSelectedItem();
      if (selected != null) {
        try {
          String ip = parseIPFromSelection(selected);
          // "8080" gives 8080. A value such as "80a" throws, shows the alert and leads to a null
          // result.
          int port = Integer.parseInt(portField.getText());
          return new Pair(ip, port);
        } catch (NumberFormatException e) {
          showAlert("Invalid Port", "Please enter a valid port number.");
        }
      }
    }
    return null;
  }

  private static Integer onRemoveQuantityResult(
      ButtonType removeButton, Spinner spinner, ButtonType dialogButton) {
    if (dialogButton == removeButton) {
      // Returns the spinner's current count for the Remove button and null for any other button.
      return (Integer) spinner.getValue();
    }
    return null;
  }


  // ======================================================================
  // PREFERENCES
  // ======================================================================
  private Void onPreferencesSaveResult(ButtonType saveButtonType, TextField store_name,
      TextField store_location, TextField store_contact, ToggleGroup mpesaTypeGroup,
      TextField paybillNumber, TextField paybillBusiness, TextField paybillAccount,
      TextField tillNumber, TextField tillBusiness, CheckBox showMpesaOnReceipt,
      CheckBox autoPrintReceipt, CheckBox doubleReceiptPrint, CheckBox showLogoOnReceipt,
      CheckBox printBarcodeCheckBox, TextField thankYouMessage, ComboBox currencyComboBox,
      ToggleGroup widthGroup, CheckBox condensedFont, RadioButton width32Radio,
      CheckBox showTaxExemptIndicator, CheckBox darkThemeToggle, ComboBox fontNameComboBox,
      ComboBox fontSizeComboBox, CheckBox lowStockWarning, RadioButton paybillRadio,
      RadioButton tillRadio, ButtonType button) {
    // Everything below runs only for the save button. Any other button returns null and writes no
    // preferences.
    if (button == saveButtonType) {
      prefs.set("store.name", store_name.getText());
      prefs.set("store.location", store_location.getText());
      prefs.set("store.contact", store_contact.getText());

      // Save M-Pesa settings
      RadioButton selected = (RadioButton) mpesaTypeGroup.getSelectedToggle();
      // mpesa.type is written only when a toggle is selected, using its user data as the stored
      // text.
      if (selected != null) {
        prefs.set("mpesa.type", (String) selected.getUserData());
      }
      prefs.set("paybill.number", paybillNumber.getText());
      prefs.set("paybill.business", paybillBusiness.getText());
      prefs.set("paybill.account", paybillAccount.getText());
      prefs.set("till.number", tillNumber.getText());
      prefs.set("till.business", tillBusiness.getText());

      // Save all settings
      prefs.set("showMpesaOnReceipt", String.valueOf(showMpesaOnReceipt.isSelected()));
      // Boolean options are stored as "true" or "false" strings.
      prefs.set("autoPrintReceipt", String.valueOf(autoPrintReceipt.isSelected()));
      prefs.set("doubleReceiptPrint", String.valueOf(doubleReceiptPrint.isSelected()));
      prefs.set("showLogoOnReceipt", String.valueOf(showLogoOnReceipt.isSelected()));
      prefs.set("receipt.printBarcode", String.valueOf(printBarcodeCheckBox.isSelected()));
      prefs.set("thankYouMessage", thankYouMessage.getText());
      // The combo value is cast to String, so the currency combo must hold strings.
      prefs.set("currency", (String) currencyComboBox.getValue());

      // Save receipt width setting
      RadioButton widthSelected = (RadioButton) widthGroup.getSelectedToggle();
      if (widthSelected != null) {
        // Receipt width is stored from the selected toggle's user data.
        prefs.set("receipt.lineWidth", String.valueOf(widthSelected.getUserData()));
      }

      prefs.set("receipt.condensedFont", String.valueOf(condensedFont.isSelected()));

      // The name limit follows the 32-column radio: 32 columns give 14 characters, and anything
      // else counts as 48 and gives 22.
      int lineWidth = width32Radio.isSelected() ? 32 : 48;
      int itemNameMax = lineWidth == 48 ? 22 : 14;
      prefs.set("receipt.itemNameMax", String.valueOf(itemNameMax));

      prefs.set("receipt.showTaxExemptIndicator",
          String.valueOf(showTaxExemptIndicator.isSelected()));
      prefs.set("darkTheme", String.valueOf(darkThemeToggle.isSelected()));
      prefs.set("fontName", (String) fontNameComboBox.getValue());
      // String.valueOf turns an empty combo selection into the text "null".
      prefs.set("fontSize", String.valueOf(fontSizeComboBox.getValue()));
      prefs.set("lowStockWarning", String.valueOf(lowStockWarning.isSelected()));

      // All keys are set before the single save, and fonts reload only after it, so the applied
      // font matches what is stored.
      prefs.save();

      reloadFontPreferences();

      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Settings Saved");
      alert.setHeaderText(null);

      // The confirmation text uses the same width32Radio rule as itemNameMax, not the stored
      // toggle data.
      String widthMessage = "\nReceipt width set to " + lineWidth + " columns";
      if (condensedFont.isSelected()) {
        widthMessage += " (condensed font)";
      }

      String taxExemptMessage = "";
      if (showTaxExemptIndicator.isSelected()) {
        taxExemptMessage = "\nTax exempt items will show * on receipts";
      } else {
        taxExemptMessage = "\nTax exempt items will be hidden on receipts";
      }

      String mpesaMessage = "";
      // Paybill wins when its radio is selected. Either message is left out when its number field
      // is empty.
      if (paybillRadio.isSelected() && !paybillNumber.getText().isEmpty()) {
        mpesaMessage = "\nPaybill " + paybillNumber.getText() + " will appear on receipts.";
      } else if (tillRadio.isSelected() && !tillNumber.getText().isEmpty()) {
        mpesaMessage = "\nTill Number " + tillNumber.getText() + " will appear on receipts.";
      }

      alert.setContentText("Your preferences have been saved successfully." + widthMessage
          + taxExemptMessage + mpesaMessage);
      alert.showAndWait();
    }
    // Dialog result converter of type Void, so it always returns null.
    return null;
  }


  /**
   * Adapter with a change-listener signature; the old and new values are ignored and only the
   * tax-exempt preview is rerun.
   */
  private static void onTaxExemptToggleA(
      Runnable updateTaxExemptPreview, javafx.beans.value.ObservableValue obs, Boolean old,
      Boolean n) {
    updateTaxExemptPreview.run();
  }

  private static void onTaxExemptToggleB(
      Runnable updateTaxExemptPreview, javafx.beans.value.ObservableValue obs, Boolean old,
      Boolean n) {
    updateTaxExemptPreview.run();
  }

  private static void onTaxExemptToggleC(
      Runnable updateTaxExemptPreview, javafx.beans.value.ObservableValue obs, Boolean old,
      Boolean n) {
    updateTaxExemptPreview.run();
  }

  /**
   * Same adapter pattern for the receipt-width preview; the A–D variants differ only in name.
   */
  private static void onWidthToggleA(
      Runnable updateWidthPreview, javafx.beans.value.ObservableValue obs, Boolean old, Boolean n) {
    updateWidthPreview.run();
  }

  private static void onWidthToggleB(
      Runnable updateWidthPreview, javafx.beans.value.ObservableValue obs, Boolean old, Boolean n) {
    updateWidthPreview.run();
  }

  private static void onWidthToggleC(
      Runnable updateWidthPreview, javafx.beans.value.ObservableValue obs, Boolean old, Boolean n) {
    updateWidthPreview.run();
  }

  private static void onWidthToggleD(
      Runnable updateWidthPreview, javafx.beans.value.ObservableValue obs, Boolean old, Boolean n) {
    updateWidthPreview.run();
  }

  /**
   * Reruns the shared receipt preview whenever the selected toggle in a group changes.
   */
  private static void onPreviewToggleChanged(Runnable updatePreview,
      javafx.beans.value.ObservableValue obs, javafx.scene.control.Toggle old,
      javafx.scene.control.Toggle n) {
    updatePreview.run();
  }

  /**
   * Text-field listeners 1–5 all rerun the same preview on every edit.
   */
  private static void onPreviewTextChanged1(
      Runnable updatePreview, javafx.beans.value.ObservableValue obs, String old, String n) {
    updatePreview.run();
  }

  private static void onPreviewTextChanged2(
      Runnable updatePreview, javafx.beans.value.ObservableValue obs, String old, String n) {
    updatePreview.run();
  }

  private static void onPreviewTextChanged3(
      Runnable updatePreview, javafx.beans.value.ObservableValue obs, String old, String n) {
    updatePreview.run();
  }

  private static void onPreviewTextChanged4(
      Runnable updatePreview, javafx.beans.value.ObservableValue obs, String old, String n) {
    updatePreview.run();
  }

  private static void onPreviewTextChanged5(
      Runnable updatePreview, javafx.beans.value.ObservableValue obs, String old, String n) {
    updatePreview.run();
  }


  // ======================================================================
  // INVOICE PAYMENT
  // ======================================================================
  private Map onInvoicePaymentConfirmed(
      ButtonType okButton, TextField amountField, ComboBox paymentCombo, ButtonType buttonType) {
    // The amount must parse as a double, so "1,000" throws, shows the alert and leads to null. On
    // success the map holds paymentMode and amountPaid as a Double.
    if (buttonType == okButton) {
      try {
        double paidAmount = Double.parseDouble(amountField.getText());
        Map<String, Object> result = new HashMap<>();
        result.put("paymentMode", paymentCombo.getValue());
        result.put("amountPaid", paidAmount);
        return result;
      } catch (NumberFormatException e) {
        showAlert("Invalid Amount", "Please enter a valid amount.");
      }
    }
    return null;
  }


  private static void onPaymentModeChanged(TextField amountField, double total,
      java.util.function.Consumer updateChangeDisplay,
      javafx.beans.value.ObservableValue observable, String oldValue, String newValue) {
    // M-Pesa fills in the exact total and locks the field, so a total of 1234.5 becomes "1234.50".
    // Other modes unlock the field but keep its text, and both paths refresh the change display.
    if ("M-Pesa".equals(newValue)) {
      amountField.setText(String.format("%.2f", total));
      amountField.setEditable(false);
      updateChangeDisplay.accept(amountField.getText());
    } else {
      amountField.setEditable(true);
      updateChangeDisplay.accept(amountField.getText());
    }
  }

  private static void onChangeAmountChanged(java.util.function.Consumer updateChangeDisplay,
      javafx.beans.value.ObservableValue observable, String oldValue, String newValue) {
    // Relays every edit of the amount text to the change display.
    updateChangeDisplay.accept(newValue);
  }


  private void onInvoiceCustomerScrolled(
      javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    // Fires at 0.9 or more of the scroll range. The flag is set before the request so further
    // scrolling cannot send duplicates, and nothing here clears it. The page moves first, so from
    // page 1 it requests page 2 at 50 customers per page.
    if (!loadingCust[0] && newVal.doubleValue() >= 0.9 && (currentPageCust[0] < totalPagecust)) {
      loadingCust[0] = true;
      currentPageCust[0]++;
      client.sendGetCustomersRequest(currentPageCust[0], 50);
    }
  }

}
