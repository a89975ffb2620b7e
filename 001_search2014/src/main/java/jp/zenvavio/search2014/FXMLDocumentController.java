/*
 * Runs a desktop text search: it checks that a keyword and a location were typed, then walks the
 * chosen directory on a single background thread while a 10 ms timer on the FX thread moves hits
 * from a shared queue into a new result tab. Menu check items and the file type combo set fields
 * that the search reads when it starts. Each result tab keeps its keyword as its title and its
 * case sensitivity as user data. Selecting a tab records both, and clicking a hit opens that file
 * in a viewer window with those settings. Inputs stay disabled from a search's start until the
 * timer sees its task end.
 */
package jp.zenvavio.search2014;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class FXMLDocumentController implements Initializable {

    @FXML
    private AnchorPane mainAnchor;
    @FXML
    private MenuBar menuBar;

    @FXML
    private MenuItem file;
    @FXML
    private MenuItem edit;
    @FXML
    private MenuItem help;

    @FXML
    private MenuItem exit;

    @FXML
    private CheckMenuItem caseSensitive;
    @FXML
    private CheckMenuItem subDirectories;
    
    @FXML
    private CheckMenuItem permissionError;

    @FXML
    private MenuItem usage;
    @FXML
    private MenuItem about;

    @FXML
    private Label keyWordLabel;
    @FXML
    private TextField keyWordField;

    @FXML
    private Button searchButton;

    @FXML
    private Label searchAreaLabel;

    @FXML
    private TextField searchAreaField;

    @FXML
    private Button searchAreaButton;

    @FXML
    private Label fileTypeLabel;

    @FXML
    private ComboBox<String> fileTypeCombo;

    @FXML
    private Button clearButton;

    @FXML
    private Button cancelButton;

    @FXML
    private TabPane resultTabpane;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Label progressLabel;

    /**
     * Created in initialize; handleBrowse relies on it.
     */
    private DirectoryChooser directoryChooser;

    /**
     * These three flags keep their defaults until the matching menu item fires its handler, and
     * are read when a search starts.
     */
    private boolean _caseSensitive = true;
    private boolean _subDirectories = true;
    private boolean _permissionError;

    private String keyWord;

    /**
     * Null until a file type is chosen, and again after handleClear; handleSearch then falls back
     * to "*".
     */
    private String extension;

    /**
     * The tab of the latest search, which the timer makes closable once that search ends.
     */
    private Tab resaultListTab;

    /**
     * A new single-thread executor is made for each search and shut down on success, when the
     * timer sees the end, or on exit.
     */
    private ExecutorService service;

    /**
     * The Finder fills this queue on the search thread, and only the timer on the FX thread takes
     * from it. It lives across searches, so each search empties it before it starts.
     */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    private Timeline timer;

    /**
     * The latest search; handleCancel acts only on this one.
     */
    private Task<Void> task;

    /**
     * Set by the tab selection listener and read when a hit is clicked, so a hit opens with the
     * keyword and case setting of the tab now shown.
     */
    private String tabSearchWord;
    private boolean tabSearchCaseSensitive;

    /**
     * shutdownNow interrupts a running search before the JVM exits with status -1; service is null
     * if no search was ever started.
     */
    @FXML
    public void handleExit(ActionEvent event) {
        if (service != null) {
            if (!service.isShutdown()) {
                service.shutdownNow();
            }
        }

        Platform.exit();
        System.exit(-1);
    }

    @FXML
    public void handleCaseSensitive(ActionEvent event) {
        this._caseSensitive = caseSensitive.isSelected();
    }

    @FXML
    public void handleSubDirectories(ActionEvent event) {
        this._subDirectories = subDirectories.isSelected();
    }
    
    @FXML
    public void handlePermissionError(ActionEvent event) {
        this._permissionError = permissionError.isSelected();
    }

    /**
     * Builds the help window from Browser.fxml on a later FX pulse, as a non-modal window with no
     * owner, so it can stay open beside the main one.
     */
    @FXML
    public void handleUsage(ActionEvent event) {

        Platform.runLater(() -> {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("Browser.fxml"));
            try {
                loader.load();
            } catch (IOException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            Parent root = loader.getRoot();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("browser.css").toExternalForm());

            Stage browseWindow = new Stage(StageStyle.DECORATED);

            browseWindow.setScene(scene);
            browseWindow.initOwner(null);
            browseWindow.initModality(Modality.NONE);
            browseWindow.setResizable(true);
            browseWindow.setTitle("Help <Usage>");
            browseWindow.show();
        });
    }

    @FXML
    public void handleAbout(ActionEvent event) {
        new About3DWindow(mainAnchor);
    }

    /**
     * The both-empty case is tested first so its alert names both fields; each alert comes from
     * Alert.fxml, is modal to the main window and is shaken. Only when both fields are filled does
     * a search start.
     */
    @FXML
    public void handleSearch(ActionEvent event) {
        if ((keyWordField.getText() == null || keyWordField.getText().isEmpty() || keyWordField.getText().length() == 0)
                && (searchAreaField.getText() == null || searchAreaField.getText().isEmpty() || searchAreaField.getText().length() == 0)) {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("Alert.fxml"));
            try {
                loader.load();
            } catch (IOException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            String message = "";
            String details = "Please input a keyword and a location.";

            AlertController controller = loader.getController();
            controller.setAlert(message, details);

            Parent root = loader.getRoot();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("alert.css").toExternalForm());

            Stage alertDialog = new Stage(StageStyle.UTILITY);
            alertDialog.setScene(scene);
            alertDialog.initOwner(mainAnchor.getScene().getWindow());
            alertDialog.initModality(Modality.WINDOW_MODAL);
            alertDialog.setResizable(false);
            alertDialog.setTitle("Alert");
            alertDialog.show();

            controller.shakeWindow(alertDialog);

        } else if ((keyWordField.getText() == null || keyWordField.getText().isEmpty()) || keyWordField.getText().length() == 0) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Alert.fxml"));
            try {
                loader.load();
            } catch (IOException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            String message = "";
            String details = "Please input a keyword.";

            AlertController controller = loader.getController();
            controller.setAlert(message, details);

            Parent root = loader.getRoot();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("alert.css").toExternalForm());

            Stage alertDialog = new Stage(StageStyle.UTILITY);
            alertDialog.setScene(scene);
            alertDialog.initOwner(mainAnchor.getScene().getWindow());
            alertDialog.initModality(Modality.WINDOW_MODAL);
            alertDialog.setResizable(false);
            alertDialog.setTitle("Alert");
            alertDialog.show();

            controller.shakeWindow(alertDialog);

        } else if (searchAreaField.getText() == null || searchAreaField.getText().isEmpty() || searchAreaField.getText().length() == 0) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Alert.fxml"));
            try {
                loader.load();
            } catch (IOException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            String message = "";
            String details = "Please input a Location.";

            AlertController controller = loader.getController();
            controller.setAlert(message, details);

            Parent root = loader.getRoot();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("alert.css").toExternalForm());

            Stage alertDialog = new Stage(StageStyle.UTILITY);
            alertDialog.setScene(scene);
            alertDialog.initOwner(mainAnchor.getScene().getWindow());
            alertDialog.initModality(Modality.WINDOW_MODAL);
            alertDialog.setResizable(false);
            alertDialog.setTitle("Alert");
            alertDialog.show();

            controller.shakeWindow(alertDialog);

        } else {

            // With no type chosen the pattern "*" is passed to the Finder.
            if (extension == null) {
                extension = "*";
            }

            keyWord = keyWordField.getText();

            // The field is replaced by a new executor for each search.
            service = Executors.newSingleThreadExecutor();
            queue.clear();

            // Inputs and menu items are locked so the settings the task reads can't change
            // mid-search; only Cancel is enabled.
            searchButton.setText("Searching...");

            searchButton.setDisable(true);
            searchAreaButton.setDisable(true);
            clearButton.setDisable(true);

            fileTypeCombo.setDisable(true);
            keyWordField.setEditable(false);
            searchAreaField.setEditable(false);

            caseSensitive.setDisable(true);
            subDirectories.setDisable(true);
            permissionError.setDisable(true);
            usage.setDisable(true);
            about.setDisable(true);

            cancelButton.setDisable(false);

            progressBar.setVisible(true);
            progressLabel.setVisible(true);

            // The title and user data set here are what the tab selection listener reads back when
            // a hit is later opened.
            resaultListTab = new Tab(keyWordField.getText());
            resaultListTab.setUserData(_caseSensitive);

            // Only the running search's tab can't be closed; finished tabs can.
            resultTabpane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
            resaultListTab.setClosable(false);

            resultTabpane.getTabs().add(resaultListTab);
            // Selecting the new tab fires the listener from initialize, so tabSearchWord and
            // tabSearchCaseSensitive match this search before any hit can be clicked.
            resultTabpane.getSelectionModel().select(resaultListTab);

            ListView<String> resultList = new ListView<>();

            MultipleSelectionModel<String> model = resultList.getSelectionModel();

            // The listener uses the fields of the currently selected tab, not values captured
            // here.
            model.selectedItemProperty().addListener((property, oldValue, newValue) -> {
                if (newValue != null) {
                    showHighlightedWindow(newValue, tabSearchWord, tabSearchCaseSensitive);
                }
            });

            ObservableList<String> result = FXCollections.observableArrayList();

            resaultListTab.setContent(resultList);

            resultList.setItems(result);

            // call() runs on the executor thread and reads the location field and flags at that
            // moment. An IOException from the walk is only logged and the task still succeeds, so
            // the failure alert appears only for unchecked exceptions.
            task = new Task<Void>() {
                @Override
                protected Void call() {
                    Path searchDir = Paths.get(searchAreaField.getText());
                    String pattern = extension;
                    EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
                    Finder finder = new Finder(pattern, queue, keyWord, _caseSensitive, _permissionError, mainAnchor);
                    try {
                        // Depth Integer.MAX_VALUE walks the whole tree; depth 1 visits only the
                        // entries directly inside searchDir. FOLLOW_LINKS makes the walk follow
                        // symbolic links.
                        if (_subDirectories) {
                            Files.walkFileTree(searchDir, opts, Integer.MAX_VALUE, finder);
                        } else {
                            Files.walkFileTree(searchDir, opts, 1, finder);
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return null;
                }
            };

            // Runs on the FX thread; the timer may also shut the service down, so each path checks
            // isShutdown first.
            task.setOnSucceeded(t -> {
                if (!service.isShutdown()) {
                    service.shutdownNow();
                }
            });

            // Shows the task's exception message in a modal alert, shaken at random, on a later FX
            // pulse.
            task.setOnFailed(t -> {
                Platform.runLater(() -> {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("Alert.fxml"));
                    try {
                        loader.load();
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    String message = "Search processing error."; // 表示するメッセージ
                    String details = ((Task) t.getSource()).getException().getMessage(); // 表示する詳細メッセージ

                    AlertController controller = loader.getController();
                    controller.setAlert(message, details);

                    Parent root = loader.getRoot();
                    Scene scene = new Scene(root);
                    scene.getStylesheets().add(getClass().getResource("alert.css").toExternalForm());

                    Stage alertDialog = new Stage(StageStyle.UTILITY);
                    alertDialog.setScene(scene);
                    alertDialog.initOwner(mainAnchor.getScene().getWindow());
                    alertDialog.initModality(Modality.WINDOW_MODAL);
                    alertDialog.setResizable(false);
                    alertDialog.setTitle("Search processing error.");
                    alertDialog.show();

                    controller.randomShakeWindow(alertDialog);
                });
            });

            service.submit(task);

            // Poll the queue filled by the Finder and restore the UI once the search has finished
            timer = new Timeline(new KeyFrame(Duration.millis(10), e -> {
                // take() won't block here: this thread is the only taker and the queue was seen
                // non-empty.
                while (!queue.isEmpty()) {
                    try {
                        result.add(queue.take());
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (task.isDone() || task.isCancelled()) {
                    // Stopped before the controls are restored so this block runs once per search.
                    timer.stop();
                    // A hit put after the loop above, before the task ended, is taken here.
                    queue.drainTo(result);

                    searchButton.setDisable(false);
                    searchButton.setText("Search");
                    searchAreaButton.setDisable(false);
                    cancelButton.setDisable(true);
                    clearButton.setDisable(false);
                    fileTypeCombo.setDisable(false);
                    keyWordField.setEditable(true);
                    searchAreaField.setEditable(true);

                    caseSensitive.setDisable(false);
                    subDirectories.setDisable(false);
                    permissionError.setDisable(false);
                    usage.setDisable(false);
                    about.setDisable(false);

                    progressBar.setVisible(false);
                    progressLabel.setVisible(false);

                    // The finished tab may now be closed like the others.
                    resaultListTab.setClosable(true);

                    if (!service.isShutdown()) {
                        service.shutdownNow();
                    }
                }
            }));
            // Repeats every 10 ms until stopped once the task is done.
            timer.setCycleCount(Timeline.INDEFINITE);
            timer.play();
        }
    }

    /**
     * Task.cancel interrupts the running search thread; the timer then sees the task as cancelled
     * and restores the controls.
     */
    @FXML
    public void handleCancel(ActionEvent event) {
        if (task.isRunning()) {
            task.cancel();
        }
    }

    /**
     * The dialog has no owner; a dismissed dialog returns null and leaves the field as it was.
     */
    @FXML
    public void handleBrowse(ActionEvent event) {
        // Show directory chooser dialog
        File selectedDirectory = directoryChooser.showDialog(null);

        if (selectedDirectory != null) {
            searchAreaField.setText(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Stores the chosen type for the next search only; a running search keeps the pattern it
     * started with.
     */
    @FXML
    public void handleFileTypeCombo(ActionEvent event) {
        extension = fileTypeCombo.getValue();
    }

    /**
     * Resets the inputs and file type but leaves the option flags and existing result tabs as they
     * are.
     */
    @FXML
    public void handleClear(ActionEvent event) {
        keyWordField.setText(null);
        searchAreaField.setText(null);
        fileTypeCombo.getEditor().clear();
        fileTypeCombo.getEditor().setText(null);
        fileTypeCombo.getSelectionModel().clearSelection();

        extension = null;
    }

    /**
     * Hides the progress widgets, fills the file type list with "*" as the all-files entry, and
     * keeps Cancel disabled until a search runs.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        progressBar.setVisible(false);

        progressLabel.setVisible(false);

        directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Please select a search location.");

        ObservableList<String> extensions
                = FXCollections.observableArrayList("java", "fxml", "xml", "c", "c++", "txt", "html", "*");

        fileTypeCombo.setItems(extensions);

        cancelButton.setDisable(true);

        // newValue is null once the last tab is closed. The cast unboxes the Boolean that
        // handleSearch stored as each tab's user data.
        resultTabpane.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
            if (newValue != null) {
                // The tab's user data holds the case sensitivity used for its search
                tabSearchCaseSensitive = (boolean) newValue.getUserData();
                tabSearchWord = newValue.getText();
            }
        });
    }

    /**
     * Closing the main window does the same as handleExit: it stops any search, then ends the
     * application and JVM.
     */
    void setStage(Stage stage) {
        stage.setOnCloseRequest((WindowEvent e) -> {
            if (service != null) {
                if (!service.isShutdown()) {
                    service.shutdownNow();
                }
            }
            Platform.exit();
            System.exit(-1);
        });
    }

    /**
     * The parameters shadow the fields of the same names. The whole file is read into one string
     * with the platform line separator after every line, so "a" and "b" as two lines become "a" +
     * sep + "b" + sep. If reading fails, text stays null and is still passed to the viewer.
     */
    private void showHighlightedWindow(String location, String keyWord, boolean _caseSensitive) {

        System.out.println("location: " + location + "\n" + "keyWord: " + keyWord + "\n" + "_caseSensitive: " + _caseSensitive);

        Platform.runLater(() -> {

            String text = null;
            // The file is read as UTF-8, a byte that isn't valid UTF-8 becoming U+FFFD, and is
            // closed once read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(location)), StandardCharsets.UTF_8))) {
                // The combiner is used only by parallel streams; this stream is sequential, so
                // lines are appended in order.
                text = reader.lines().reduce(new StringBuilder(), (StringBuilder builder, String line) -> {
                    builder.append(line);
                    builder.append(System.getProperty("line.separator"));
                    return builder;
                }, (left, right) -> {
                    return left.append(right);
                }).toString();
            } catch (IOException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            // A fresh viewer window is loaded for each hit opened, with no owner, so several can
            // be open at once.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SearchFileController.fxml"));
            try {
                loader.load();
            } catch (IOException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            Parent root = loader.getRoot();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("result.css").toExternalForm());

            Stage searchFileWindow = new Stage(StageStyle.DECORATED);
            searchFileWindow.setScene(scene);
            searchFileWindow.initOwner(null);
            searchFileWindow.initModality(Modality.NONE);
            searchFileWindow.setResizable(true);
            searchFileWindow.setTitle(keyWord + " : " + location);
            // Places the viewer at the top-left corner of the screen.
            searchFileWindow.setX(5);
            searchFileWindow.setY(5);

            Image myIcon = new Image(getClass().getResource("icon/sakura_2.gif").toExternalForm());
            searchFileWindow.getIcons().add(myIcon);

            searchFileWindow.show();
            SearchFileController controller = loader.getController();

            // Called after show, with the whole file text, the tab's keyword and its case setting.
            controller.textMake(text, keyWord, _caseSensitive);
        });
    }
}
