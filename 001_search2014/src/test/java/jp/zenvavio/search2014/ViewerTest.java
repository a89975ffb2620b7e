/*
 * Checks the viewer of a hit. textMake splits a text into Text pieces and makes the ones that
 * match the keyword bold, following the case setting it is given. A hit opened from a result tab
 * is shown in a window titled with that tab's keyword and the path, and highlighted with the
 * keyword and case setting that were in force for that tab's search. pieces turns a flow into a
 * string such as "[foo]| a " so whole layouts can be compared.
 */
package jp.zenvavio.search2014;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerTest extends FxTestSupport {

    @TempDir
    Path dir;

    /** The pieces a text flow holds, the highlighted ones in brackets. */
    private static String pieces(TextFlow flow) {
        // A piece counts as highlighted when its style contains "bold", and pieces are joined with
        // "|" so their borders show.
        return flow.getChildren().stream().map(Text.class::cast)
                .map(text -> text.getStyle().contains("bold") ? "[" + text.getText() + "]" : text.getText())
                .collect(Collectors.joining("|"));
    }

    @Test
    void textMakeHighlightsOnlyTheMatchesOfItsCaseSetting() throws Exception {
        for (boolean caseSensitive : new boolean[] {true, false}) {
            // A new loader each round gives a new controller and an empty flow.
            FXMLLoader loader = new FXMLLoader(SearchFileController.class.getResource("SearchFileController.fxml"));
            fx(loader::load);
            onFx(() -> loader.<SearchFileController>getController().textMake("foo a Foo b foo", "foo", caseSensitive));
            // The flow is taken from the loader's namespace by its fx:id.
            TextFlow flow = (TextFlow) loader.getNamespace().get("textFlow");
            // Case-sensitive "foo" leaves "Foo" plain, while the case-insensitive run marks all
            // three.
            assertEquals(caseSensitive ? "[foo]| a Foo b |[foo]" : "[foo]| a |[Foo]| b |[foo]", fx(() -> pieces(flow)));
        }
    }

    @Test
    void aHitOpensWithTheKeywordAndCaseOfItsTab() throws Exception {
        Path first = write(dir.resolve("one/f.txt"), "Foo foo");
        Path second = write(dir.resolve("two/g.txt"), "FOO foo");
        Stage stage = openMain();
        search(stage, "Foo", first.getParent());
        onFx(() -> click(menuItem(stage, "caseSensitive")));
        // Tab 0 keeps the case-sensitive "Foo", so the lower-case foo in f.txt stays plain; tab 1
        // was searched with case off, so both FOO and foo are bold.
        search(stage, "foo", second.getParent());
        // A file that isn't valid UTF-8 still opens, its stray byte shown as U+FFFD.
        Path third = Files.write(Files.createDirectories(dir.resolve("three")).resolve("h.txt"), "caf\u00e9 foo".getBytes(StandardCharsets.ISO_8859_1));
        // Case is still off for this third tab.
        search(stage, "foo", third.getParent());

        // The viewer's title is the tab's keyword, " : " and the path, and each shown text ends
        // with a line break.
        String[][] opens = {{"0", "Foo : " + first, "[Foo]| foo\n"}, {"1", "foo : " + second, "[FOO]| |[foo]|\n"},
                {"2", "foo : " + third, "caf\ufffd |[foo]|\n"}};
        for (String[] open : opens) {
            onFx(() -> {
                ((TabPane) node(stage, "resultTabpane")).getSelectionModel().select(Integer.parseInt(open[0]));
                // Selecting the first hit in the list is enough to open its viewer.
                selectedList(stage).getSelectionModel().select(0);
            });
            waitFor(() -> windows(open[1]).size() == 1);
            Stage viewer = fx(() -> windows(open[1]).get(0));
            // Each viewer opens at x 5.0, whichever tab it came from.
            assertEquals(5.0, viewer.getX());
            assertEquals(open[2], fx(() -> pieces((TextFlow) ((ScrollPane) viewer.getScene().lookup("#scrollPane")).getContent())));
        }
    }
}
