/*
 * Drives whole searches through a fresh main window over a temp folder where a.txt and b.java hold
 * "hello", c.txt doesn't, and sub/d.txt holds "HELLO". The tests cover the locked controls during
 * a search, regular-expression keywords and their failure alert, the case, subfolder and
 * permission options, the input checks, cancelling, the file type and Clear. Results are read from
 * the tab each search opens and are compared as sets where walk order isn't fixed.
 */
package jp.zenvavio.search2014;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchWindowTest extends FxTestSupport {

    @TempDir
    Path dir;
    Path a;
    Path b;
    Path d;
    Stage stage;

    @BeforeEach
    void files() throws Exception {
        // The case option starts on, so "hello" finds a and b but not d, whose text is "HELLO".
        a = write(dir.resolve("a.txt"), "say hello world");
        b = write(dir.resolve("b.java"), "class Hello { String s = \"hello\"; }");
        write(dir.resolve("c.txt"), "nothing here");
        d = write(dir.resolve("sub/d.txt"), "HELLO");
        stage = openMain();
    }

    @Test
    void searchListsMatchingFilesInNewTabWhileControlsAreLocked() throws Exception {
        // The state is read in the same FX call that fired Search, before the search can end, so
        // it shows the locked controls.
        boolean[] locked = fx(() -> {
            startSearch(stage, "hello", dir);
            return new boolean[] {((Button) node(stage, "searchButton")).isDisabled(),
                    !((Button) node(stage, "cancelButton")).isDisabled(), ((ProgressBar) node(stage, "progressBar")).isVisible(),
                    selectedTab(stage).isClosable()};
        });
        assertTrue(locked[0] && locked[1] && locked[2] && !locked[3]);
        waitFor(() -> !((Button) node(stage, "searchButton")).isDisabled());

        // Subfolders are searched by default, yet d is missing because of its case and c because
        // it lacks the word.
        assertEquals(Set.of(a.toString(), b.toString()), Set.copyOf(fx(() -> selectedList(stage).getItems())));
        Tab tab = fx(() -> selectedTab(stage));
        // The new tab is named after the keyword, and it can be closed once the search is over.
        assertEquals("hello", tab.getText());
        assertTrue(tab.isClosable());
        assertFalse(fx(() -> ((ProgressBar) node(stage, "progressBar")).isVisible() || ((Label) node(stage, "progressLabel")).isVisible()));
    }

    @Test
    void keywordIsRegularExpressionAndInvalidOneEndsWithAlert() throws Exception {
        // Only a.txt has "hello" followed by whitespace and "wor"; in b.java, "hello" is followed
        // by a quote.
        assertEquals(List.of(a.toString()), search(stage, "hel+o\\s+wor", dir));

        // "(" isn't a valid pattern, so creating the Finder fails, the list stays empty, and an
        // alert with that title appears.
        assertEquals(List.of(), search(stage, "(", dir));
        waitFor(() -> windows("Search processing error.").size() == 1);
        Stage alert = fx(() -> windows("Search processing error.").get(0));
        assertSame(stage, alert.getOwner());
        assertEquals("Search processing error.", fx(() -> ((Label) alert.getScene().lookup("#messageLabel")).getText()));
        // After the failure the keyword field and the location button are unlocked again.
        assertTrue(fx(() -> ((TextField) node(stage, "keyWordField")).isEditable() && !((Button) node(stage, "searchAreaButton")).isDisabled()));
    }

    @Test
    void optionsChangeCaseDepthAndPermissionReports() throws Exception {
        // Reading this broken link throws an IOException, which Finder turns into a
        // visitFileFailed call on the link's path.
        Path broken = Files.createSymbolicLink(dir.resolve("sub/broken.txt"), dir.resolve("missing.txt"));

        // The click turns case sensitivity off, so "HELLO" also finds a and b.
        onFx(() -> click(menuItem(stage, "caseSensitive")));
        assertEquals(Set.of(a.toString(), b.toString(), d.toString()), Set.copyOf(search(stage, "HELLO", dir)));
        // Permission reports start off, so the broken link brings no alert.
        assertTrue(fx(() -> windows("Permission error.").isEmpty()));

        onFx(() -> {
            click(menuItem(stage, "subDirectories"));
            // Subfolders go off and permission reports go on.
            click(menuItem(stage, "permissionError"));
        });
        // Off, the folder "sub" is neither searched nor reported as unreadable.
        assertEquals(Set.of(a.toString(), b.toString()), Set.copyOf(search(stage, "HELLO", dir)));
        // Gives any late alert from that search time to show before checking that none did.
        Thread.sleep(300);
        assertTrue(fx(() -> windows("Permission error.").isEmpty()));

        // With subfolders on again, the broken link in sub is read and reported, with its path in
        // the alert details.
        onFx(() -> click(menuItem(stage, "subDirectories")));
        assertEquals(Set.of(a.toString(), b.toString(), d.toString()), Set.copyOf(search(stage, "HELLO", dir)));
        waitFor(() -> windows("Permission error.").size() == 1);
        Stage alert = fx(() -> windows("Permission error.").get(0));
        assertSame(stage, alert.getOwner());
        assertTrue(fx(() -> ((Label) alert.getScene().lookup("#detailsLabel")).getText()).contains(broken.toString()));
    }

    @Test
    void inputChecksShowClosableAlertsAndStartNoSearch() throws Exception {
        // Each case holds the keyword, the location and the expected details text.
        String[][] cases = {{"", "", "Please input a keyword and a location."}, {"", "/", "Please input a keyword."},
                {"hello", "", "Please input a Location."}};
        for (String[] input : cases) {
            Stage alert = fx(() -> {
                ((TextField) node(stage, "keyWordField")).setText(input[0]);
                ((TextField) node(stage, "searchAreaField")).setText(input[1]);
                ((Button) node(stage, "searchButton")).fire();
                // The alert is taken in the same FX call that fired Search, so it must show before
                // fire returns.
                return windows("Alert").get(0);
            });
            assertEquals(input[2], fx(() -> ((Label) alert.getScene().lookup("#detailsLabel")).getText()));
            assertSame(stage, alert.getOwner());
            onFx(() -> ((Button) alert.getScene().lookup("#closeButton")).fire());
            assertFalse(alert.isShowing());
            // No search starts on bad input, so no result tab is ever added.
            assertTrue(fx(() -> ((TabPane) node(stage, "resultTabpane")).getTabs().isEmpty()));
        }
    }

    @Test
    void cancelStopsTheWalkAndKeepsHitsFoundSoFar() throws Exception {
        Path walked = dir.resolve("walked");
        for (int i = 0; i < 20; i++) {
            // Twenty files that match sit next to the pipe in the same folder.
            write(walked.resolve("hit" + i + ".txt"), "hit");
        }
        // Opening a pipe for reading waits for a writer, so the walk stops there until released.
        Path pipe = walked.resolve("pipe.txt");
        // mkfifo needs a Unix-like system with that command on the path.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
        List<String> before;
        try (var listing = Files.list(walked)) {
            List<Path> order = listing.collect(Collectors.toList());
            // before holds the entries that Files.list gives ahead of the pipe, which the test
            // takes to be the files the walk visits before it blocks.
            before = order.subList(0, order.indexOf(pipe)).stream().map(Path::toString).collect(Collectors.toList());
        }
        try {
            onFx(() -> startSearch(stage, "hit", walked));
            // Cancel is pressed only after every file ahead of the pipe has been listed, while the
            // walk is stuck on the pipe.
            waitFor(() -> selectedList(stage).getItems().size() == before.size());
            onFx(() -> ((Button) node(stage, "cancelButton")).fire());
            waitFor(() -> !((Button) node(stage, "searchButton")).isDisabled());
            // The hits found before the cancel stay in walk order, and the tab becomes closable.
            assertEquals(before, fx(() -> List.copyOf(selectedList(stage).getItems())));
            assertTrue(fx(() -> selectedTab(stage).isClosable()));
        } finally {
            // Opened for reading and writing, the pipe lets the waiting reader go without blocking.
            new RandomAccessFile(pipe.toFile(), "rw").close();
        }
        // Gives the released walk time to run on, so any hits it still queued would show up in the
        // next search.
        Thread.sleep(300);
        // Files the cancelled walk would have found after the pipe must not reach the next search.
        assertEquals(List.of(d.toString()), search(stage, "HELLO", d.getParent()));
    }

    @Test
    void fileTypeLimitsTheSearch() throws Exception {
        ComboBox<String> combo = node(stage, "fileTypeCombo");
        // The combo offers these types in this order, with "*" last.
        assertEquals(List.of("java", "fxml", "xml", "c", "c++", "txt", "html", "*"), fx(() -> List.copyOf(combo.getItems())));
        onFx(() -> combo.getSelectionModel().select("java"));
        // "java" keeps only b.java, while "*" takes the .txt file as well.
        assertEquals(List.of(b.toString()), search(stage, "hello", dir));
        onFx(() -> combo.getSelectionModel().select("*"));
        assertEquals(Set.of(a.toString(), b.toString()), Set.copyOf(search(stage, "hello", dir)));
    }

    @Test
    void clearEmptiesKeywordLocationAndFileType() throws Exception {
        ComboBox<String> combo = node(stage, "fileTypeCombo");
        onFx(() -> {
            ((TextField) node(stage, "keyWordField")).setText("hello");
            ((TextField) node(stage, "searchAreaField")).setText(dir.toString());
            combo.getSelectionModel().select("java");
            ((Button) node(stage, "clearButton")).fire();
        });
        // Clear leaves both fields null rather than empty.
        assertTrue(fx(() -> ((TextField) node(stage, "keyWordField")).getText() == null
                && ((TextField) node(stage, "searchAreaField")).getText() == null));
        assertNull(fx(() -> combo.getValue()));
        // Cleared, the file type falls back to every file.
        assertEquals(Set.of(a.toString(), b.toString()), Set.copyOf(search(stage, "hello", dir)));
    }
}
