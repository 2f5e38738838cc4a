/*
 * Starts the JavaFX client only when no other copy holds a fixed local port, so a successful
 * ServerSocket bind works as a lock held for the life of the process. A daemon thread accepts and
 * drops connections on that socket, and both a shutdown hook and the window close handler release
 * it. Once the lock is held, the login view is loaded from FXML, handed its stage for later
 * navigation, styled, and shown in a fixed-size, centred window. stop() ends the whole process.
 */
package com.hotel.client;

import com.hotel.client.controller.LoginController;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MainApp extends Application {

    /**
     * The first copy to bind this port holds the lock; a second bind attempt fails with an
     * IOException.
     */
    private static final int SINGLE_INSTANCE_PORT = 48239;
    private static ServerSocket instanceSocket;

    @Override
    public void start(Stage primaryStage) throws Exception {
        // A second copy warns and exits before it loads any view or registers any cleanup.
        if (!isFirstInstance()) {
            showAlert("POS Client is already running!\n\nPlease check your system tray or taskbar.");
            Platform.exit();
            return;
        }

        setupShutdownHook();
        primaryStage.setOnCloseRequest(event -> cleanupInstanceSocket());

        // ✅ Load FXML login view
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login.fxml"));
        Parent root = loader.load();

        Scene scene = new Scene(root, 1000, 600);
        scene.getStylesheets().add(getClass().getResource("/css/login.css").toExternalForm());

        // ✅ Set the login controller's stage so it can navigate later
        LoginController loginController = loader.getController();
        // The controller exists only after load(), so the stage is handed over at this point.
        loginController.setStage(primaryStage);

        primaryStage.setScene(scene);
        primaryStage.setTitle("Login - RICOOM POS");

        // ✅ (Optional) Set window icon
        URL iconUrl = getClass().getResource("/icons/app-icon.png");
        // A missing icon is only logged, and the window still opens without it.
        if (iconUrl != null) {
            primaryStage.getIcons().add(new Image(iconUrl.toExternalForm()));
        } else {
            System.err.println("⚠️ Icon not found in resources/icons/app-icon.png");
        }

        primaryStage.centerOnScreen();
        primaryStage.setResizable(false);
        primaryStage.show();
    }

    @Override
    public void stop() {
        // Reached by Platform.exit (Logout) and by closing the last window. The controllers'
        // executors, the cart receiver and discovery are no daemon threads: end the process, as Exit does.
        System.exit(0);
    }

    private boolean isFirstInstance() {
        try {
            instanceSocket = new ServerSocket(SINGLE_INSTANCE_PORT);
            instanceSocket.setReuseAddress(true);

            // accept() blocks until a connection arrives, and each connection is closed at once.
            // When cleanup closes the socket, accept() throws; the isClosed check keeps that
            // expected exception out of the error log.
            Thread socketThread = new Thread(() -> {
                try {
                    while (!instanceSocket.isClosed()) {
                        Socket client = instanceSocket.accept();
                        client.close();
                    }
                } catch (IOException e) {
                    if (!instanceSocket.isClosed()) {
                        System.err.println("Instance socket error: " + e.getMessage());
                    }
                }
            });
            // Daemon, so this thread on its own does not keep the JVM alive.
            socketThread.setDaemon(true);
            socketThread.start();

            System.out.println("✅ Instance lock acquired on port " + SINGLE_INSTANCE_PORT);
            return true;
        } catch (IOException e) {
            System.err.println("❌ Another instance detected on port " + SINGLE_INSTANCE_PORT);
            return false;
        }
    }

    private void setupShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> cleanupInstanceSocket()));
    }

    /**
     * Called from both the close request and the shutdown hook; the isClosed check turns the
     * second call into a no-op.
     */
    private void cleanupInstanceSocket() {
        if (instanceSocket != null && !instanceSocket.isClosed()) {
            try {
                instanceSocket.close();
                System.out.println("✅ Instance socket closed");
            } catch (IOException e) {
                System.err.println("Error closing instance socket: " + e.getMessage());
            }
        }
    }

    private void showAlert(String message) {
        try {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Application Already Running");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        } catch (Exception e) {
            System.err.println(message);
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
