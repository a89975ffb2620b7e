/*
 * Main starts Search2014 on the JavaFX launcher while a second thread drives it and prints one
 * line for the splash (its scene size and label text) and one for the main window (its icon
 * count). It then fires a search on a folder whose pipe blocks the walk, and asks the program to
 * end in the way the first argument names. LaunchTest reads the printed lines and the exit code
 * from this process.
 */
package jp.zenvavio.search2014;

import java.nio.file.Path;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Starts the program as its start command does and prints what it shows. Then, with a search
 * waiting on the folder given second, it ends the program through File > Exit ("exit") or by
 * closing the main window ("close"). The program should end itself; this exits with 4 if it
 * doesn't.
 */
public class LaunchProbe {

    public static void main(String[] args) {
        // The probe runs on its own thread because fx and waitFor block until the FX thread
        // answers.
        new Thread(() -> {
            try {
                probe(args[0], Path.of(args[1]));
                Thread.sleep(10_000);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached after the ten-second wait or after any failure; if the program ends the JVM
            // first, this line never runs.
            System.exit(4);
        }).start();
        // launch blocks the main thread until the application exits.
        Application.launch(Search2014.class, args);
    }

    private static Stage stage(Predicate<Stage> which) throws Exception {
        FxTestSupport.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && which.test((Stage) w)));
        return FxTestSupport.fx(() -> (Stage) Window.getWindows().stream().filter(w -> which.test((Stage) w)).findFirst().get());
    }

    private static void probe(String how, Path pipeFolder) throws Exception {
        while (true) {
            try {
                // Until the toolkit is up, runLater throws IllegalStateException, so the probe
                // retries every 20 ms.
                FxTestSupport.fx(() -> null);
                break;
            } catch (IllegalStateException notStartedYet) {
                Thread.sleep(20);
            }
        }
        // The splash is told apart by its undecorated style, and the main window by its title.
        Stage splash = stage(s -> s.getStyle() == StageStyle.UNDECORATED);
        System.out.println("splash " + splash.getScene().getWidth() + "x" + splash.getScene().getHeight() + " "
                + FxTestSupport.fx(() -> ((Label) splash.getScene().getRoot().lookup(".label")).getText()));
        Stage main = stage(s -> "Search 2014".equals(s.getTitle()));
        // The main window counts as ready once the splash is hidden and its opacity has reached
        // 1.0.
        FxTestSupport.waitFor(() -> !splash.isShowing() && main.getOpacity() == 1.0);
        System.out.println("main " + main.getIcons().size());
        FxTestSupport.fx(() -> {
            ((TextField) FxTestSupport.node(main, "keyWordField")).setText("x");
            ((TextField) FxTestSupport.node(main, "searchAreaField")).setText(pipeFolder.toString());
            ((Button) FxTestSupport.node(main, "searchButton")).fire();
            // Exit or close runs in the same FX call that fired Search, so the program is asked to
            // end while the walk is still blocked on the pipe.
            if (how.equals("exit")) {
                FxTestSupport.menuItem(main, "exit").fire();
            } else {
                // Firing WINDOW_CLOSE_REQUEST reaches the window's close-request handlers.
                main.fireEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
            return null;
        });
    }
}
