/*
 * Opens a modal calculator window whose keypad buttons and keyboard shortcuts both feed one
 * StringBuilder holding the typed expression. handleInput appends a character, deletes the last
 * one or clears the buffer. evaluate parses the buffer with the recursive-descent eval, shows the
 * rounded result and puts it back in the buffer, so further input continues from it. Each window
 * gets its own buffer, display and status label, captured by its event handlers.
 */
package com.hotel.client.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CalculatorApp {

    public static void showCalculator() {
        Stage calculatorStage = new Stage();
        calculatorStage.setTitle("POS Calculator");
        calculatorStage.initModality(Modality.APPLICATION_MODAL);

        // Expression buffer shared by every button and key handler of this window. The display
        // mirrors it except after an error, when the display shows "Error" and the buffer is
        // empty.
        StringBuilder expr = new StringBuilder();

        Label statusLabel = new Label("Enter an expression");
        statusLabel.getStyleClass().add("calculator-status");

        TextField display = new TextField();
        display.setEditable(false);
        display.setFocusTraversable(false);
        display.setAlignment(Pos.CENTER_RIGHT);
        display.setPromptText("0");
        display.getStyleClass().add("calculator-display");

        Label eyebrow = new Label("NORTHWIND POS");
        eyebrow.getStyleClass().add("calculator-brand");

        Label title = new Label("QUICK CALCULATOR");
        title.getStyleClass().add("calculator-title");

        VBox appTitleBox = new VBox(3, eyebrow, title);
        appTitleBox.getStyleClass().add("calculator-heading");

        VBox displayBox = new VBox(9, appTitleBox, display, statusLabel);
        displayBox.getStyleClass().add("calculator-display-panel");

        GridPane grid = new GridPane();
        grid.setHgap(9);
        grid.setVgap(9);
        grid.setAlignment(Pos.CENTER);
        grid.getStyleClass().add("calculator-keypad");

        for (int col = 0; col < 4; col++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(25);
            column.setHgrow(Priority.ALWAYS);
            column.setFillWidth(true);
            grid.getColumnConstraints().add(column);
        }

        // Key codes laid out row by row in a 5-by-4 grid. The code, not the shown label, is what
        // reaches handleInput, so "C" and "Del" keep matching its switch cases.
        String[][] buttons = {
                {"C", "(", ")", "Del"},
                {"7", "8", "9", "/"},
                {"4", "5", "6", "*"},
                {"1", "2", "3", "-"},
                {"0", ".", "=", "+"}
        };

        for (int r = 0; r < buttons.length; r++) {
            for (int c = 0; c < buttons[r].length; c++) {
                String text = buttons[r][c];
                String label = switch (text) {
                    case "C" -> "AC";
                    case "Del" -> "⌫";
                    default -> text;
                };
                Button btn = new Button(label);
                btn.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                btn.setPrefHeight(58);
                btn.getStyleClass().add("calculator-key");

                // Style classes only change the look: operators, equals and function keys each get
                // their own class, while digits and the dot keep just the base class.
                if ("/".equals(text) || "*".equals(text) || "-".equals(text) || "+".equals(text)) {
                    btn.getStyleClass().add("calculator-operator");
                } else if ("=".equals(text)) {
                    btn.getStyleClass().add("calculator-equals");
                } else if ("C".equals(text) || "Del".equals(text) || "(".equals(text) || ")".equals(text)) {
                    btn.getStyleClass().add("calculator-function");
                }

                btn.setOnAction(e -> handleInput(text, expr, display, statusLabel));
                grid.add(btn, c, r);
                GridPane.setHgrow(btn, Priority.ALWAYS);
                GridPane.setVgrow(btn, Priority.ALWAYS);
            }
        }

        Label shortcutHint = new Label("Type to enter  ·  Enter to calculate  ·  C to clear  ·  Esc to close");
        shortcutHint.getStyleClass().add("calculator-hint");

        VBox root = new VBox(14, displayBox, grid, shortcutHint);
        root.setPadding(new Insets(18));
        root.getStyleClass().add("calculator-content");

        BorderPane outer = new BorderPane(root);
        outer.getStyleClass().add("calculator-root");

        Scene scene = new Scene(outer, 360, 570);
        var stylesheet = CalculatorApp.class.getResource("/css/calculator.css");
        // A missing stylesheet aborts before the stage is shown.
        if (stylesheet == null) {
            throw new IllegalStateException("Missing calculator stylesheet: /css/calculator.css");
        }
        scene.getStylesheets().add(stylesheet.toExternalForm());

        // Scene filters run before focused controls see the event, so consuming a handled key
        // stops it from also reaching a button. Typed digits, operators, the dot and parentheses
        // are appended, c or C clears, and = evaluates directly.
        scene.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            String ch = e.getCharacter();
            if (ch != null && ch.length() == 1 && "0123456789.+-*/()".contains(ch)) {
                handleInput(ch, expr, display, statusLabel);
                e.consume();
            } else if ("c".equalsIgnoreCase(ch)) {
                handleInput("C", expr, display, statusLabel);
                e.consume();
            } else if ("=".equals(ch)) {
                evaluate(expr, display, statusLabel);
                e.consume();
            }
        });

        // Enter, Backspace/Delete and Escape are handled on key press because they arrive as key
        // codes rather than as typed characters.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            switch (e.getCode()) {
                case ENTER -> {
                    evaluate(expr, display, statusLabel);
                    e.consume();
                }
                case BACK_SPACE, DELETE -> {
                    handleInput("Del", expr, display, statusLabel);
                    e.consume();
                }
                case ESCAPE -> {
                    calculatorStage.close();
                    e.consume();
                }
                default -> {
                }
            }
        });

        calculatorStage.setScene(scene);
        calculatorStage.setResizable(false);
        calculatorStage.show();
        // Focus is requested after show so that keystrokes go to this window at once.
        Platform.runLater(() -> {
            calculatorStage.requestFocus();
            outer.requestFocus();
        });
    }

    /**
     * Every edit resets the status text and removes the error style, so an earlier error message
     * disappears on the next keystroke. Del on an empty buffer leaves it empty.
     */
    private static void handleInput(String input, StringBuilder expr, TextField display, Label statusLabel) {
        switch (input) {
            case "C" -> {
                expr.setLength(0);
                display.clear();
                statusLabel.setText("Enter an expression");
                statusLabel.getStyleClass().remove("calculator-error");
            }
            case "Del" -> {
                if (!expr.isEmpty()) {
                    expr.setLength(expr.length() - 1);
                }
                display.setText(expr.toString());
                statusLabel.setText("Enter an expression");
                statusLabel.getStyleClass().remove("calculator-error");
            }
            case "=" -> evaluate(expr, display, statusLabel);
            default -> {
                expr.append(input);
                display.setText(expr.toString());
                statusLabel.setText("Enter an expression");
                statusLabel.getStyleClass().remove("calculator-error");
            }
        }
    }

    private static void evaluate(StringBuilder expr, TextField display, Label statusLabel) {
        // An empty buffer shows a prompt and flags an error without changing the display.
        if (expr.isEmpty()) {
            statusLabel.setText("Enter an expression first");
            if (!statusLabel.getStyleClass().contains("calculator-error")) {
                statusLabel.getStyleClass().add("calculator-error");
            }
            return;
        }

        try {
            double result = eval(expr.toString());
            // Division by zero yields Infinity or NaN rather than an exception, so it is turned
            // into one here to reach the error branch.
            if (!Double.isFinite(result)) {
                throw new ArithmeticException("Result is not finite");
            }
            // Rounds to ten decimal places and drops trailing zeros. For example, 1/3 shows
            // 0.3333333333, and 10/2 (5.0) shows 5.
            String out = BigDecimal.valueOf(result)
                    .setScale(10, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
            // The result replaces the buffer, so typing +2 after a result of 5 evaluates 5+2.
            expr.setLength(0);
            expr.append(out);
            display.setText(out);
            statusLabel.setText("Result");
            statusLabel.getStyleClass().remove("calculator-error");
        } catch (Exception ex) {
            display.setText("Error");
            statusLabel.setText("Check the expression and try again");
            if (!statusLabel.getStyleClass().contains("calculator-error")) {
                statusLabel.getStyleClass().add("calculator-error");
            }
            expr.setLength(0);
        }
    }

    // ====== Simple Math Expression Evaluator ======
    public static double eval(final String str) {
        // Anonymous parser with a cursor: pos indexes str, and ch holds the current character, or
        // -1 past the end. An expression is terms joined by + or -, a term is factors joined by *
        // or /, and a factor is a signed factor, a parenthesised expression or a number. This
        // nesting gives * and / higher precedence, and the left-to-right loops make 8-2-1 equal 5.
        return new Object() {
            int pos = -1, ch;

            void nextChar() {
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            boolean eat(int charToEat) {
                while (ch == ' ') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            // Loads the first character, then fails if input remains after a full expression. For
            // example, "2)" stops at the unmatched parenthesis.
            double parse() {
                nextChar();
                double x = parseExpression();
                if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }

            double parseExpression() {
                double x = parseTerm();
                while (true) {
                    // For "2+3*4", parseTerm returns 2, then the + branch calls parseTerm, which
                    // computes 3*4, giving 14.
                    if (eat('+')) x += parseTerm();
                    else if (eat('-')) x -= parseTerm();
                    else return x;
                }
            }

            double parseTerm() {
                double x = parseFactor();
                while (true) {
                    if (eat('*')) x *= parseFactor();
                    else if (eat('/')) x /= parseFactor();
                    else return x;
                }
            }

            double parseFactor() {
                // Leading signs recurse, so "--3" is 3 and "-(2+1)" is -3.
                if (eat('+')) return parseFactor();
                if (eat('-')) return -parseFactor();

                double x;
                int startPos = pos;
                if (eat('(')) {
                    x = parseExpression();
                    if (!eat(')')) throw new RuntimeException("Missing closing parenthesis");
                } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                    while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                    // Digits and dots are scanned greedily and handed to Double.parseDouble, which
                    // rejects malformed runs like "1.2.3" with a NumberFormatException.
                    x = Double.parseDouble(str.substring(startPos, pos));
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }
                return x;
            }
        }.parse();
    }
}
