/*
 * Records four sale lines over two past days, opens the admin Statistics screen and checks what it
 * computes from them: the seven summary cards, the daily and top-sales tables, the four charts,
 * and the exported PDF, Word and Excel reports. The tests run in order on the same screen. range
 * switches the screen to a custom date range, and cards reads the cards back as a map from title
 * to value. The export test loads a fresh statistics view, calls its private export method by
 * reflection, then opens the written files with the PDF library and Apache POI to check their
 * content.
 */
package com.hotel.client;

import com.hotel.client.controller.StatisticsController;
import com.hotel.client.model.Sale;
import com.hotel.client.util.AppState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.chart.Chart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Statistics for a range and the report export, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatisticsTest extends FxTestSupport {

    /**
     * Both days are fixed when the class loads, two days and one day before today, so the
     * Yesterday preset later covers DAY2 alone.
     */
    static final LocalDate DAY1 = LocalDate.now().minusDays(2);
    static final LocalDate DAY2 = LocalDate.now().minusDays(1);

    static void sell(LocalDate day, String user, Sale... lines) {
        // The server stores one row per sale line, so the wait is for exactly lines.length new
        // rows. Each sale is stamped 10:00 on the given day.
        int before = stored(server.sales).size();
        AppState.getWebSocketClient().sendSales(List.of(lines), null, day.atTime(10, 0));
        waitUntil(() -> stored(server.sales).size() == before + lines.length, "the sale stored");
    }

    @BeforeAll
    static void sellOnTwoDays() {
        // Logs in as admin, then records three sales: two on DAY1, the first of them with two
        // lines, and one on DAY2. That makes six units in all, every one sold by admin.
        openPos("admin", "admin123");
        // cost prices from the stand-in's data: tea 180, milk 45, soap 160
        sell(DAY1, "admin", new Sale("Tea Leaves 500g", 250, 2, "admin"), new Sale("Milk 500ml", 55, 2, "admin"));
        sell(DAY1, "admin", new Sale("Laundry Soap 1kg", 210, 1, "admin"));
        sell(DAY2, "admin", new Sale("Tea Leaves 500g", 250, 1, "admin"));
        openAdmin("Statistics");
        waitUntil(() -> stage.getScene().lookup("#summaryCardsContainer") != null, "the statistics");
    }

    /** The seven summary cards as title -> value. */
    static java.util.Map<String, String> cards() {
        // Each card's labels are taken in lookup order: the second is the title and the third the
        // value. toMap throws if two cards share a title.
        return fx(() -> ((HBox) stage.getScene().lookup("#summaryCardsContainer")).getChildren().stream()
                .map(c -> c.lookupAll(".label").stream().map(l -> ((Label) l).getText()).collect(Collectors.toList()))
                .collect(Collectors.toMap(l -> l.get(1), l -> l.get(2))));
    }

    static void range(LocalDate from, LocalDate to) {
        // Choosing the preset starts a load, so the dates are set only after the loading overlay
        // has hidden.
        act(() -> ((ComboBox<String>) node("timeRangeComboBox")).setValue("Custom Range"));
        waitUntil(() -> !stage.getScene().lookup("#loadingOverlay").isVisible(), "the load to finish");
        act(() -> {
            ((DatePicker) node("fromDatePicker")).setValue(from);
            ((DatePicker) node("toDatePicker")).setValue(to);
        });
        click("Apply");
    }

    @Test
    @Order(1)
    void rangeShowsCardsTablesAndChartsComputedFromTheStoredSales() {
        range(DAY1, DAY2);
        // revenue 500+110+210+250 = 1070; profit 140+20+50+70 = 280
        waitUntil(() -> cards().size() == 7 && "KES 1070.00".equals(cards().get("Total Revenue")), "the cards " + cards());
        assertEquals("KES 280.00", cards().get("Total Profit"));
        // Margin is profit over revenue: 280 / 1070 = 26.17%, shown to one decimal place.
        assertEquals("26.2%", cards().get("Profit Margin"));
        // There are three transactions, one per sendSales call, even though four lines were sold.
        // Products sold counts units: 2 + 2 + 1 + 1 = 6.
        assertEquals("3", cards().get("Transactions"));
        assertEquals("6", cards().get("Products Sold"));
        // Average transaction is revenue over transactions: 1070 / 3 = 356.666…, rounded to
        // 356.67.
        assertEquals("KES 356.67", cards().get("Avg. Transaction"));
        // Every sale was made by admin, so there is one cashier.
        assertEquals("1", cards().get("Active Cashiers"));
        waitUntil(() -> ((TableView<?>) stage.getScene().lookup("#dailySalesTable")).getItems().size() == 2, "two days");
        // Three different products were sold, one row each.
        assertEquals(3, fx(() -> ((TableView<?>) node("topSalesTable")).getItems().size()));
        waitUntil(() -> ((VBox) stage.getScene().lookup("#chartsContainer")).lookupAll(".chart").size() == 4, "four charts");

        // the preset "Yesterday" covers only the second day
        act(() -> ((ComboBox<String>) node("timeRangeComboBox")).setValue("Yesterday"));
        click("Refresh");
        // Yesterday holds only the single tea sale, worth 250.
        waitUntil(() -> "KES 250.00".equals(cards().get("Total Revenue")), "yesterday's revenue");
    }

    @Test
    @Order(2)
    void dayWithNoSalesShowsZeros() {
        // A day ten days back holds none of the recorded sales.
        range(LocalDate.now().minusDays(10), LocalDate.now().minusDays(10));
        waitUntil(() -> "KES 0.00".equals(cards().get("Total Revenue")), "no revenue");
        // With zero revenue, the margin is shown as 0.0%.
        assertEquals("0.0%", cards().get("Profit Margin"));
        assertEquals("0", cards().get("Transactions"));
        waitUntil(() -> ((TableView<?>) stage.getScene().lookup("#dailySalesTable")).getItems().isEmpty(), "no days");
    }

    @Test
    @Order(3)
    void reportIsExportedAsPdfWordAndExcelWithTheCharts() throws Exception {
        // The view is loaded again so the test holds its controller. The controller is given the
        // client, and the view replaces the content of the StackPane at the center of the root
        // BorderPane.
        StatisticsController controller = fx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/statistics.fxml"));
            Parent view = loader.load();
            StatisticsController c = loader.getController();
            c.setWebSocketClient(AppState.getWebSocketClient());
            ((StackPane) ((javafx.scene.layout.BorderPane) stage.getScene().getRoot()).getCenter()).getChildren().setAll(view);
            return c;
        });
        // the view's controls are inside a scroll pane, reachable once it has been laid out
        waitUntil(() -> stage.getScene().lookup("#timeRangeComboBox") != null, "the statistics view");
        range(DAY1, DAY2);
        waitUntil(() -> "KES 1070.00".equals(cards().get("Total Revenue")), "the statistics");
        waitUntil(() -> ((VBox) stage.getScene().lookup("#chartsContainer")).lookupAll(".chart").size() == 4, "four charts");
        // exportReport is private, so it is reached by reflection with the format, the report type
        // and the target file.
        Method export = StatisticsController.class.getDeclaredMethod("exportReport", String.class, String.class, File.class);
        export.setAccessible(true);
        File dir = new File(System.getProperty("user.home"), "Documents");
        File pdf = new File(dir, "report.pdf");
        File docx = new File(dir, "report.docx");
        File xlsx = new File(dir, "report.xlsx");
        for (Object[] job : new Object[][]{{"PDF", "Detailed Report", pdf}, {"Word", "Detailed Report", docx}, {"Excel", "Detailed Report", xlsx}}) {
            // Each export runs through fxAsync, and the dialog named after the written file is
            // closed before the next export starts.
            fxAsync(() -> {
                try {
                    export.invoke(controller, job[0], job[1], job[2]);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            press(dialog(((File) job[2]).getName()), "Close");
        }

        PdfReader reader = new PdfReader(pdf.getPath());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("Sales Report"), text);
        // The raw PDF bytes are searched for an /Image entry, showing that a picture is embedded.
        // ISO-8859-1 maps every byte to one character, so decoding cannot fail.
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).contains("/Image"));
        reader.close();

        try (XWPFDocument word = new XWPFDocument(new FileInputStream(docx))) {
            assertTrue(word.getParagraphs().stream().anyMatch(p -> p.getText().contains("Sales Report")));
            // Four pictures, one for each chart on screen.
            assertEquals(4, word.getAllPictures().size());
        }
        try (XSSFWorkbook excel = new XSSFWorkbook(new FileInputStream(xlsx))) {
            assertTrue(excel.getNumberOfSheets() > 0);
            assertFalse(excel.getAllPictures().isEmpty());
        }
        // The charts are still on screen after the exports.
        assertTrue(fx(() -> !((VBox) stage.getScene().lookup("#chartsContainer")).lookupAll(".chart").isEmpty()));
    }

}
