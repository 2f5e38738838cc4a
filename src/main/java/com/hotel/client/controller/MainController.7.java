/*
 * Builds and shows a modal preferences dialog for a point-of-sale client, with tabs for business
 * details, M-Pesa payment display, receipt layout, tax-exempt marking and appearance. Every
 * control is seeded from the PreferencesService in the prefs field, passing a fallback value for
 * each key. Nothing is written back until the Save button runs the result converter. Three
 * Runnable previews render sample receipt text from the current control states: listeners rerun
 * them on each change, and Platform.runLater queues one initial run so they are filled before the
 * user touches anything. All controls are locals captured by these lambdas, so each call builds a
 * fresh dialog from whatever was last saved.
 */
package com.hotel.client.controller;
import com.hotel.client.util.PreferencesService;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * Holds one PreferencesService for the controller's lifetime. Every opening of the dialog reads
 * from and writes to that same instance, so values saved in one session are the ones the next
 * opening starts from.
 */
public class MainController {

    // Preferences Service
    private PreferencesService prefs = new PreferencesService();
    
    @FXML
    private void onPreferences() { 
            Dialog<Void> dialog = new Dialog<>();
            dialog.setTitle("POS Preferences");
            dialog.setHeaderText("Configure your POS settings");

            // The font values are read up front because the Appearance tab needs them much later
            // in the method. With no saved key, the fallback string "14" is parsed to 14.
            String savedFontName = prefs.get("fontName", Font.getDefault().getName());
            // fontSize is stored as text (the save step writes getValue().toString()), so it is
            // parsed back to an int here.
            int savedFontSize = Integer.parseInt(prefs.get("fontSize", "14"));

            // Create TabPane for different categories
            TabPane tabPane = new TabPane();

            // ========== BUSINESS INFO TAB ==========
            Tab businessTab = new Tab("Business Info");
            // Each tab is marked unclosable here, and the whole pane is set to UNAVAILABLE again
            // near the end. This keeps a category from being dismissed while Save still reads its
            // controls.
            businessTab.setClosable(false);

            // The three business fields are plain text. Whatever they hold on Save, including an
            // empty string, is written back under the store.* keys.
            TextField store_name = new TextField(prefs.get("store.name", "SAMPLE STORES"));
            store_name.setPromptText("Business name");
            // Lifting the maximum width lets the field stretch across its container instead of
            // stopping at its preferred width. The same call recurs on every stretched control
            // below.
            store_name.setMaxWidth(Double.MAX_VALUE);

            TextField store_location = new TextField(prefs.get("store.location", "Kenya"));
            store_location.setPromptText("Business location");
            store_location.setMaxWidth(Double.MAX_VALUE);

            TextField store_contact = new TextField(prefs.get("store.contact", "+254 700000000"));
            store_contact.setPromptText("Business contact");
            store_contact.setMaxWidth(Double.MAX_VALUE);

            // The 10 passed first is the vertical gap in pixels between the labelled rows.
            VBox businessContent = new VBox(10,
                createLabeledField("Business Name:", store_name),
                createLabeledField("Location:", store_location),
                createLabeledField("Contact:", store_contact)
            );
            businessContent.setPadding(new Insets(20));
            
            // Fitting the content to the viewport width with no horizontal bar means only a
            // vertical bar can appear, and only when the tab is taller than the dialog.
            ScrollPane businessScroll = new ScrollPane(businessContent);
            businessScroll.setFitToWidth(true);
            businessScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            businessScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            businessTab.setContent(businessScroll);

            // ========== M-PESA SETTINGS TAB ==========
            Tab mpesaTab = new Tab("M-Pesa Settings");
            mpesaTab.setClosable(false);

            // M-Pesa type selection
            ToggleGroup mpesaTypeGroup = new ToggleGroup();
            // Putting the three radios in one ToggleGroup makes them mutually exclusive. The
            // user-data strings mirror the values stored under mpesa.type, but the save step
            // compares toggle identity rather than reading this data.
            RadioButton noneRadio = new RadioButton("None (Don't show M-Pesa details)");
            noneRadio.setToggleGroup(mpesaTypeGroup);
            noneRadio.setUserData("none");
            
            RadioButton paybillRadio = new RadioButton("Paybill (with Account Number)");
            paybillRadio.setToggleGroup(mpesaTypeGroup);
            paybillRadio.setUserData("paybill");
            
            RadioButton tillRadio = new RadioButton("Till Number");
            tillRadio.setToggleGroup(mpesaTypeGroup);
            tillRadio.setUserData("till");

            // Set selected based on saved preference
            String savedMpesaType = prefs.get("mpesa.type", "none");
            // Any stored value other than paybill or till, including a missing key, selects None.
            // An unknown type therefore opens the dialog with no M-Pesa details chosen.
            if ("paybill".equals(savedMpesaType)) {
                paybillRadio.setSelected(true);
            } else if ("till".equals(savedMpesaType)) {
                tillRadio.setSelected(true);
            } else {
                noneRadio.setSelected(true);
            }

            // Paybill fields (enabled when Paybill selected)
            VBox paybillBox = new VBox(10);
            // The insets are top, right, bottom, left, so the 20-pixel left inset indents the
            // paybill box under its radio.
            paybillBox.setPadding(new Insets(10, 0, 10, 20));
            paybillBox.setStyle("-fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 5; -fx-padding: 10;");
            
            // The empty fallbacks leave the fields blank with only the prompt text showing when
            // nothing has been saved for them.
            TextField paybillNumber = new TextField(prefs.get("paybill.number", ""));
            paybillNumber.setPromptText("e.g., 522522");
            paybillNumber.setMaxWidth(Double.MAX_VALUE);
            
            TextField paybillBusiness = new TextField(prefs.get("paybill.business", ""));
            paybillBusiness.setPromptText("Business name for Paybill");
            paybillBusiness.setMaxWidth(Double.MAX_VALUE);
            
            TextField paybillAccount = new TextField(prefs.get("paybill.account", ""));
            paybillAccount.setPromptText("Account reference (e.g., Phone Number or Customer ID)");
            paybillAccount.setMaxWidth(Double.MAX_VALUE);
            
            paybillBox.getChildren().addAll(
                new Label("PAYBILL DETAILS:"),
                createLabeledField("Paybill Number:", paybillNumber),
                createLabeledField("Business Name:", paybillBusiness),
                createLabeledField("Account Format:", paybillAccount)
            );

            // Till fields (enabled when Till selected)
            VBox tillBox = new VBox(10);
            tillBox.setPadding(new Insets(10, 0, 10, 20));
            tillBox.setStyle("-fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 5; -fx-padding: 10;");
            
            TextField tillNumber = new TextField(prefs.get("till.number", ""));
            tillNumber.setPromptText("e.g., 123456");
            tillNumber.setMaxWidth(Double.MAX_VALUE);
            
            TextField tillBusiness = new TextField(prefs.get("till.business", ""));
            tillBusiness.setPromptText("Business name for Till");
            tillBusiness.setMaxWidth(Double.MAX_VALUE);
            
            tillBox.getChildren().addAll(
                new Label("TILL NUMBER DETAILS:"),
                createLabeledField("Till Number:", tillNumber),
                createLabeledField("Business Name:", tillBusiness)
            );

            // Enable/disable based on selection
            paybillNumber.disableProperty().bind(paybillRadio.selectedProperty().not());
            paybillBusiness.disableProperty().bind(paybillRadio.selectedProperty().not());
            paybillAccount.disableProperty().bind(paybillRadio.selectedProperty().not());
            tillNumber.disableProperty().bind(tillRadio.selectedProperty().not());
            tillBusiness.disableProperty().bind(tillRadio.selectedProperty().not());
            
            // Add checkbox for showing M-Pesa on receipt bottom (large font)
            CheckBox showMpesaOnReceipt = new CheckBox("Show M-Pesa details on receipt (bottom with large font)");
            // This flag defaults to true and is saved whatever M-Pesa type is chosen.
            showMpesaOnReceipt.setSelected(prefs.getBoolean("showMpesaOnReceipt", true));
            showMpesaOnReceipt.setMaxWidth(Double.MAX_VALUE);

            // Preview panel
            Label mpesaPreview = new Label();
            mpesaPreview.setStyle("-fx-font-family: 'Consolas'; -fx-font-size: 11px; -fx-background-color: #f0f0f0; -fx-padding: 10; -fx-border-color: #ccc; -fx-pref-width: 400;");
            
            // Picks the preview by checking both the radio and whether its number field is
            // non-empty. For example, Paybill with number 555, a business name and a blank account
            // prints the header, the number line and the business line, and omits the account
            // line. A selected type with an empty number falls through to the same "No M-Pesa
            // details" text as None.
            Runnable updatePreview = () -> {
                if (paybillRadio.isSelected() && !paybillNumber.getText().isEmpty()) {
                    mpesaPreview.setText(
                        "Preview on receipt (bottom with larger font):\n" +
                        "════════════════════════════════\n" +
                        "        MPESA PAYBILL\n" +
                        "         📱 " + paybillNumber.getText() + " 📱\n" +
                        (paybillBusiness.getText().isEmpty() ? "" : "       " + paybillBusiness.getText() + "\n") +
                        (paybillAccount.getText().isEmpty() ? "" : "     Account: " + paybillAccount.getText() + "\n") +
                        "════════════════════════════════"
                    );
                } else if (tillRadio.isSelected() && !tillNumber.getText().isEmpty()) {
                    mpesaPreview.setText(
                        "Preview on receipt (bottom with larger font):\n" +
                        "════════════════════════════════\n" +
                        "      MPESA TILL NUMBER\n" +
                        "         📱 " + tillNumber.getText() + " 📱\n" +
                        (tillBusiness.getText().isEmpty() ? "" : "       " + tillBusiness.getText() + "\n") +
                        "════════════════════════════════"
                    );
                } else {
                    mpesaPreview.setText("Preview on receipt:\n════════════════════════════════\n   (No M-Pesa details selected)\n════════════════════════════════");
                }
            };

            // Every input the preview reads has a listener, so typing in any field rebuilds the
            // whole text. Text typed into a disabled field cannot happen, since the bindings above
            // block input there.
            paybillNumber.textProperty().addListener((obs, old, n) -> updatePreview.run());
            paybillBusiness.textProperty().addListener((obs, old, n) -> updatePreview.run());
            paybillAccount.textProperty().addListener((obs, old, n) -> updatePreview.run());
            tillNumber.textProperty().addListener((obs, old, n) -> updatePreview.run());
            tillBusiness.textProperty().addListener((obs, old, n) -> updatePreview.run());
            // Switching type is observed on the group rather than on each radio, so one switch
            // triggers a single rebuild.
            mpesaTypeGroup.selectedToggleProperty().addListener((obs, old, n) -> updatePreview.run());

            // None of the listeners fire for the state loaded above, because they were attached
            // after it was set. This queued run fills the label once the event loop next runs.
            Platform.runLater(updatePreview);

            // Each detail box is placed directly under its radio, so the enabled box always sits
            // beside the choice that enables it.
            VBox mpesaContent = new VBox(15,
                new Label("Select M-Pesa Display Type:"),
                noneRadio,
                paybillRadio,
                paybillBox,
                tillRadio,
                tillBox,
                new Separator(),
                showMpesaOnReceipt,
                new Label("Preview:"),
                mpesaPreview
            );
            mpesaContent.setPadding(new Insets(20));
            
            ScrollPane mpesaScroll = new ScrollPane(mpesaContent);
            mpesaScroll.setFitToWidth(true);
            mpesaScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            mpesaScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            mpesaTab.setContent(mpesaScroll);

            // ========== RECEIPT TAB ==========
            Tab receiptTab = new Tab("Receipt");
            receiptTab.setClosable(false);

            CheckBox autoPrintReceipt = new CheckBox("Auto-print receipt after checkout");
            // Auto-print defaults to true. Double printing and the logo default to false when no
            // key is saved.
            autoPrintReceipt.setSelected(prefs.getBoolean("autoPrintReceipt", true));
            autoPrintReceipt.setMaxWidth(Double.MAX_VALUE);

            CheckBox doubleReceiptPrint = new CheckBox("Print double receipt (2 copies)");
            doubleReceiptPrint.setSelected(prefs.getBoolean("doubleReceiptPrint", false));
            doubleReceiptPrint.setMaxWidth(Double.MAX_VALUE);

            CheckBox showLogoOnReceipt = new CheckBox("Show logo on receipt");
            showLogoOnReceipt.setSelected(prefs.getBoolean("showLogoOnReceipt", false));
            showLogoOnReceipt.setMaxWidth(Double.MAX_VALUE);
            
            // Add barcode printing checkbox
            CheckBox printBarcodeCheckBox = new CheckBox("Print barcode on receipt");
            // This key carries a receipt. prefix, unlike its neighbours. The save step writes the
            // same spelling, so the two must change together.
            printBarcodeCheckBox.setSelected(prefs.getBoolean("receipt.printBarcode", true));
            printBarcodeCheckBox.setTooltip(new Tooltip("Prints receipt number as scannable barcode at bottom of receipt"));
            printBarcodeCheckBox.setMaxWidth(Double.MAX_VALUE);

            TextField thankYouMessage = new TextField(prefs.get("thankYouMessage", "Thank you for shopping with us!"));
            thankYouMessage.setPromptText("Thank you message");
            thankYouMessage.setMaxWidth(Double.MAX_VALUE);

            ComboBox<String> currencyComboBox = new ComboBox<>();
            currencyComboBox.getItems().addAll("KES", "USD", "EUR", "GBP");
            // setValue accepts a saved code outside the four listed; it then shows as the current
            // value without appearing in the drop-down.
            currencyComboBox.setValue(prefs.get("currency", "KES"));
            currencyComboBox.setMaxWidth(Double.MAX_VALUE);

            // Receipt width settings
            Label widthLabel = new Label("Receipt Width Settings:");
            widthLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

            ToggleGroup widthGroup = new ToggleGroup();
            RadioButton width32Radio = new RadioButton("32 columns (58mm paper)");
            width32Radio.setToggleGroup(widthGroup);
            // The user data is boxed as Integer 32 or 48. The save step unboxes it directly into
            // receipt.lineWidth.
            width32Radio.setUserData(32);
            RadioButton width48Radio = new RadioButton("48 columns (80mm paper)");
            width48Radio.setToggleGroup(widthGroup);
            width48Radio.setUserData(48);

            // Only an exact 32 selects the narrow layout. The default 48 and any other stored
            // width, such as 40, select 48, so the group always starts with one toggle selected.
            int savedWidth = prefs.getInt("receipt.lineWidth", 48);
            if (savedWidth == 32) {
                width32Radio.setSelected(true);
            } else {
                width48Radio.setSelected(true);
            }

            CheckBox condensedFont = new CheckBox("Use condensed font (fits more characters)");
            condensedFont.setSelected(prefs.getBoolean("receipt.condensedFont", false));
            condensedFont.setMaxWidth(Double.MAX_VALUE);

            // Width preview
            Label widthPreview = new Label();
            widthPreview.setStyle("-fx-font-family: 'Consolas'; -fx-font-size: 11px; -fx-background-color: #f0f0f0; -fx-padding: 10; -fx-border-color: #ccc;");
            
            // Builds the whole sample from scratch on every call. The width is derived from
            // width32Radio alone, so any state where it is unselected renders as 48 columns. The
            // ruler lines use repeat(width), so each dash row is exactly as long as the chosen
            // column count.
            Runnable updateWidthPreview = () -> {
                int width = width32Radio.isSelected() ? 32 : 48;
                boolean condensed = condensedFont.isSelected();
                boolean showBarcode = printBarcodeCheckBox.isSelected();
                StringBuilder preview = new StringBuilder();
                preview.append("Receipt Preview (").append(width).append(" columns");
                if (condensed) {
                    preview.append(", condensed font");
                }
                preview.append("):\n");
                preview.append("-".repeat(width)).append("\n");
                
                // Simulate items section
                if (width == 48) {
                    // At 48 columns the header is 22+1+5+1+18 = 47 characters. The item line is
                    // 22+1+2+1+1+4+1+11 = 43, with 2, 150.0 and 300.0 rendered as " 2", " 150" and
                    // "     300.00".
                    preview.append(String.format("%-22s %5s %18s\n", "Item Name", "Qty", "Price"));
                    preview.append("-".repeat(width)).append("\n");
                    preview.append(String.format("%-22s %2d x%4.0f %11.2f\n", "Sample Product", 2, 150.0, 300.0));
                } else {
                    // At 32 columns the header is 14+1+5+1+10 = 31 characters and the item line is
                    // 14+1+2+1+1+4+1+7 = 31. "Sample Product" is 14 characters, so it exactly
                    // fills its slot with no padding.
                    preview.append(String.format("%-14s %5s %10s\n", "Item Name", "Qty", "Price"));
                    preview.append("-".repeat(width)).append("\n");
                    preview.append(String.format("%-14s %2d x%4.0f %7.2f\n", "Sample Product", 2, 150.0, 300.0));
                }
                
                preview.append("-".repeat(width)).append("\n");
                // This line uses one format for both widths: 18+1+13 = 32 characters, with "KES
                // 300.00" right-aligned in the last 13.
                preview.append(String.format("%-18s %13s\n", "TOTAL:", "KES 300.00"));
                
                // Add barcode to preview
                if (showBarcode) {
                    preview.append("\n");
                    preview.append("[BARCODE] 123456\n");
                    preview.append("▌▌▌▌ ▌▌▌▌ ▌▌▌▌ ▌▌▌▌\n"); // Simulate barcode lines
                } else {
                    preview.append("\n");
                    preview.append("(Barcode printing disabled)\n");
                }
                
                widthPreview.setText(preview.toString());
            };
            
            // Update preview when any checkbox changes
            printBarcodeCheckBox.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            width32Radio.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            width48Radio.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            condensedFont.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            // As with the M-Pesa preview, this queued run covers the initial state, which no
            // listener reports.
            Platform.runLater(updateWidthPreview);

            VBox receiptContent = new VBox(10,
                autoPrintReceipt,
                doubleReceiptPrint,
                showLogoOnReceipt,
                printBarcodeCheckBox,  // Add barcode checkbox
                createLabeledField("Thank You Message:", thankYouMessage),
                createLabeledField("Currency:", currencyComboBox),
                new Separator(),
                widthLabel,
                width32Radio,
                width48Radio,
                condensedFont,
                new Label("Preview:"),
                widthPreview
            );
            receiptContent.setPadding(new Insets(20));

            ScrollPane receiptScroll = new ScrollPane(receiptContent);
            receiptScroll.setFitToWidth(true);
            receiptScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            receiptScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            receiptTab.setContent(receiptScroll);

            // ========== TAX EXEMPT TAB ==========
            Tab taxExemptTab = new Tab("Tax Exempt");
            taxExemptTab.setClosable(false);
            
            // Tax Exempt Header
            Label taxExemptHeader = new Label("Tax Exempt Settings:");
            taxExemptHeader.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
           
            // Tax Exempt Indicator checkbox
            CheckBox showTaxExemptIndicator = new CheckBox("Show tax exempt indicator (*) on receipts");
            // The indicator defaults to false, so a fresh preview shows unmarked rows.
            showTaxExemptIndicator.setSelected(prefs.getBoolean("receipt.showTaxExemptIndicator", false));
            showTaxExemptIndicator.setTooltip(new Tooltip("Adds an asterisk (*) next to tax-exempt items on receipts"));
            showTaxExemptIndicator.setMaxWidth(Double.MAX_VALUE);
         
            // Tax Exempt Preview
            Label taxExemptPreview = new Label();
            taxExemptPreview.setStyle("-fx-font-family: 'Consolas'; -fx-font-size: 11px; -fx-background-color: #f0f0f0; -fx-padding: 10; -fx-border-color: #ccc; -fx-pref-width: 400;");
            
            // Reads width32Radio from the Receipt tab, so this preview follows the width chosen
            // there. It formats two sample rows with the same column widths as the header row of
            // the width preview. When the indicator is on, it appends an asterisk to Milk and adds
            // a legend after a blank line.
            Runnable updateTaxExemptPreview = () -> {
                int width = width32Radio.isSelected() ? 32 : 48;
                boolean showIndicator = showTaxExemptIndicator.isSelected();
                
                StringBuilder preview = new StringBuilder();
                preview.append("Receipt Preview (").append(width).append(" columns):\n");
                preview.append("-".repeat(width)).append("\n");
                
                if (width == 48) {
                    if (showIndicator) {
                        preview.append(String.format("%-22s %5s %18s\n", "Milk*", "2 x100", "200.00"));
                        preview.append(String.format("%-22s %5s %18s\n", "Bread", "1 x50", "50.00"));
                        preview.append("\n");
                        preview.append("* Tax exempt item(s)\n");
                    } else {
                        preview.append(String.format("%-22s %5s %18s\n", "Milk", "2 x100", "200.00"));
                        preview.append(String.format("%-22s %5s %18s\n", "Bread", "1 x50", "50.00"));
                    }
                } else {
                    if (showIndicator) {
                        preview.append(String.format("%-14s %5s %10s\n", "Milk*", "2 x100", "200.00"));
                        preview.append(String.format("%-14s %5s %10s\n", "Bread", "1 x50", "50.00"));
                        preview.append("\n");
                        preview.append("* Tax exempt item(s)\n");
                    } else {
                        preview.append(String.format("%-14s %5s %10s\n", "Milk", "2 x100", "200.00"));
                        preview.append(String.format("%-14s %5s %10s\n", "Bread", "1 x50", "50.00"));
                    }
                }
                
                taxExemptPreview.setText(preview.toString());
            };
            
            // Update preview when settings change
            showTaxExemptIndicator.selectedProperty().addListener((obs, old, n) -> updateTaxExemptPreview.run());
            // The width radios carry a second pair of listeners for this preview. A single width
            // change therefore reruns both the width and the tax-exempt previews.
            width32Radio.selectedProperty().addListener((obs, old, n) -> updateTaxExemptPreview.run());
            width48Radio.selectedProperty().addListener((obs, old, n) -> updateTaxExemptPreview.run());
            
            // This queued run fills the tax-exempt label for the starting width and checkbox
            // state.
            Platform.runLater(updateTaxExemptPreview);
            
            VBox taxExemptContent = new VBox(10,
                taxExemptHeader,
                showTaxExemptIndicator,
                new Separator(),
                new Label("Preview:"),
                taxExemptPreview
            );
            taxExemptContent.setPadding(new Insets(20));
            
            ScrollPane taxExemptScroll = new ScrollPane(taxExemptContent);
            taxExemptScroll.setFitToWidth(true);
            taxExemptScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            taxExemptScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            taxExemptTab.setContent(taxExemptScroll);

            // ========== APPEARANCE TAB ==========
            Tab appearanceTab = new Tab("Appearance");
            appearanceTab.setClosable(false);

            CheckBox darkThemeToggle = new CheckBox("Enable dark theme");
            darkThemeToggle.setSelected(prefs.getBoolean("darkTheme", false));
            darkThemeToggle.setMaxWidth(Double.MAX_VALUE);

            ComboBox<String> fontNameComboBox = new ComboBox<>();
            // The list holds the font families available to JavaFX on this machine. The saved name
            // is set as the value even if that family is absent from the list.
            fontNameComboBox.getItems().addAll(Font.getFamilies());
            fontNameComboBox.setValue(savedFontName);
            fontNameComboBox.setMaxWidth(Double.MAX_VALUE);

            ComboBox<Integer> fontSizeComboBox = new ComboBox<>();
            // The list offers common sizes. setValue with a saved size selects it when listed; any
            // other parsed size is shown as the value without a list entry.
            fontSizeComboBox.getItems().addAll(10, 11, 12, 13, 14, 15, 16, 18, 20, 22, 24);
            fontSizeComboBox.setEditable(true);
            fontSizeComboBox.setValue(savedFontSize);
            fontSizeComboBox.setMaxWidth(Double.MAX_VALUE);
            
            CheckBox lowStockWarning = new CheckBox("Warn when stock is low");
            lowStockWarning.setSelected(prefs.getBoolean("lowStockWarning", true));
            lowStockWarning.setMaxWidth(Double.MAX_VALUE);

            VBox appearanceContent = new VBox(10,
                darkThemeToggle,
                lowStockWarning,
                new Separator(),
                createLabeledField("Font Family:", fontNameComboBox),
                createLabeledField("Font Size:", fontSizeComboBox)
            );
            appearanceContent.setPadding(new Insets(20));

            ScrollPane appearanceScroll = new ScrollPane(appearanceContent);
            appearanceScroll.setFitToWidth(true);
            appearanceScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            appearanceScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            appearanceTab.setContent(appearanceScroll);

            // Add all tabs
            tabPane.getTabs().addAll(businessTab, mpesaTab, receiptTab, taxExemptTab, appearanceTab);
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

            // Wrap in ScrollPane
            ScrollPane mainScrollPane = new ScrollPane(tabPane);
            mainScrollPane.setFitToWidth(true);
            // Fitting to height as well as width makes the TabPane fill the dialog's content area,
            // so the outer bar appears only below the tab pane's minimum height.
            mainScrollPane.setFitToHeight(true);
            mainScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            mainScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

            dialog.getDialogPane().setContent(mainScrollPane);
            // The preferred 650 by 650 size sets the opening size. The minimums of 550 wide and
            // 500 high limit how far the dialog can be shrunk.
            dialog.getDialogPane().setPrefWidth(650);
            dialog.getDialogPane().setPrefHeight(650);
            dialog.getDialogPane().setMinHeight(500);
            dialog.getDialogPane().setMinWidth(550);

            // OK_DONE marks Save as the affirmative button, so the ButtonBar places it in the
            // platform's usual position beside Cancel.
            ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);

