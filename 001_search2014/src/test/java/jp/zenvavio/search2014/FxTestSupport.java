/*
 * Helpers that run the program's windows on the JavaFX thread for the tests. startFx starts the
 * toolkit once for the whole JVM and keeps it alive after windows close. fx and onFx hand work to
 * the FX thread and wait for it, and waitFor polls a condition through fx. The other helpers find
 * nodes by id, menu items by id, and showing stages by title, and search drives one search from
 * the text fields to the moment the Search button is enabled again. hideWindows hides every window
 * after each test.
 */
package jp.zenvavio.search2014;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the program's windows on the JavaFX thread for the tests.
 */
abstract class FxTestSupport {

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started it.
        }
        // Otherwise hiding the last window after a test would shut the platform down for every
        // later test.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void hideWindows() throws Exception {
        // Hiding a window removes it from Window.getWindows, so the list is copied before it is
        // walked.
        onFx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        // get rethrows the action's exception wrapped in an ExecutionException and gives up after
        // 20 seconds. Called on the FX thread itself, it would wait on its own queued task until
        // that timeout.
        return task.get(20, TimeUnit.SECONDS);
    }

    static void onFx(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        // Each check runs on the FX thread, 50 ms apart, and the test fails after about 20
        // seconds.
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** Opens the main window as Search2014 does. */
    static Stage openMain() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            new Search2014().start(stage);
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T node(Stage stage, String id) {
        // The lookup uses the CSS id and returns null if no node has it; the cast is unchecked, so
        // a wrong type fails only where the caller uses the result.
        return (T) stage.getScene().lookup("#" + id);
    }

    @SuppressWarnings("unchecked")
    static <T extends MenuItem> T menuItem(Stage stage, String id) {
        MenuBar menuBar = node(stage, "menuBar");
        // Only the direct items of each top-level menu are searched, and orElseThrow fails the
        // test when none has the id.
        return (T) menuBar.getMenus().stream().flatMap(menu -> menu.getItems().stream())
                .filter(item -> id.equals(item.getId())).findFirst().orElseThrow();
    }

    /** A click on a check item toggles it, then fires it. */
    static void click(CheckMenuItem item) {
        item.setSelected(!item.isSelected());
        item.fire();
    }

    /** The showing windows of that title; call on the FX thread. */
    static List<Stage> windows(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(Stage.class::cast).collect(Collectors.toList());
    }

    /** Fires Search with the keyword and location; call on the FX thread. */
    static void startSearch(Stage stage, String keyWord, Path location) {
        ((TextField) node(stage, "keyWordField")).setText(keyWord);
        ((TextField) node(stage, "searchAreaField")).setText(location.toString());
        ((Button) node(stage, "searchButton")).fire();
    }

    /** Searches and waits until the controls come back. */
    static List<String> search(Stage stage, String keyWord, Path location) throws Exception {
        onFx(() -> startSearch(stage, keyWord, location));
        // The Search button stays disabled while a search runs, so its return marks the end of the
        // search.
        waitFor(() -> !((Button) node(stage, "searchButton")).isDisabled());
        // The items are copied on the FX thread from the selected tab, which is the tab this
        // search opened.
        return fx(() -> new ArrayList<>(selectedList(stage).getItems()));
    }

    static Tab selectedTab(Stage stage) {
        return ((TabPane) node(stage, "resultTabpane")).getSelectionModel().getSelectedItem();
    }

    @SuppressWarnings("unchecked")
    static ListView<String> selectedList(Stage stage) {
        // The content of each result tab is a ListView of path strings.
        return (ListView<String>) selectedTab(stage).getContent();
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // The absolute path is returned because that is the form Finder queues, so it can be
        // compared with the result lists.
        return Files.writeString(file, text).toAbsolutePath();
    }
}