            // The converter runs with whichever button closed the dialog. Only Save writes
            // anything; Cancel leaves every stored value untouched. All writes happen here as side
            // effects because the dialog's result type is Void.
            dialog.setResultConverter(button -> {
                if (button == saveButtonType) {
                    // Save business info
                    prefs.put("store.name", store_name.getText());
                    prefs.put("store.location", store_location.getText());
                    prefs.put("store.contact", store_contact.getText());
                    
                    // Save M-Pesa settings
                    if (mpesaTypeGroup.getSelectedToggle() == paybillRadio) {
                        prefs.put("mpesa.type", "paybill");
                        prefs.put("paybill.number", paybillNumber.getText());
                        prefs.put("paybill.business", paybillBusiness.getText());
                        prefs.put("paybill.account", paybillAccount.getText());
                        // Clear till settings
                        prefs.remove("till.number");
                        prefs.remove("till.business");
                    } else if (mpesaTypeGroup.getSelectedToggle() == tillRadio) {
                        prefs.put("mpesa.type", "till");
                        prefs.put("till.number", tillNumber.getText());
                        prefs.put("till.business", tillBusiness.getText());
                        // Clear paybill settings
                        prefs.remove("paybill.number");
                        prefs.remove("paybill.business");
                        prefs.remove("paybill.account");
                    } else {
                        // Choosing None removes all five detail keys, so a later switch back to
                        // Paybill or Till opens with empty fields.
                        prefs.put("mpesa.type", "none");
                        // Clear all M-Pesa settings
                        prefs.remove("paybill.number");
                        prefs.remove("paybill.business");
                        prefs.remove("paybill.account");
                        prefs.remove("till.number");
                        prefs.remove("till.business");
                    }
                    prefs.putBoolean("showMpesaOnReceipt", showMpesaOnReceipt.isSelected());
                    
                    // Save receipt settings
                    prefs.putBoolean("autoPrintReceipt", autoPrintReceipt.isSelected());
                    prefs.putBoolean("doubleReceiptPrint", doubleReceiptPrint.isSelected());
                    prefs.putBoolean("showLogoOnReceipt", showLogoOnReceipt.isSelected());
                    prefs.putBoolean("receipt.printBarcode", printBarcodeCheckBox.isSelected());  // Save barcode setting
                    // An empty thank-you message is stored as-is rather than falling back to the
                    // default text.
                    prefs.put("thankYouMessage", thankYouMessage.getText());
                    prefs.put("currency", currencyComboBox.getValue());
                    
                    // Save receipt width settings
                    if (widthGroup.getSelectedToggle() != null) {
                        // getUserData returns the boxed Integer set on the radio, and the (int)
                        // cast unboxes it. For example, choosing the 58mm option stores 32.
                        int selectedWidth = (int) ((RadioButton) widthGroup.getSelectedToggle()).getUserData();
                        prefs.putInt("receipt.lineWidth", selectedWidth);
                    }
                    // The condensed-font flag is saved independently of the width, so a condensed
                    // 48-column layout is a valid combination.
                    prefs.putBoolean("receipt.condensedFont", condensedFont.isSelected());
                    
                    // Save TAX EXEMPT settings
                    prefs.putBoolean("receipt.showTaxExemptIndicator", showTaxExemptIndicator.isSelected());
                    
                    // Save appearance settings
                    prefs.putBoolean("darkTheme", darkThemeToggle.isSelected());
                    prefs.put("fontName", fontNameComboBox.getValue());
                    // toString mirrors the parseInt at the top of the method, so a chosen 16 is
                    // stored as "16" and parsed back on the next opening.
                    prefs.put("fontSize", fontSizeComboBox.getValue().toString());
                    prefs.putBoolean("lowStockWarning", lowStockWarning.isSelected());
                }
                // The Void result is always null and no caller reads it.
                return null;
            });

            // showAndWait blocks this handler while the dialog runs its own nested event loop.
            // That loop is where the queued initial preview runs take effect.
            dialog.showAndWait();
        }
}
